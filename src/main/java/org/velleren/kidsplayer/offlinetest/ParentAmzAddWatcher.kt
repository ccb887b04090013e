package org.velleren.kidsplayer.offlinetest

import android.text.Editable
import android.text.TextWatcher

class ParentAmzAddWatcher(
    private val activity: KidActivity,
    private val f: () -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * The text is stored before f runs, so f sees the new value. Null text is stored as an empty
     * string.
     */
    override fun afterTextChanged(e: Editable?) {
        activity.amzLinkText = e?.toString().orEmpty()
        f()
    }
}
