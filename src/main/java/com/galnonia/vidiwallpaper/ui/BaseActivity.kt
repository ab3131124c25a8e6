/*
 * Gives activities a shared layout with a loading panel and message label. onCreate inflates the
 * layout, tints the spinner and keeps references to both views, which showLoadingProgress then
 * shows or hides. showLoadingProgress only has an effect after onCreate: before that the
 * references are null and the safe calls skip each step.
 */
package com.galnonia.vidiwallpaper.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.galnonia.vidiwallpaper.R

open class BaseActivity: AppCompatActivity() {

    private var loadingView: LinearLayout? = null
    private var messageTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base)

        val circleProgressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        // SRC_IN keeps the spinner's shape but paints it in the category colour; if there is no
        // indeterminate drawable, tinting is skipped.
        circleProgressBar.indeterminateDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.colorCategory), PorterDuff.Mode.SRC_IN)
        messageTextView = findViewById<View>(R.id.messageTextView) as TextView
        loadingView = findViewById<View>(R.id.loadingView) as LinearLayout

    }

    @JvmOverloads
    fun showLoadingProgress(show: Boolean, message: String? = null) {
        if (show) {
            loadingView?.visibility = View.VISIBLE
        } else {
            loadingView?.visibility = View.GONE
        }

        // The label is set apart from show: a null message clears and hides it even while loading
        // is shown.
        if (message != null) {
            messageTextView?.text = message
            messageTextView?.visibility = View.VISIBLE
        } else {
            messageTextView?.text = ""
            messageTextView?.visibility = View.GONE
        }
    }
}
