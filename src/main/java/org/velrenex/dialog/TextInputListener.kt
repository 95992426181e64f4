package org.velrenex.dialog

/** Receives the text typed in a text input dialog. */
fun interface TextInputListener {
    fun onClick(text: String)
}
