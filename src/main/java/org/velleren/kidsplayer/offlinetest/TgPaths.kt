/*
 * Builds relative endpoint paths for the service, as fixed constants and as functions that splice
 * ids into the path.
 */
package org.velleren.kidsplayer.offlinetest

/**
 * Tuned Global endpoint paths.
 */
object TgPaths {
    const val TOKEN = "/oauth2/token"
    const val DEVICE = "/api/v3/users/me/device"
    const val SEARCH_SONGS = "/api/v2.4/search/songs"
    fun playlistTracks(id: String) = "/api/v2.4/playlists/$id/tracks"

    /** The audio stream of one track. */
    fun stream(deviceId: String, trackId: String) = "/api/v3/plays/$deviceId/$trackId/stream"

    /**
     * Takes the same device and track ids as stream, but under the v2 plays prefix.
     */
    fun streamToken(deviceId: String, trackId: String) = "/api/v2/plays/$deviceId/$trackId/token"

    fun logPlay(deviceId: String) = "/api/v3/plays/$deviceId"
    /**
     * This batch route sits one segment below logPlay's path for the same device.
     */
    fun logOffline(deviceId: String) = "/api/v3/plays/$deviceId/offline"
}
