package org.velrenex.dialog

/** The positive button of the confirm dialog: runs its item's action. */
class PositivePressListener(
    titleResId: Int,
    message: String,
    onCancel: () -> Unit,
    positiveButton: DialogItem,
    negativeButton: DialogItem
) : ConfirmDialogListener(positiveButton.onClick)
