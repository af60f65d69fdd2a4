/*
 * MenuAdapter shows title and icon and reports id when clicked.
 */
package com.zenvizo.xtreamproiptv.models

import android.graphics.drawable.Drawable

/** One entry of the profile menu. */
class MenuItem {
    var id: Int = 0
    var title: String? = null
    var icon: Drawable? = null
}
