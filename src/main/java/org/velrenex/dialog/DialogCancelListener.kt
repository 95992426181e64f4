package org.velrenex.dialog

import android.content.DialogInterface

/** Cancelling the confirm dialog runs onCancel. */
class DialogCancelListener(
    private val titleResId: Int,
    private val message: String,
    private val onCancel: () -> Unit,
    private val positiveButton: DialogItem,
    private val negativeButton: DialogItem
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        onCancel()
    }
}
