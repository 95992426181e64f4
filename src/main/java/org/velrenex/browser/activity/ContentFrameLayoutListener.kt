package org.velrenex.browser.activity

import android.view.View
import android.view.ViewTreeObserver
import org.velrenex.R

/** Runs once, on the layout pass after the toolbar's height changed: the page area follows it. */
class ContentFrameLayoutListener(
    private val view: View,
    private val owner: ToolbarLayoutListener
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        view.rootView.findViewById<View>(R.id.content_frame)?.requestLayout()
    }
}
