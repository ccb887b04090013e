package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout
import android.widget.TextView

/** Function that passes a track URI and the captured views and lists to [KidActivity]. */
class TrackUriHandler(
    private val activity: KidActivity,
    private val layout: LinearLayout,
    private val items: List<KidActivity.Track>,
    private val tracks: List<KidActivity.Track>,
    private val textView: TextView
): (String) -> Unit {
    /**
     * uri is passed last; items and tracks are both track lists, so exchanging them still
     * compiles, keep the order matching onTrackUri.
     */
    override fun invoke(uri: String) {
        KidActivity.onTrackUri(
            activity,
            layout,
            items,
            tracks,
            textView,
            uri
        )
    }
}
