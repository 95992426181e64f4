package org.velrenex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.velrenex.R
import org.velrenex.dialog.DialogItem

/** Rows showing each item's title; a click goes to the listener set with setOnItemClickListener. */
open class SimpleItemAdapter(
    private val items: List<DialogItem>
) : RecyclerView.Adapter<SimpleItemAdapter.ItemViewHolder>() {

    private var onItemClickListener: ((DialogItem, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (DialogItem, Int) -> Unit) {
        onItemClickListener = listener
    }

    open fun onItemClick(item: DialogItem, position: Int) {
        onItemClickListener?.invoke(item, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.dialog_list_item, parent, false)
    )

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.title.setText(item.titleRes)
        holder.itemView.setOnClickListener { onItemClick(item, position) }
    }

    override fun getItemCount() = items.size

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.dialog_item_title)
    }
}
