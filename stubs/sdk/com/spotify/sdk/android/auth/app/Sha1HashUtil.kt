// Stand-in for the Spotify auth library, written here because no registry serves it.
package com.spotify.sdk.android.auth.app

/** Hashes a string to lowercase hex SHA-1, or null when the platform has no SHA-1. */
interface Sha1HashUtil {
    fun sha1Hash(toHash: String): String?
}
