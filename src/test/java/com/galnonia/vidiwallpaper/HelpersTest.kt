/*
 * Robolectric checks of three app helpers: Encryption must round-trip text under one salt,
 * PreferencesTool must store and read String, Boolean and Int values, and AnalyticsHelper must
 * forward only String, Boolean and Int values to FirebaseAnalytics. RecordingAnalytics replaces
 * FirebaseAnalytics.logEvent and keeps events in a shared static list, so the test clears that
 * list first. The firebase analytics package is instrumented so that the shadow can take effect.
 */
package com.galnonia.vidiwallpaper

import android.preference.PreferenceManager
import com.galnonia.vidiwallpaper.preference.PreferencesTool
import com.galnonia.vidiwallpaper.util.AnalyticsHelper
import com.galnonia.vidiwallpaper.util.Encryption
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class HelpersTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun encryptionRoundTrip() {
        val text = "A text of this test's own, longer than its salt"
        val encrypted = Encryption.encrypt(text, "salt@example")
        assertNotEquals(text, encrypted)
        // Only the same salt has to give back the exact text; the inequality above shows just that
        // the output differs from the input.
        assertEquals(text, Encryption.decrypt(encrypted, "salt@example"))
    }

    @Test
    fun preferencesAreReadAndWrittenByTheDefaultsType() {
        val prefs = PreferencesTool.instance
        prefs.put("text", "video")
        prefs.put("flag", true)
        prefs.put("number", 7)
        prefs.put("long", 7L)
        assertEquals("video", prefs["text", ""])
        assertEquals(true, prefs["flag", false])
        assertEquals(7, prefs.get<Int>("number", 0))
        // The test expects a Long put not to be stored: the read falls back to the default 3L, and
        // the next line checks that the key never reached the default preferences file.
        assertEquals(3L, prefs["long", 3L])
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("long"))
        assertEquals("none", prefs["missing", "none"])

        prefs.clear()
        assertEquals("", prefs["text", ""])
        assertEquals(0, prefs.get<Int>("number", 0))
    }

    @Test
    fun analyticsSendsEventsOnlyForStringBooleanAndInt() {
        RecordingAnalytics.events.clear()
        val analytics = FirebaseAnalytics.getInstance(app)
        for (value in listOf<Any>("on", true, 3, 3L, 1.5)) {
            AnalyticsHelper.logEvent(analytics, "on_click", "value", value)
        }
        // A null FirebaseAnalytics has to be accepted and must record nothing, so "lost" never
        // shows up in the events.
        AnalyticsHelper.logEvent(null, "on_click", "value", "lost")
        // Of the five loop values only "on", true and 3 are recorded, in loop order; 3L and 1.5
        // are dropped.
        assertEquals(listOf<Any>("on", true, 3), RecordingAnalytics.events.map { it.second!!.get("value") })
    }
}
