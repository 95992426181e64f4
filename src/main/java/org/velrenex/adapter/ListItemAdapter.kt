package org.velrenex.adapter

import org.velrenex.dialog.DialogItem

/** The rows of SimpleItemAdapter; a click tells the selection listener first. */
class ListItemAdapter(
    items: List<DialogItem>,
    private val listener: (DialogItem) -> Unit
) : SimpleItemAdapter(items) {

    override fun onItemClick(item: DialogItem, position: Int) {
        listener(item)
        super.onItemClick(item, position)
    }
}
