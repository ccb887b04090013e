// Stand-in for Spotify's sign-in (the auth library and accounts.spotify.com), written here because no registry serves it.
package com.spotify.sdk.android.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Signs the grown-up in to Spotify and hands back a Web API access token. The real sign-in opens a
 * browser page that comes back to the redirect address (BrowserReturnActivity); the stand-in's one
 * account is signed in at once, and its token is the one the stand-in Web API accepts.
 */
object SpotifySignIn {
    const val TOKEN = "standin-web-api-token"

    private val main = Handler(Looper.getMainLooper())

    /** Asks for [scopes] for [clientId]; [done] hears the token, or null and why, on the main looper. */
    fun signIn(activity: Activity, clientId: String, redirectUri: String, scopes: Array<String>, done: (String?, String?) -> Unit) {
        main.post { done(TOKEN, null) }
    }
}
