package org.velrenex.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.velrenex.R
import org.velrenex.adapter.ListItemAdapter
import org.velrenex.adapter.SimpleItemAdapter

// Caps the dialog width at dialog_max_size, leaving dialog_padding free on both sides of the screen.
fun limitDialogWidth(context: Context, dialog: Dialog) {
    // Width is the smaller of dialog_max_size and the screen width minus dialog_padding on each
    // side.
    val maxWidth = context.resources.getDimensionPixelSize(R.dimen.dialog_max_size)
    val padding = context.resources.getDimensionPixelSize(R.dimen.dialog_padding)

    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val size = Point()
    display.getSize(size)
    val width = size.x
    // For example, a 1080 px wide screen with 16 px padding gives a limit of 1080 - 32 = 1048 px.
    val limitWidth = width - padding * 2

    // On a narrow screen the padding limit wins over dialog_max_size.
    val wrappedWidth = if (maxWidth > limitWidth) {
        limitWidth
    } else {
        maxWidth
    }

    // Only the width is forced, and height still wraps the content. If there is no window, nothing
    // is resized.
    dialog.window?.setLayout(wrappedWidth, WindowManager.LayoutParams.WRAP_CONTENT)
}

fun showListDialog(
    activity: Activity,
    titleResId: Int,
    vararg items: DialogItem
) {
    // Resolves the title resource and delegates to the String overload.
    showListDialog(activity, activity.getString(titleResId), *items)
}

fun showListDialog(
    activity: Activity,
    title: String?,
    vararg items: DialogItem
) {
    // create dialog
    val builder = AlertDialog.Builder(activity)
    val inflater = LayoutInflater.from(activity)
    val view = inflater.inflate(R.layout.list_dialog, null)
    val titleView = view.findViewById<TextView>(R.id.dialog_title)
    val list = view.findViewById<RecyclerView>(R.id.dialog_list)

    // filter
    val itemList = items.filter { it.enabled }
    // Disabled items are dropped before the adapter sees them, so adapter positions index
    // itemList, not items.
    val listener = ItemSelectionCallback(activity)
    val adapter = ListItemAdapter(itemList, listener)

    // A null or empty title leaves the layout's own title text in place.
    if (title != null && title.isNotEmpty()) {
        titleView.text = title
    }
    list.layoutManager = LinearLayoutManager(list.context, LinearLayoutManager.VERTICAL, false)
    list.adapter = adapter
    // The item list does not change while the dialog is shown.
    list.setHasFixedSize(true)

    builder.setView(view)
    val dialog = builder.show()
    // The width limit is applied after show().
    limitDialogWidth(builder.context, dialog)

    // Set after show() because it needs the dialog. Any item click closes it.
    adapter.setOnItemClickListener { _, _ ->
        dialog.dismiss()
    }
}

fun showTextInputDialog(
    activity: Activity,
    titleResId: Int,
    hintResId: Int,
    defaultValue: String? = null,
    buttonTitleResId: Int,
    textInputListener: TextInputListener
) {
    // create dialog
    val inflater = LayoutInflater.from(activity)
    val view = inflater.inflate(R.layout.dialog_edit_text, null)
    val editText = view.findViewById<EditText>(R.id.dialog_edit_text)
    editText.setHint(hintResId)
    // A null default leaves the field empty so the hint shows.
    if (defaultValue != null) {
        editText.setText(defaultValue)
    }
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(titleResId)
    builder.setView(view)
    // There is no negative button. Cancelling the dialog never reaches textInputListener.
    builder.setPositiveButton(buttonTitleResId, TextInputPositiveListener(textInputListener, editText))
    builder.show().also { limitDialogWidth(builder.context, it) }
}

fun showSingleChoiceDialog(
    activity: Activity,
    titleResId: Int,
    vararg items: DialogItem
) {
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(titleResId)
    val itemNames = items.map { activity.getString(it.titleRes) }.toTypedArray()
    // The first enabled item is preselected. If none is enabled, indexOfFirst gives -1, which
    // shows no selection.
    val checked = items.indexOfFirst { it.enabled }
    builder.setSingleChoiceItems(itemNames, checked, SingleChoiceListener(titleResId, items, activity))
    // A null listener means OK only closes the dialog. The choice itself goes to
    // SingleChoiceListener.
    builder.setPositiveButton(activity.getString(R.string.action_ok), null)
    builder.show().also { limitDialogWidth(builder.context, it) }
}

fun showConfirmDialog(
    activity: Activity,
    titleResId: Int,
    messageResId: Int,
    messageArguments: Array<out Any>? = null,
    positiveButton: DialogItem,
    negativeButton: DialogItem,
    onCancel: () -> Unit
) {
    // messageArguments fill the format placeholders of the message string.
    val message = if (messageArguments != null) {
        activity.getString(messageResId, *messageArguments)
    } else {
        activity.getString(messageResId)
    }
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(titleResId)
    builder.setMessage(message)
    // Cancel, positive and negative each get a listener built from the same title, message and
    // items.
    builder.setOnCancelListener(DialogCancelListener(titleResId, message, onCancel, positiveButton, negativeButton))
    builder.setPositiveButton(positiveButton.titleRes, PositivePressListener(titleResId, message, onCancel, positiveButton, negativeButton))
    builder.setNegativeButton(negativeButton.titleRes, NegativePressListener(titleResId, message, onCancel, positiveButton, negativeButton))
    builder.show().also { limitDialogWidth(builder.context, it) }
}

fun showTitledListDialog(
    context: Context,
    title: String?,
    vararg items: DialogItem
) {
    // create dialog
    val builder = AlertDialog.Builder(context)
    val inflater = LayoutInflater.from(context)
    val view = inflater.inflate(R.layout.list_dialog, null)
    val titleView = view.findViewById<TextView>(R.id.dialog_title)
    val list = view.findViewById<RecyclerView>(R.id.dialog_list)

    // filter
    val itemList = items.filter { it.enabled }
    // SimpleItemAdapter takes no selection callback. A click here only dismisses the dialog.
    val adapter = SimpleItemAdapter(itemList)

    if (title != null && title.isNotEmpty()) {
        titleView.text = title
    }
    list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    list.adapter = adapter
    list.setHasFixedSize(true)

    builder.setView(view)
    val dialog = builder.show()
    limitDialogWidth(builder.context, dialog)

    adapter.setOnItemClickListener { _, _ ->
        dialog.dismiss()
    }
}
