/*
 * Hides the activity's loading overlay when a message with code 222 arrives; code 221 is accepted
 * and ignored, and every message then reaches the base handler.
 */
package org.velrenex.browser.activity

import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import org.velrenex.R

class LoadingHandler internal constructor(private val owner: LoginTask) : Handler() {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            221 -> {}
            222 -> {
                // The layout is looked up through the owning task's activity on each message, so
                // that activity's view tree must already hold it.
                owner.activity.findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.INVISIBLE
            }
        }
        super.handleMessage(msg)
    }
}
