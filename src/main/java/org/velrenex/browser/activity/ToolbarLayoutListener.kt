/*
 * A one-shot layout listener that sizes the toolbar for the current orientation. On its first
 * callback it unregisters itself and picks the portrait or landscape dimension. It applies that
 * size as both layout height and minimum height, hands the toolbar to a ContentFrameLayoutListener
 * built with this instance, and requests a new layout.
 */
package org.velrenex.browser.activity

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import org.velrenex.R

class ToolbarLayoutListener(
    private val view: View,
    private val activity: BrowserActivity,
    private val config: Configuration
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removing the listener first stops the layout pass triggered by requestLayout below from
        // running this again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val newToolbarHeight =
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // This holds a dimension resource id, not pixels; it is converted to pixels when
                // applied.
                R.dimen.toolbar_height_portrait
            } else {
                R.dimen.toolbar_height_landscape
            }
        val lp = activity.findViewById<Toolbar>(R.id.toolbar).layoutParams as ConstraintLayout.LayoutParams
        lp.height = activity.resources.getDimensionPixelSize(newToolbarHeight)
        activity.findViewById<Toolbar>(R.id.toolbar).layoutParams = lp
        activity.findViewById<Toolbar>(R.id.toolbar).minimumHeight = activity.resources.getDimensionPixelSize(newToolbarHeight)
        activity.findViewById<View>(R.id.toolbar)?.let{
            it.viewTreeObserver.addOnGlobalLayoutListener(
                    ContentFrameLayoutListener(
                        it,
                        this
                    )
                )
        }
        activity.findViewById<Toolbar>(R.id.toolbar).requestLayout()
    }

}
