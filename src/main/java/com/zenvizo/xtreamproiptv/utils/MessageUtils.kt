/*
 * Shows short toasts through a stored context. Success and error messages look the same, and any
 * call made before context is set throws UninitializedPropertyAccessException.
 */
package com.zenvizo.xtreamproiptv.utils

import android.content.Context
import android.widget.Toast

/** Short messages through the application; PlayerApplication sets context at start. */
object MessageUtils {
    lateinit var context: Context

    fun showMessage(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun showSuccess(text: String) = showMessage(text)

    fun showError(text: String) = showMessage(text)
}
