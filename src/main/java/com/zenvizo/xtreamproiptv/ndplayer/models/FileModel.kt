/*
 * Carries a local file between screens as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the seven fields in the same order, since a Parcel holds no names.
 */
package com.zenvizo.xtreamproiptv.ndplayer.models

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/** A video or audio file on the device. type is "type_video" or "type_audio". */
class FileModel() : Parcelable {
    var id: String = ""
    var type: String? = null
    var title: String? = null
    var name: String? = null
    var path: String? = null
    var file: File? = null
    var position: Long = 0

    constructor(parcel: Parcel) : this() {
        // A null id comes back as an empty string, which keeps id non-null.
        id = parcel.readString().orEmpty()
        type = parcel.readString()
        title = parcel.readString()
        name = parcel.readString()
        path = parcel.readString()
        // Only the path travels, so file is rebuilt as a new File; a null file stays null.
        file = parcel.readString()?.let { File(it) }
        position = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)
        dest.writeString(title)
        dest.writeString(name)
        dest.writeString(path)
        dest.writeString(file?.path)
        dest.writeLong(position)
    }

    override fun describeContents() = 0

    /**
     * Android looks for a static CREATOR field, and naming the companion CREATOR provides it.
     */
    companion object CREATOR : Parcelable.Creator<FileModel> {
        override fun createFromParcel(parcel: Parcel) = FileModel(parcel)

        override fun newArray(size: Int) = arrayOfNulls<FileModel>(size)
    }
}
