/*
 * Records one video with the device's camera app and saves the returned URI under
 * PreferencesKey.VIDEO_NAME. onCreate checks for a camera and for an app that handles
 * ACTION_VIDEO_CAPTURE before it starts capture. onActivityResult stores the URI and closes the
 * activity whatever the outcome.
 */
package com.galnonia.vidiwallpaper.ui.video

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast

import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.preference.PreferencesTool

class TakeVideoActivity : Activity() {

    /**
     * Request code that onActivityResult checks so only this capture's result is saved.
     */
    private val REQUEST_VIDEO_CAPTURE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a camera, or when no app handles ACTION_VIDEO_CAPTURE, nothing is launched, a
        // toast or nothing is shown instead and the activity closes.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            try {
                val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                // resolveActivity returns null when no installed app can record video, and
                // starting the intent in that case would throw.
                if (videoIntent.resolveActivity(packageManager) != null) {
                    startActivityForResult(videoIntent, REQUEST_VIDEO_CAPTURE)
                } else {
                    finish()
                }
            } catch (e: Exception) {
                // Any exception raised while building or launching the capture intent ends up
                // here.
                val toast =
                    Toast.makeText(this, "Your device does not support this feature", Toast.LENGTH_LONG)
                toast.show()
                finish()
            }

        } else {
            val toast =
                Toast.makeText(this, "Your device does not have a camera", Toast.LENGTH_LONG)
            toast.show()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_VIDEO_CAPTURE) {
            // A successful result that carries no URI in its Intent stores nothing.
            if (data?.data == null) {
                finish()
                return
            }

            val videoUri = data?.data
            // The same key is used by GalleryVideoPickerActivity, so the video recorded or picked
            // last replaces the earlier one.
            PreferencesTool.instance.put(PreferencesKey.VIDEO_NAME, videoUri.toString())
        }

        finish()
    }


}
