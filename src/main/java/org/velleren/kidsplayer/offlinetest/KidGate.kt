package org.velleren.kidsplayer.offlinetest

import android.widget.LinearLayout

// The grown-ups' gate and the website link.

fun KidActivity.gate(then: () -> Unit) = then()
fun KidActivity.startLink() {}
fun KidActivity.parentLink(col: LinearLayout) {}
