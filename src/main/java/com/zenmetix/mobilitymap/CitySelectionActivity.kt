package com.zenmetix.mobilitymap

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A signed-in user without a city picks one; once saved, the map opens. */
class CitySelectionActivity : LmmAppCompatActivity() {

    private val cityCodes = listOf(UserMeApi.CITY_LUTSK)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkManager.init(this)
        setContentView(R.layout.activity_city_selection)
        SystemBars.enable(this)
        SystemBars.applyContentInsets(findViewById(R.id.citySelectionRoot))

        val spinnerCity = findViewById<Spinner>(R.id.spinnerCity)
        val btnConfirm = findViewById<Button>(R.id.btnConfirmCity)
        val progress = findViewById<ProgressBar>(R.id.citySelectionProgress)
        val tvError = findViewById<TextView>(R.id.tvCitySelectError)

        val adapter = ArrayAdapter(this, R.layout.spinner_item, listOf(getString(R.string.city_lutsk)))
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerCity.adapter = adapter

        btnConfirm.setOnClickListener {
            val cityCode = cityCodes.getOrNull(spinnerCity.selectedItemPosition) ?: return@setOnClickListener
            tvError.visibility = View.GONE
            progress.visibility = View.VISIBLE
            btnConfirm.isEnabled = false
            CoroutineScope(Dispatchers.Main).launch {
                val (ok, message) = UserMeApi.saveCity(cityCode)
                progress.visibility = View.GONE
                btnConfirm.isEnabled = true
                if (ok) {
                    startActivity(Intent(this@CitySelectionActivity, MainActivity::class.java))
                    finish()
                } else {
                    tvError.text = message ?: getString(R.string.city_select_error)
                    tvError.visibility = View.VISIBLE
                }
            }
        }
    }
}
