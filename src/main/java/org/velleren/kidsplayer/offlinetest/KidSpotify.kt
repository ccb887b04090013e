package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// Spotify in the grown-ups' area: library, search, names and covers, shared links.

fun KidActivity.parentSpotify(col: LinearLayout) {}
