package org.velrenex.dialog

import android.app.Activity

/** Runs the action of the item chosen in a list dialog. */
class ItemSelectionCallback(activity: Activity) : (DialogItem) -> Unit {

    override fun invoke(item: DialogItem) {
        item.onClick()
    }
}
