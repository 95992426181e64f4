package org.velrenex.dialog

import androidx.annotation.StringRes

/** An item of a dialog: its title, whether it is shown, and what choosing it does. */
class DialogItem(
    @StringRes val titleRes: Int,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
