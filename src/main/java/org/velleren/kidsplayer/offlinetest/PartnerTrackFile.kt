/*
 * Track record using path instead of file; nullable seconds must be passed explicitly.
 */
package org.velleren.kidsplayer.offlinetest

data class PartnerTrackFile(
    val id: String,
    val title: String,
    val path: String,
    val seconds: Int?
)
