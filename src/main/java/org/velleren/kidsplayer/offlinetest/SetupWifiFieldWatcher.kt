/*
 * Forwards each finished edit of a text field as a plain string.
 */
package org.velleren.kidsplayer.offlinetest

import android.text.Editable
import android.text.TextWatcher

/** Calls [onChange] with the new text after every edit. */
class SetupWifiFieldWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    /**
     * Only the after-change callback does anything; this one and the next are empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Null text is passed on as an empty string.
     */
    override fun afterTextChanged(s: Editable?) { onChange(s?.toString().orEmpty()) }
}
