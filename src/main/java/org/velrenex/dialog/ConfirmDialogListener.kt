package org.velrenex.dialog

import android.content.DialogInterface

/** A listener of the confirm dialog: a press of its button, or the cancel, runs its action. */
open class ConfirmDialogListener(
    private val action: () -> Unit
) : DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    override fun onClick(dialog: DialogInterface, which: Int) = action()

    override fun onCancel(dialog: DialogInterface) = action()
}
