package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// App updates and the story library.

fun KidActivity.startUpdates() {}
fun KidActivity.parentUpdates(col: LinearLayout) {}
