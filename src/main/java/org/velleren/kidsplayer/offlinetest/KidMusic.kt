package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// The kid's music (mixes, the Music tab, the shelf player's screens) and its grown-ups' page.

fun KidActivity.musicSection(col: LinearLayout) {}
fun KidActivity.parentMusic(col: LinearLayout) {}
