/*
 * Serializable so it can travel in an Intent; every field starts null.
 */
package com.zenvizo.xtreamproiptv.models

import java.io.Serializable

/** A category of streams, handed to StreamWithCatActivity as the extra "model". */
class CategoryModel : Serializable {
    var name: String? = null
    var categoryId: String? = null
    var categoryType: String? = null
}
