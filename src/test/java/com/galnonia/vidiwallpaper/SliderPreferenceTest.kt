/*
 * Robolectric tests for the audio SliderPreference on the settings screen and for
 * SliderPreferenceJava built on its own. The slider's row is fetched again from the list adapter
 * after each change instead of being kept, so each check sees the row as the list would build it
 * at that moment. The SeekBar, the value text and the stored integer are then compared against
 * each other.
 */
package com.galnonia.vidiwallpaper

import android.graphics.Color
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.galnonia.vidiwallpaper.preference.PreferencesKey
import com.galnonia.vidiwallpaper.ui.widget.SliderPreference
import com.galnonia.vidiwallpaper.ui.widget.SliderPreferenceJava
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SliderPreferenceTest {
    /**
     * -1 is what this read returns when no value has been stored under the slider's key.
     */
    private val stored get() =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(PreferencesKey.AUDIO_SLIDER, -1)

    /** The slider's row as the settings list builds it. */
    private fun row(fragment: PreferenceFragment, slider: SliderPreference): View {
        val list = settingsList(fragment)
        // getView with no convertView builds a new row bound to the slider's current state.
        return list.adapter.getView(positionIn(list, slider), null, list)
    }

    private fun bar(row: View) = row.findViewById<ViewGroup>(R.id.sliderPrefBarContainer).getChildAt(0) as SeekBar

    private fun value(row: View) = row.findViewById<TextView>(R.id.sliderPrefValue)

    @Test
    fun sliderShowsSnapsAndPersistsItsValueAndRestoresIt() {
        var fragment = settingsFragment(openSettings())
        var slider = fragment.findPreference(PreferencesKey.AUDIO_SLIDER) as SliderPreference
        var row = row(fragment, slider)
        assertEquals("50", value(row).text.toString())

        // Progress 37 is expected to snap to 38, which is both shown and stored. After reopening,
        // the bar reads 38 too, so value and progress share one scale.
        bar(row).progress = 37
        assertEquals("38", value(row).text.toString())
        assertEquals(38, stored)

        // A listener that returns false vetoes the change: the bar must spring back to 38 and
        // storage must keep 38.
        slider.setOnPreferenceChangeListener { _, _ -> false }
        bar(row).progress = 60
        assertEquals(38, bar(row).progress)
        assertEquals(38, stored)

        // Reopening settings builds a new fragment and slider, so the 38 shown there can only come
        // from storage.
        fragment = settingsFragment(openSettings())
        slider = fragment.findPreference(PreferencesKey.AUDIO_SLIDER) as SliderPreference
        row = row(fragment, slider)
        assertEquals("38", value(row).text.toString())
        assertEquals(38, bar(row).progress)
    }

    @Test
    fun disableAndEnableSetTheColoursAndTheBar() {
        val fragment = settingsFragment(openSettings())
        val slider = fragment.findPreference(PreferencesKey.AUDIO_SLIDER) as SliderPreference
        slider.disableSlider()
        // The row is built after disabling, so the disabled state has to be applied whenever a row
        // is built.
        var row = row(fragment, slider)
        assertFalse(bar(row).isEnabled)
        // Disabled value and summary text are DKGRAY. Enabled value text is WHITE.
        assertEquals(Color.DKGRAY, value(row).currentTextColor)
        assertEquals(Color.DKGRAY, row.findViewById<TextView>(android.R.id.summary).currentTextColor)

        slider.enableSlider()
        row = row(fragment, slider)
        assertTrue(bar(row).isEnabled)
        assertEquals(Color.WHITE, value(row).currentTextColor)
    }

    @Test
    fun javaSlidersEachKeepTheirOwnBar() {
        val app = RuntimeEnvironment.getApplication()
        // Two sliders are built directly from empty attribute sets, and each gets its own row.
        val first = SliderPreferenceJava(app, Robolectric.buildAttributeSet().build())
        val second = SliderPreferenceJava(app, Robolectric.buildAttributeSet().build())
        val firstRow = first.getView(null, FrameLayout(app))
        val secondRow = second.getView(null, FrameLayout(app))
        // Disabling the second slider must leave the first one's bar enabled, so each instance has
        // to hold its own SeekBar.
        second.disableSlider()
        assertTrue(bar(firstRow).isEnabled)
        assertFalse(bar(secondRow).isEnabled)
    }
}
