package org.velrenex.dialog

import android.content.DialogInterface

/** The negative button of the confirm dialog: runs its item's action. */
class NegativePressListener(
    private val titleResId: Int,
    private val message: String,
    private val onCancel: () -> Unit,
    private val positiveButton: DialogItem,
    private val negativeButton: DialogItem
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        negativeButton.onClick()
    }
}
