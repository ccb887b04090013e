package org.velleren.kidsplayer.offlinetest

import android.text.Editable
import android.text.TextWatcher

class ParentAmzAddWatcher(
    private val activity: KidActivity,
    private val onChanged: () -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * The text is stored before onChanged runs, so onChanged sees the new value. Null text is
     * stored as an empty string.
     */
    override fun afterTextChanged(e: Editable?) {
        activity.amzLinkText = e?.toString().orEmpty()
        onChanged()
    }
}
