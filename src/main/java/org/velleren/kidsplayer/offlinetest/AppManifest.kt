package org.velleren.kidsplayer.offlinetest

/** Manifest describing an app package and its parts. */
data class AppManifest(
    val type: String? = null,
    val format: Int = 0,
    val packageName: String? = null,
    val versionCode: Long = 0,
    val versionName: String? = null,
    val minSdk: Int = 0,
    val bytes: Long = 0,
    val sha256: String? = null,
    val certSha256: String? = null,
    val notes: String? = null,
    val parts: List<AppPart>? = null,
)
