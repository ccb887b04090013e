/*
 * Describes one pack file by path, byte count defaulting to 0, and SHA-256 string.
 */
package org.velleren.kidsplayer.offlinetest

data class PackFile(val path: String, val bytes: Long = 0, val sha256: String)
