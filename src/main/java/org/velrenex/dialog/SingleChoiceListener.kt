package org.velrenex.dialog

import android.app.Activity
import android.content.DialogInterface

/** Runs the action of the item chosen in a single choice dialog. */
class SingleChoiceListener(
    titleResId: Int,
    private val items: Array<out DialogItem>,
    activity: Activity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        items[which].onClick()
    }
}
