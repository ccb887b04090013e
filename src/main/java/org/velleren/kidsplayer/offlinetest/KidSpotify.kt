package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// Spotify in the grown-ups' area

fun KidActivity. library, search, names and covers, shared links.:parentSpotify(col: LinearLayout) {}
