/*
 * Connects language-switch controls, either a pair of buttons or a radio group, to the language
 * stored by LocaleManager. bindToggle styles the button for the current language as active and
 * disables it, so only the other button can be tapped. bindRadioGroup checks the button for the
 * stored language before it attaches its listener. In both methods a user choice goes to
 * setLanguageAndRecreate, and neither method restyles the controls after a click; the new state
 * appears after AppCompat recreates the activity.
 */
package com.zenmetix.mobilitymap

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

object LanguageUiHelper {

    fun bindToggle(
        activity: AppCompatActivity,
        btnUk: MaterialButton,
        btnEn: MaterialButton
    ) {
        fun updateToggle() {
            val isUk = LocaleManager.getLanguage(activity) == LocaleManager.LANG_UK

            val activeBg = ContextCompat.getColor(activity, R.color.lmm_button_primary)
            val activeText = ContextCompat.getColor(activity, R.color.white)
            val inactiveText = ContextCompat.getColor(activity, R.color.lmm_text_secondary)
            val transparent = ColorStateList.valueOf(
                Color.TRANSPARENT
            )

            // Disabling the active button means a tap can only ask for the other language;
            // setLanguageAndRecreate would also return early on a same-language request.
            btnUk.isEnabled = !isUk
            btnEn.isEnabled = isUk

            if (isUk) {
                // Active: Ukrainian
                btnUk.setTextColor(activeText)
                // The active button gets a solid primary tint and the inactive one a transparent
                // tint, so only the background marks the selection; alpha stays 1 for both.
                btnUk.backgroundTintList = ColorStateList.valueOf(activeBg)
                btnUk.alpha = 1f
                btnEn.setTextColor(inactiveText)
                btnEn.backgroundTintList = transparent
                btnEn.alpha = 1f
            } else {
                // Active: English
                btnUk.setTextColor(inactiveText)
                btnUk.backgroundTintList = transparent
                btnUk.alpha = 1f
                btnEn.setTextColor(activeText)
                btnEn.backgroundTintList = ColorStateList.valueOf(activeBg)
                btnEn.alpha = 1f
            }
        }

        updateToggle()

        btnUk.setOnClickListener {
            LocaleManager.setLanguageAndRecreate(activity, LocaleManager.LANG_UK)
        }
        btnEn.setOnClickListener {
            LocaleManager.setLanguageAndRecreate(activity, LocaleManager.LANG_EN)
        }
    }

    fun bindRadioGroup(
        activity: AppCompatActivity,
        group: RadioGroup,
        rbUk: RadioButton,
        rbEn: RadioButton
    ) {
        // Set initial selection without triggering callback
        var suppressCallback = true
        // Any stored value other than "en" selects the Ukrainian button, which matches getLanguage
        // defaulting to "uk".
        if (LocaleManager.getLanguage(activity) == LocaleManager.LANG_EN) {
            rbEn.isChecked = true
        } else {
            rbUk.isChecked = true
        }
        suppressCallback = false

        // The initial isChecked calls above run before this listener exists, so they cannot start
        // a language change.
        group.setOnCheckedChangeListener { _, checkedId ->
            if (suppressCallback) return@setOnCheckedChangeListener
            // Any checked id other than rbEn's maps to Ukrainian.
            val newLang = if (checkedId == rbEn.id) LocaleManager.LANG_EN else LocaleManager.LANG_UK
            LocaleManager.setLanguageAndRecreate(activity, newLang)
        }
    }
}
