package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * Share target: a shared Spotify link (playlist, album, show, episode, track or audiobook) or an
 * Amazon link is stashed for the app, which is then opened; anything else gets a short notice.
 */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        val subject = intent?.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()

        // A web hit runs to the next whitespace, so query strings and trailing text go to parse;
        // the URI form needs a 22-char id.
        val match = Regex("https?://open\\.spotify\\.com/\\S+|spotify:[a-z]+:[A-Za-z0-9]{22}").find(text)
        val parsed = match?.value?.let { SpotifyLinks.parse(it) }
        val link = parsed as? LinkResult.Ok
        // Artist links parse as Ok but are left out here, so they fall through to the Amazon check
        // and then the notice.
        if (link != null && link.item.type in setOf("playlist", "album", "show", "episode", "track", "audiobook")) {
            // link is only non-null when match was found. Name example: no subject, text "Great
            // mix: Kids Songs <link>" gives "Kids Songs", capped at 60 chars; "|" becomes "/"
            // because it splits name from uri.
            val name = subject.ifBlank { text.substringBefore(match!!.value).trim() }
                .removeSuffix(":").trim().substringAfterLast(": ").trim().take(60)
            // Stash "name | uri" for the app to pick up when it opens.
            getSharedPreferences("kid", MODE_PRIVATE).edit()
                .putString("pendingShare", "${name.replace("|", "/")} | ${link.item.uri}")
                .apply()
            LaunchActivity.open(this, Bundle().apply { putBoolean("shared", true) })
            // Return so a Spotify link is never also stashed as an Amazon one.
            finish(); return
        }
        // An Amazon link: stash it and open the app the same way.
        val amz = AmazonLinks.parse(text)
        if (amz != null) {
            getSharedPreferences("kid", MODE_PRIVATE).edit()
                .putString("pendingAmz", amz.link).apply()
            LaunchActivity.open(this, Bundle().apply { putBoolean("shared", true) })
            finish(); return
        }
        // Reached for blank text, short links, artist links and anything else unparsed.
        Toast.makeText(this, "Mixette can add playlists, albums, songs, podcasts and audiobooks.",
            Toast.LENGTH_LONG).styled().show()
        finish()
    }
}
