package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// Amazon Music

fun KidActivity. the grown-ups' lists and the kid's play.:parentAmazon(col: LinearLayout) {}
