package org.velrenex.dialog

/** Cancelling the confirm dialog runs onCancel. */
class DialogCancelListener(
    titleResId: Int,
    message: String,
    onCancel: () -> Unit,
    positiveButton: DialogItem,
    negativeButton: DialogItem
) : ConfirmDialogListener(onCancel)
