/*
 * Declares the activities that the menu starts as empty AppCompatActivity subclasses that set no
 * layout and override nothing, so starting any of them opens an empty window. Any behaviour they
 * need has to go in these class bodies.
 */
package com.zenvizo.xtreamproiptv.activities

import androidx.appcompat.app.AppCompatActivity

// The screens that the profile menu opens. Their content belongs to the rest of the app, which is
// not part of this code; here each is a plain screen under its label.

class AboutActivity : AppCompatActivity()

class AccountInfoActivity : AppCompatActivity()

class AddedExternalPlayerActivity : AppCompatActivity()

class AppLanguageActivity : AppCompatActivity()

class BackUpActivity : AppCompatActivity()

class EPGActivity : AppCompatActivity()

class PlayerSelectionActivity : AppCompatActivity()

class RecordingActivity : AppCompatActivity()

class SettingActivity : AppCompatActivity()

class SpeedTestActivity : AppCompatActivity()

class StreamWithCatActivity : AppCompatActivity()

class ThemeActivity : AppCompatActivity()
