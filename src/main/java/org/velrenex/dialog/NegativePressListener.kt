package org.velrenex.dialog

/** The negative button of the confirm dialog: runs its item's action. */
class NegativePressListener(
    titleResId: Int,
    message: String,
    onCancel: () -> Unit,
    positiveButton: DialogItem,
    negativeButton: DialogItem
) : ConfirmDialogListener(negativeButton.onClick)
