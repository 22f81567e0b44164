package com.zenmetix.mobilitymap

import android.os.Bundle
import android.view.View
import androidx.core.content.edit

/** First-run intro; Continue marks it seen, and LoginActivity builds the login form on resume. */
class IntroActivity : LmmAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        SystemBars.enable(this)
        SystemBars.applyContentInsets(findViewById(R.id.introRoot))

        findViewById<View>(R.id.btnIntroContinue).setOnClickListener {
            getSharedPreferences("app_intro", MODE_PRIVATE).edit(commit = true) {
                putBoolean("seen_before_login", true)
            }
            finish()
        }
    }
}
