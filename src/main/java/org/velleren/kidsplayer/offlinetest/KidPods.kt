package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// Podcasts and audiobooks

fun KidActivity. the kid's tabs and the grown-ups' pages.:podSection(col: LinearLayout, books: Boolean) {}
fun KidActivity.parentPods(col: LinearLayout) {}
