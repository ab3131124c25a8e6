/*
 * Robolectric tests for the two ways to choose a wallpaper video: GalleryVideoPickerActivity and
 * TakeVideoActivity. Each activity starts its picker for a result as soon as it is set up. The
 * tests read that started intent, feed a result back with receiveResult, and check the URI stored
 * under VIDEO_NAME and that the activity finishes. openFromSettings also checks that the matching
 * top-level settings entry starts the expected activity. cameraWithCaptureApp sets whether the
 * device reports a camera and registers one app that answers video capture.
 */
package com.galnonia.vidiwallpaper

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.preference.PreferencesTool
import com.galnonia.vidiwallpaper.ui.video.GalleryVideoPickerActivity
import com.galnonia.vidiwallpaper.ui.video.TakeVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPickerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * An empty string means no video has been stored.
     */
    private val storedVideo get() = PreferencesTool.instance[PreferencesKey.VIDEO_NAME, ""]

    /** The settings entry with this title, tapped: the activity that it starts, started. */
    private fun <T : Activity> openFromSettings(title: String, type: Class<T>): T {
        val fragment = settingsFragment(openSettings())
        val screen = fragment.preferenceScreen
        // Only the top-level entries of the screen are searched, by title, and first throws if
        // none matches.
        val entry = (0 until screen.preferenceCount).map { screen.getPreference(it) }.first { it.title == title }
        clickPreference(fragment, entry)
        // The tap must start the expected activity directly. Its intent is then used to build that
        // activity for real.
        val intent = shadowOf(fragment.activity).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun cameraWithCaptureApp(camera: Boolean) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, camera)
        // The capture app is registered in both cases, so only the camera feature flag decides
        // between starting the capture and showing the toast.
        packageManager.addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Capture" }
        })
    }

    @Test
    fun galleryChooserStoresThePickedVideoWithAPersistedGrant() {
        val picker = openFromSettings("Video from gallery", GalleryVideoPickerActivity::class.java)
        // The picker wraps its document request in a chooser, so the real request is read from
        // EXTRA_INTENT.
        val chooser = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertEquals("video/*", pick.type)
        // The persistable-grant flag on the request is what allows a persisted permission to be
        // taken later on the returned URI.
        assertTrue(pick.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != 0)

        val video = Uri.parse("content://com.example.documents/video/7")
        // The result carries a read grant. The picker must store the URI string and hold a
        // persisted permission on exactly that URI.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK,
            Intent().setData(video).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals(video.toString(), storedVideo)
        assertEquals(video, picker.contentResolver.persistedUriPermissions.single().uri)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun galleryCancelStoresNothing() {
        val picker = Robolectric.buildActivity(GalleryVideoPickerActivity::class.java).setup().get()
        // A cancelled result with no data stores nothing, but the activity still finishes.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("", storedVideo)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun recordedVideoIsStored() {
        cameraWithCaptureApp(true)
        val activity = openFromSettings("Record video", TakeVideoActivity::class.java)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)

        val video = Uri.parse("content://media/external/video/media/3")
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent().setData(video))
        assertEquals(video.toString(), storedVideo)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recordingWithoutDataOrCancelledStoresNothing() {
        cameraWithCaptureApp(true)
        // Three cases: OK with no Intent, OK with an Intent that has no data, and cancelled. Each
        // must store nothing and finish.
        for ((result, data) in listOf(Activity.RESULT_OK to null, Activity.RESULT_OK to Intent(), Activity.RESULT_CANCELED to null)) {
            val activity = Robolectric.buildActivity(TakeVideoActivity::class.java).setup().get()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, data)
            assertEquals("", storedVideo)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun noCameraShowsToast() {
        cameraWithCaptureApp(false)
        val activity = Robolectric.buildActivity(TakeVideoActivity::class.java).setup().get()
        // With no camera, no capture is started and a toast is shown instead.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("Your device does not have a camera", ShadowToast.getTextOfLatestToast())
    }
}
