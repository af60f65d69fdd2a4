/*
 * Sets no layout of its own and instead puts ChangePasswordFragment straight into
 * android.R.id.content, the window's content frame. It does so only on first creation, so a
 * restored fragment is not duplicated.
 */
package com.zenvizo.xtreamproiptv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.profile.ChangePasswordFragment

/** Holds the form that changes the parental-control password. */
class ParentalControlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ChangePasswordFragment.Companion().newInstance())
                .commit()
        }
    }
}
