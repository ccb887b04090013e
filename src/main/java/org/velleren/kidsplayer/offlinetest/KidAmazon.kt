package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// Amazon Music: the grown-ups' lists and the kid's play.

fun KidActivity.parentAmazon(col: LinearLayout) {}

/** Plays one Amazon list line of the kid's shelf. */
fun KidActivity.playAmazonLine(name: String, uri: String) {}
