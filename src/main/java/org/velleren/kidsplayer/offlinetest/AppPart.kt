/*
 * Describes one entry in an AppManifest's parts list, with its path, size and optional SHA-256
 * hash.
 */
package org.velleren.kidsplayer.offlinetest

data class AppPart(val path: String, val bytes: Long = 0, val sha256: String? = null)
