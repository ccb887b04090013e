package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// Songs from the SD card and from a phone.

fun KidActivity.parentCard(col: LinearLayout) {}
