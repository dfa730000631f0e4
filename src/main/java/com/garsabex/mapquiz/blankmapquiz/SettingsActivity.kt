/*
 * Lets the user pick one of three projections by tapping tiles. The pick lives only in
 * selectedProjection and in the tiles' selected state until the activity pauses. On pause it goes
 * through Projections, which both persists it and publishes it. onResume reloads the stored code,
 * so a pick is applied when the user leaves the screen, not when they tap.
 */
package com.garsabex.mapquiz.blankmapquiz

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.garsabex.mapquiz.blankmapquiz.Projections.PROJECTION_GALL_PETERS
import com.garsabex.mapquiz.blankmapquiz.Projections.PROJECTION_PLATE_CARREE
import com.garsabex.mapquiz.blankmapquiz.Projections.PROJECTION_WEB_MERCATOR

import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AppCompatActivity() {

    // This is read from the config when the activity is constructed, before onCreate's first
    // updateUI.
    private var selectedProjection = MapQuizConfig.getInstance().projection

    val selectProjectionListener = View.OnClickListener {
        // Matches the clicked view by identity against the three tiles, and any other view falls
        // back to Web Mercator.
        selectedProjection = when (it) {
            settings_gall_peters -> PROJECTION_GALL_PETERS
            settings_plate_carree -> PROJECTION_PLATE_CARREE
            settings_web_mercator -> PROJECTION_WEB_MERCATOR
            else -> PROJECTION_WEB_MERCATOR
        }
        updateUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        settings_gall_peters.setOnClickListener(selectProjectionListener)
        settings_plate_carree.setOnClickListener(selectProjectionListener)
        settings_web_mercator.setOnClickListener(selectProjectionListener)
        updateUI()
    }

    override fun onResume() {
        super.onResume()
        // Discards any pick not yet committed and uses the saved code instead.
        selectedProjection = MapQuizConfig.getInstance().projection
    }

    override fun onPause() {
        super.onPause()
        // Committing here runs whenever the screen goes to the background or finishes.
        Projections.setProjectionCode(selectedProjection)
    }

    // Exactly one tile is selected for codes 1 to 3, and any other code leaves all three
    // unselected.
    private fun updateUI() {
        settings_gall_peters.isSelected = selectedProjection == PROJECTION_GALL_PETERS
        settings_plate_carree.isSelected = selectedProjection == PROJECTION_PLATE_CARREE
        settings_web_mercator.isSelected = selectedProjection == PROJECTION_WEB_MERCATOR
    }

}
