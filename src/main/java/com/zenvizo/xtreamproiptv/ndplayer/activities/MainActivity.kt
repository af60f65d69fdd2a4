/*
 * Builds its screen in code as a ListView. If read permission is already granted, it scans shared
 * storage at once; otherwise it asks and scans on grant. scan walks folders depth-first and turns
 * each file with a known extension into a FileModel. loadFiles shows their names in the same
 * order, so a clicked row's position indexes files directly. play stores all files of the clicked
 * one's kind in the matching FileStore and opens FilePlayerActivity.
 */
package com.zenvizo.xtreamproiptv.ndplayer.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.iptv.core.common.utils.media.AudioFileStore
import app.iptv.core.common.utils.media.VideoFileStore
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity
import java.io.File

/** Lists the video and audio files on the device's shared storage and plays the one chosen. */
class MainActivity : AppCompatActivity() {
    private val files = ArrayList<FileModel>()
    private var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        setContentView(listView)
        listView?.setOnItemClickListener { _, _, position, _ -> play(files[position]) }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadFiles()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read. A denial, or an empty result from an interrupted request,
        // leaves the list empty.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadFiles()
        }
    }

    private fun loadFiles() {
        // Cleared first so that a second load does not duplicate entries.
        files.clear()
        scan(Environment.getExternalStorageDirectory())
        listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
    }

    private fun scan(folder: File) {
        // listFiles gives null for unreadable folders, hence orEmpty. Sorting by lowercase name
        // ignores case, and subfolders expand in place: if a folder holds a and B.mp4, and a holds
        // x.mp3, then x.mp3 is listed before B.mp4.
        for (file in folder.listFiles().orEmpty().sortedBy { it.name.lowercase() }) {
            if (file.isDirectory) {
                scan(file)
                continue
            }
            // Lowercasing lets MOVIE.MP4 match; continue skips files with no listed extension.
            val type = when (file.extension.lowercase()) {
                in VIDEO_EXTENSIONS -> "type_video"
                in AUDIO_EXTENSIONS -> "type_audio"
                else -> continue
            }
            files.add(FileModel().also {
                it.id = file.absolutePath
                it.type = type
                it.title = file.nameWithoutExtension
                it.name = file.name
                it.path = file.absolutePath
                it.file = file
            })
        }
    }

    /** Hands the files of the chosen one's kind to the player, which starts at the chosen one. */
    private fun play(model: FileModel) {
        // filter keeps the on-screen order, so the player's list matches the visible list minus
        // files of the other kind.
        val sameKind = files.filter { it.type == model.type }
        if (model.type == "type_audio") {
            AudioFileStore.getInstance().fileList = sameKind
        } else {
            VideoFileStore.getInstance().fileList = sameKind
        }
        startActivity(Intent(this, FilePlayerActivity::class.java).putExtra("model", model))
    }

    companion object {
        private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "webm", "avi", "3gp", "mov", "m4v", "ts", "flv")
        private val AUDIO_EXTENSIONS = setOf("mp3", "wav", "m4a", "aac", "ogg", "oga", "flac", "opus", "amr")
    }
}
