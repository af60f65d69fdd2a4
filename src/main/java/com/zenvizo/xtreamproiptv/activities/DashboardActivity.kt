/*
 * Sets up the dashboard layout and places ProfileFragment into profile_container on first
 * creation. closeDrawer lets other code shut the start-edge drawer at once, without animation.
 */
package com.zenvizo.xtreamproiptv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.profile.ProfileFragment
import com.reverse.streamplay.R

/** The launcher: its drawer holds the profile. */
class DashboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.profile_container, ProfileFragment.Companion().createInstance()!!)
                .commit()
        }
    }

    fun closeDrawer() {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START, false)
    }
}
