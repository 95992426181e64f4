/*
 * Shows each dialog helper on a BrowserActivity and acts on the dialog Robolectric recorded last.
 * Each item appends its name to chosen when run, so the tests check which items ran and in what
 * order. Clicks that the dialog hands to the main looper are followed by idling it. Screen
 * qualifiers check how wide list dialogs are drawn on narrow and wide screens.
 */
package org.velrenex.dialog

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.velrenex.R
import org.velrenex.useNoBackend
import org.velrenex.browser.activity.BrowserActivity
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * Lazy, so useNoBackend runs just before the activity is built and only in tests that use it.
     */
    private val activity by lazy {
        useNoBackend()
        Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
    }
    /**
     * A new list per test, since JUnit makes a new instance for each.
     */
    private val chosen = mutableListOf<String>()

    /**
     * Every row shows R.string.app_name, which clickRow expects to read "Browser".
     */
    private fun item(name: String, enabled: Boolean = true) =
        DialogItem(R.string.app_name, enabled) { chosen.add(name) }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Shows the rows of the dialog's list and clicks the one at the position. */
    private fun AlertDialog.clickRow(position: Int): Int {
        val list = findViewById<RecyclerView>(R.id.dialog_list)!!
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, position)
        assertEquals("Browser", (holder.itemView as TextView).text.toString())
        holder.itemView.performClick()
        return adapter.itemCount
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    fun listDialogRunsTheChosenEnabledItemOnceAndFitsANarrowScreen() {
        // The disabled item is left out of the list, so the count is 1 and row 0 is "on".
        showListDialog(activity, R.string.search_hint, item("off", enabled = false), item("on"))
        val dialog = latest()
        assertEquals(activity.getString(R.string.search_hint), dialog.findViewById<TextView>(R.id.dialog_title)!!.text.toString())
        // At the default density one dp is one pixel, so 320 minus 16 on each side gives 288.
        assertEquals(320 - 2 * 16, dialog.window!!.attributes.width)
        assertEquals(1, dialog.clickRow(0))
        assertEquals(listOf("on"), chosen)
        assertFalse(dialog.isShowing)
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun titledListOnlyClosesAndIsCappedOnAWideScreen() {
        showTitledListDialog(activity, "Share", item("a"), item("b", enabled = false))
        val dialog = latest()
        assertEquals("Share", dialog.findViewById<TextView>(R.id.dialog_title)!!.text.toString())
        // On an 800dp-wide screen the width stops at 400.
        assertEquals(400, dialog.window!!.attributes.width)
        assertEquals(1, dialog.clickRow(0))
        // A titled list only closes on a click and runs no item.
        assertEquals(emptyList<String>(), chosen)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun textInputDialogHandsBackTheTypedText() {
        showTextInputDialog(activity, R.string.app_name, R.string.search_hint, "old", R.string.action_ok,
            TextInputListener { chosen.add(it) })
        val dialog = latest()
        val editText = dialog.findViewById<EditText>(R.id.dialog_edit_text)!!
        assertEquals("old", editText.text.toString())
        editText.setText("typed")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the button's posted work run before chosen is checked.
        idle()
        assertEquals(listOf("typed"), chosen)
    }

    @Test
    fun singleChoiceDialogPreselectsTheFirstEnabledItemAndRunsTheChosenOne() {
        showSingleChoiceDialog(activity, R.string.app_name, item("first", enabled = false), item("second"))
        val list = latest().listView
        // The first item is disabled, so position 1 is preselected.
        assertEquals(1, list.checkedItemPosition)
        list.performItemClick(null, 1, 1)
        assertEquals(listOf("second"), chosen)
    }

    @Test
    fun confirmDialogRunsTheButtonPressedOrOnCancel() {
        fun confirm(): AlertDialog {
            // Each call shows a new dialog; the message formats incognito_tabs with 3.
            showConfirmDialog(activity, R.string.app_name, R.string.incognito_tabs, arrayOf(3),
                item("yes"), item("no")) { chosen.add("cancel") }
            return latest()
        }
        val first = confirm()
        assertEquals("Incognito: 3 tabs open", first.findViewById<TextView>(android.R.id.message)!!.text.toString())
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        confirm().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Cancelling runs the onCancel lambda, not either button.
        confirm().cancel()
        idle()
        assertEquals(listOf("yes", "no", "cancel"), chosen)
    }
}
