/*
 * Launches the app as the launcher would, prints the settings screen as text and draws it to a
 * PNG. The launch intent comes from the package manager and the activity class is loaded by the
 * name in its component, so whichever activity the manifest marks as launcher is the one started.
 * printPreferences walks the preference tree recursively, indenting each level by two more spaces.
 * NATIVE graphics mode makes drawing produce real pixels for the screenshot.
 */
package com.galnonia.vidiwallpaper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start: the app opened as a tap on its launcher icon opens it, the Application from
 * the manifest and then the launcher activity, printed and saved as target/settings-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A null intent means the manifest declares no launcher activity, and the !! turns that
        // into a test failure.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val fragment = activity.fragmentManager.findFragmentByTag("SettingsFragment") as PreferenceFragment
        println("${app.javaClass.simpleName} started ${activityClass.simpleName}")
        printPreferences(fragment.preferenceScreen, "")
        val layout = fragment.view as ViewGroup
        println("[${(layout.getChildAt(layout.childCount - 1) as Button).text}] button")
        val root = activity.window.decorView

        // The decor view is measured and laid out at exactly 1080×1920 so it has a size before
        // drawing; otherwise it would be 0 by 0 and nothing would be drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the test's working directory. The target directory
        // must already exist, or FileOutputStream throws.
        val file = File("target/settings-screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun printPreferences(group: PreferenceGroup, indent: String) {
        for (i in 0 until group.preferenceCount) {
            val pref: Preference = group.getPreference(i)
            // Groups are never marked as disabled. A disabled leaf prints as "Title - Summary
            // (disabled)", and with no summary the " - " part is left out.
            val state = if (pref.isEnabled || pref is PreferenceGroup) "" else " (disabled)"
            println("$indent${pref.title}${pref.summary?.let { " - $it" } ?: ""}$state")
            if (pref is PreferenceGroup) printPreferences(pref, "$indent  ")
        }
    }

}
