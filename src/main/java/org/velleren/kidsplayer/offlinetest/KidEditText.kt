package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

/** A stock [EditText] whose keyboard never goes fullscreen or shows the extracted-text UI. */
class KidEditText(c: Context) : EditText(c) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // The flags are set after super has filled outAttrs, so they are OR-ed onto its options
        // instead of being replaced by them.
        outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        return connection
    }
}
