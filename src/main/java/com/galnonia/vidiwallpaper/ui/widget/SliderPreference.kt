/*
 * Preference that holds an integer from 0 to 100, in steps of 2, chosen on a SeekBar and shown as
 * text beside it. One SeekBar is created in init and kept for the preference's whole life.
 * onCreateView inflates the row and status text, and onBindView moves the bar into the row's
 * container and sets its position. onProgressChanged snaps each new value, checks it with the
 * change listener, then shows and persists it. onGetDefaultValue and onSetInitialValue load the
 * starting value.
 */
package com.galnonia.vidiwallpaper.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.preference.Preference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import com.galnonia.vidiwallpaper.R
import com.galnonia.vidiwallpaper.util.AppSettings
import com.galnonia.vidiwallpaper.util.MyLog

/**
 * This class defines the SliderPreference widget
 */
class SliderPreference(context: Context, attrs: AttributeSet, defStyle: Int) :
    Preference(context, attrs, defStyle), SeekBar.OnSeekBarChangeListener {
    private val MIN_VALUE = 0
    /**
     * Used only when the XML default attribute holds no integer.
     */
    private val DEFAULT_VALUE = 50
    private val MAX_VALUE = 100
    /**
     * Step size: a value that is not a multiple of it is rounded to the nearest multiple in
     * onProgressChanged.
     */
    private val INTERVAL = 2
    private var titleTextColor: Int
    private var statusTextColor: Int
    private var mSlider: SeekBar? = null
    private var mStatusText: TextView? = null
    /**
     * Value last accepted; the SeekBar progress is set from this value minus MIN_VALUE.
     */
    private var mCurrentValue: Int = 0

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0) {}

    init {
        // Init values
        setLayoutResource(R.layout.preference_slider)
        // Built from the preference's own attributes; onBindView reattaches this same instance to
        // each newly bound row.
        mSlider = SeekBar(context, attrs)
        if (mSlider != null) {
            // With MIN_VALUE 0 and MAX_VALUE 100 the bar runs from 0 to 100, so progress equals
            // the value.
            mSlider!!.max = MAX_VALUE - MIN_VALUE
        }
        if (mSlider != null) {
            mSlider!!.setOnSeekBarChangeListener(this)
        }
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference, defStyle, 0)

        // Colors come from the sliderTitleColor and sliderStatusColor attributes and fall back to
        // dark gray when unset.
        titleTextColor = ta.getColor(R.styleable.SliderPreference_sliderTitleColor, Color.DKGRAY)
        statusTextColor = ta.getColor(R.styleable.SliderPreference_sliderStatusColor, Color.DKGRAY)
        ta.recycle()
    }

    /*
     * (non-Javadoc)
     * @see
     * android.preference.Preference#onCreateView(android.view.ViewGroup)
     */
    override fun onCreateView(parent: ViewGroup): View {
        super.onCreateView(parent)
        val inflater = this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout set in init is inflated here with attachToRoot false, so the caller adds the
        // row itself.
        val view = inflater.inflate(R.layout.preference_slider, parent,
            false)

        // Set label colors
        val titleText = view.findViewById<View>(android.R.id.summary) as TextView
        // Colors are applied only when the view is created, so changes made by enableSlider or
        // disableSlider show only after the row is created again.
        titleText.setTextColor(titleTextColor)
        mStatusText = view.findViewById<View>(R.id.sliderPrefValue) as TextView
        if (mStatusText != null) {
            mStatusText!!.setText(Integer.toString(mCurrentValue))
        }
        if (mStatusText != null) {
            mStatusText!!.setTextColor(statusTextColor)
        }
        return view
    }

    /*
     * (non-Javadoc)
     * @see android.preference.Preference#onBindView(android.view.View)
     */
    override fun onBindView(view: View) {
        super.onBindView(view)
        // Get the old parent of the SeekBar object
        val oldContainer = if (mSlider != null) mSlider!!.parent else null
        // Get the new parent
        val newContainer = view.findViewById<View>(R.id.sliderPrefBarContainer) as ViewGroup
        // If the old parent was different, we need to reset the slider object
        if (oldContainer !== newContainer) {
            // Remove the old slider from its old parent
            if (oldContainer != null) {
                (oldContainer as ViewGroup).removeView(mSlider!!)
            }
            // Remove any left-over Views in the new parent, e.g. if wasn't
            // properly cleaned up previously.
            newContainer.removeAllViews()
            // Add new slider
            newContainer.addView(mSlider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Runs on each bind, so a reused row shows the current value.
        if (mSlider != null) {
            mSlider!!.progress = mCurrentValue - MIN_VALUE
        }
    }

    /*
     * (non-Javadoc)
     * @seeandroid.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(
     * android.widget.SeekBar, int, boolean)
     */
    override fun onProgressChanged(slider: SeekBar, progress: Int, fromUser: Boolean) {
        // Example: progress 7 gives the odd value 7, so Math.round(3.5f) = 4 and the value becomes
        // 4 * 2 = 8.
        var newValue = progress + MIN_VALUE

        if (newValue > MAX_VALUE)
            newValue = MAX_VALUE
        else if (newValue < MIN_VALUE)
            newValue = MIN_VALUE
        else if (newValue % INTERVAL != 0)
            newValue = Math.round(newValue.toFloat() / INTERVAL) * INTERVAL

        // Notify activity about changes (to update preference summary line)
        // Prevents persisting of changes if listener returns false
        if (!callChangeListener(newValue)) {
            // Change rejected, revert to the previous value
            slider.progress = mCurrentValue - MIN_VALUE
            return
        }

        // Change accepted, store it
        mCurrentValue = newValue
        mStatusText!!.text = newValue.toString()
        // Saved under this preference's key; a later restore in onSetInitialValue reads it back.
        persistInt(newValue)
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android
     * .widget.SeekBar)
     */
    override fun onStartTrackingTouch(slider: SeekBar) {
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android
     * .widget.SeekBar)
     */
    override fun onStopTrackingTouch(slider: SeekBar) {
        // notifyChanged asks the preference list to rebind, which runs onBindView with the new
        // value once dragging ends.
        notifyChanged()
    }

    /*
     * (non-Javadoc)
     * @see android.preference.Preference#onGetDefaultValue(android.content.
     * res.TypedArray, int)
     */
    override fun onGetDefaultValue(ta: TypedArray, index: Int): Any {
        // The value returned here reaches onSetInitialValue as defaultValue.
        return ta.getInt(index, DEFAULT_VALUE)
    }

    /*
     * (non-Javadoc)
     * @see
     * android.preference.Preference#onSetInitialValue(boolean,
     * java.lang.Object)
     */
    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        if (restoreValue) {
            // The current field, 0 unless it was set earlier, is the fallback when nothing has
            // been stored.
            mCurrentValue = getPersistedInt(mCurrentValue)
        } else {
            var temp = 0
            try {
                // A default that is not an Int fails the cast and is logged, leaving 0, which is
                // then persisted.
                temp = defaultValue as Int
            } catch (e: Exception) {
                MyLog.e(AppSettings.TAG, "Invalid default value: " + defaultValue.toString())
            }

            persistInt(temp)
            mCurrentValue = temp
        }
    }

    fun enableSlider() {
        // Only the fields and the bar's state change here; the text views keep their old colors
        // until onCreateView runs again.
        titleTextColor = Color.WHITE
        statusTextColor = Color.WHITE
        mSlider?.isEnabled = true
        mSlider?.isSelected = true
    }

    fun disableSlider() {
        // Returns to the dark gray used when no color attributes are set.
        titleTextColor = Color.DKGRAY
        statusTextColor = Color.DKGRAY
        mSlider?.isEnabled = false
        mSlider?.isSelected = false
    }
}
