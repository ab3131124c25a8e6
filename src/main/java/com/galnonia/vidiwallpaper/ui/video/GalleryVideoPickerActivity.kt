/*
 * Lets the user pick one video through the system chooser and saves its content URI under
 * PreferencesKey.VIDEO_NAME. onCreate opens the picker at once. onActivityResult stores the chosen
 * URI, first keeping a persistable read grant on API 19 and up, and then finishes in every case,
 * so the activity never shows a screen of its own.
 */
package com.galnonia.vidiwallpaper.ui.video

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.galnonia.vidiwallpaper.R
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.preference.PreferencesTool
import com.galnonia.vidiwallpaper.ui.BaseActivity

class GalleryVideoPickerActivity : BaseActivity() {

    /**
     * Request code that onActivityResult checks so it handles only this picker's result.
     */
    private val REQUEST_TAKE_GALLERY_VIDEO = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startVideoPicker()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_TAKE_GALLERY_VIDEO && intent != null) {
            val selectedVideoUri = intent.data
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Only the read bit is kept from the returned flags, so the grant that is kept
                // matches the read access asked for in startVideoPicker.
                val takeFlags =
                    intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
                contentResolver.takePersistableUriPermission(
                    selectedVideoUri,
                    takeFlags
                )
            }
            // The URI is stored as a string so it can be read back from preferences after this
            // activity is gone.
            PreferencesTool.instance.put(PreferencesKey.VIDEO_NAME, selectedVideoUri.toString())
        }
        // Also reached on cancel or error, which closes the activity without saving anything.
        finish()
    }

    private fun startVideoPicker() {
        // Below API 19, ACTION_GET_CONTENT is used and no grant is persisted. From API 19 up,
        // ACTION_OPEN_DOCUMENT with FLAG_GRANT_PERSISTABLE_URI_PERMISSION lets onActivityResult
        // keep access to the URI.
        val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent(Intent.ACTION_GET_CONTENT)
        } else {
            Intent(Intent.ACTION_OPEN_DOCUMENT).also {
                it.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "video/*"

        val chooserIntent = Intent.createChooser(intent, resources.getString(R.string.select_video_from_title))
        startActivityForResult(chooserIntent, REQUEST_TAKE_GALLERY_VIDEO)
    }
}
