/*
 * Shows an integer setting from 0 to 100 as a SeekBar with a text label of its current value, and
 * saves it through the standard Preference persistence. One SeekBar is created in the constructor
 * and kept for the preference's whole life. Each time a row is bound, that SeekBar is moved into
 * the row's container, while onCreateView supplies the value label and the colors. When the user
 * moves the bar, the value is clamped, rounded to an even number and offered to the change
 * listener, then either reverted or saved. The starting value comes from storage or from the XML
 * default.
 */
package com.galnonia.vidiwallpaper.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnonia.vidiwallpaper.R;
import com.galnonia.vidiwallpaper.util.AppSettings;
import com.galnonia.vidiwallpaper.util.MyLog;

/**
 * A preference that shows a SeekBar slider and its current value.
 */
public class SliderPreferenceJava extends Preference implements SeekBar.OnSeekBarChangeListener
{
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 100;
    private static final int DEFAULT_VALUE = 50;
    private static final int INTERVAL = 2; // values are rounded to multiples of this

    /**
     * Last accepted value. The bar and the label are restored from it, and it is the fallback when
     * reading the stored int.
     */
    private int mCurrentValue;
    private SeekBar mSlider;
    private TextView mStatusText;

    /**
     * Read from the style at construction and applied only when a row view is created, so a later
     * change shows on the next created view.
     */
    private int titleTextColor, statusTextColor;

    public SliderPreferenceJava(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SliderPreferenceJava(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_slider);
        // The bar is built from the preference's own XML attributes, so SeekBar attributes set on
        // the preference element also apply to it.
        mSlider = new SeekBar(context, attrs);
        mSlider.setMax(MAX_VALUE);
        mSlider.setOnSeekBarChangeListener(this);

        // get style properties
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference, defStyle, 0);
        titleTextColor = ta.getColor(R.styleable.SliderPreference_sliderTitleColor, Color.DKGRAY);
        statusTextColor = ta.getColor(R.styleable.SliderPreference_sliderStatusColor, Color.DKGRAY);
        // The TypedArray goes back to the shared pool here and must not be read after this line.
        ta.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.preference_slider, parent, false);

        // apply color
        final TextView titleText = view.findViewById(android.R.id.summary);
        titleText.setTextColor(titleTextColor);
        // The label is assigned only here, so onProgressChanged needs a view to have been created
        // first.
        mStatusText = view.findViewById(R.id.sliderPrefValue);
        mStatusText.setText(String.valueOf(mCurrentValue));
        mStatusText.setTextColor(statusTextColor);
        return view;
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        // retrieve parent view that holds SeekBar
        ViewParent oldContainer = mSlider.getParent();
        ViewGroup newContainer = view.findViewById(R.id.sliderPrefBarContainer);

        // A View can have only one parent, so the shared bar is detached from the previous row
        // before being added here, or addView would throw.
        if (oldContainer != newContainer)
        {
            // ensure SeekBar is part of the view hierarchy
            if (oldContainer != null)
                ((ViewGroup)oldContainer).removeView(mSlider);
            newContainer.removeAllViews();
            newContainer.addView(
                    mSlider,
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        // Each bind moves the bar to the stored value, including the rebind after a drag ends.
        mSlider.setProgress(mCurrentValue + MIN_VALUE);
    }

    @Override
    public void onProgressChanged(SeekBar slider, int newValue, boolean fromTouch)
    {
        // clamp to the allowed range and round to the interval
        newValue += MIN_VALUE;
        // Example: progress 37 gives 37/2 = 18.5, which rounds to 19, times 2 is 38; 51 becomes
        // 52, and even values pass through unchanged.
        if (newValue > MAX_VALUE)
            newValue = MAX_VALUE;
        else if (newValue < MIN_VALUE)
            newValue = MIN_VALUE;
        else if (INTERVAL != 1 && newValue % INTERVAL != 0)
            newValue = Math.round(((float)newValue)/INTERVAL)*INTERVAL;
        // revert if the change is rejected, otherwise store it
        if (!callChangeListener(newValue))
            slider.setProgress(mCurrentValue + MIN_VALUE);
        else
        {
            // The field, the label and storage change together, while the bar keeps its raw
            // position until the next bind.
            mCurrentValue = newValue;
            mStatusText.setText(String.valueOf(newValue));
            persistInt(newValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar slider) { }

    @Override
    public void onStopTrackingTouch(SeekBar slider) {
        // Refreshes this row when the drag ends, so onBindView snaps the bar to the rounded value.
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index)
    {
        // The XML default is read as an int, and it is 50 when the attribute has no value.
        return ta.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        if (restoreValue)
        {
            // mCurrentValue, which is 0 unless set earlier, is used if nothing has been stored
            // yet.
            mCurrentValue = getPersistedInt(mCurrentValue);
        }
        else {
            int temp = 0;
            try {
                // A default that is not an Integer is logged and replaced by 0, which is then
                // stored.
                temp = (Integer) defaultValue;
            } catch (Exception e) {
                MyLog.Companion.e(AppSettings.Companion.getTAG(), "Invalid default value: " + defaultValue.toString());
            }
            persistInt(temp);
            mCurrentValue = temp;
        }
    }

    /**
     * The new white colors take effect only on views created afterwards, because onCreateView is
     * the only place that reads them.
     */
    public void enableSlider() {
        titleTextColor = Color.WHITE;
        statusTextColor = Color.WHITE;
        mSlider.setEnabled(true);
        mSlider.setSelected(true);
    }

    public void disableSlider() {
        titleTextColor = Color.DKGRAY;
        statusTextColor = Color.DKGRAY;
        mSlider.setEnabled(false);
        mSlider.setSelected(false);
    }

}
