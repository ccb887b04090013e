// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.android.appremote.api

/** What a connect asks for: the app's client id and redirect address. */
class ConnectionParams private constructor(
    val clientId: String,
    val redirectUri: String?,
    /** Whether Spotify may show its sign-in screen; the stand-in never needs it. */
    val showAuthView: Boolean,
) {
    class Builder(private val clientId: String) {
        private var redirectUri: String? = null
        private var showAuthView = false

        fun setRedirectUri(uri: String): Builder { redirectUri = uri; return this }
        fun showAuthView(show: Boolean): Builder { showAuthView = show; return this }
        fun build(): ConnectionParams = ConnectionParams(clientId, redirectUri, showAuthView)
    }
}
