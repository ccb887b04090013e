package org.velleren.kidsplayer.offlinetest

/**
 * report() looks up results and notes by number, so each number must be unique.
 */
data class TestStep(
    val number: Int,
    val instruction: String,
    // What "passed" looks like, read against what you actually saw.
    val passMeans: String
)
