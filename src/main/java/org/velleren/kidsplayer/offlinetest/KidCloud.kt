package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// Music Cloud

fun KidActivity. sign-in, items and play.:parentCloud(col: LinearLayout) {}
