package org.velleren.kidsplayer.offlinetest

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/** Shows the inline clear button only while the box has text, and passes every edit to [onChange]. */
class SearchFieldWatcher(
    private val clear: TextView,
    private val onChange: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Null text counts as empty, so the button hides and onChange receives "".
     */
    override fun afterTextChanged(e: Editable?) {
        val t = e?.toString().orEmpty()
        // GONE frees the button's layout space, which INVISIBLE would keep.
        clear.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
        onChange(t)
    }
}
