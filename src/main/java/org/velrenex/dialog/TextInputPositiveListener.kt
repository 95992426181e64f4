package org.velrenex.dialog

import android.content.DialogInterface
import android.widget.EditText

/** The positive button of the text input dialog: hands the typed text on. */
class TextInputPositiveListener(
    private val textInputListener: TextInputListener,
    private val editText: EditText
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        textInputListener.onClick(editText.text.toString())
    }
}
