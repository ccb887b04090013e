package org.velleren.kidsplayer.offlinetest

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Client for the Tuned Global services, behind a small set of calls.
 *
 *  - Sign-in with an account (OAuth password grant), then a Pix Player device
 *    registration that hands out a DeviceId.
 *  - Keeping the sign-in alive: the access token is refreshed shortly before it lapses
 *    and a rotated refresh token is kept.
 *  - Recovery: a call as the user that comes back 401 refreshes the token and tries once more.
 *  - Playable stream URLs: tried with no body first, then with a stream token as the body.
 *  - Playlist tracks and song search, sent without the user's token.
 *  - Listening logs (per play and the offline batch).
 *
 *  Returns [TgResult]/Batch values.
 */
class TunedGlobal(
    val cfg: TgConfig,
    private val store: TgStore,
    private val http: TgHttp = TgHttp(),
    private val now: () -> Long = System::currentTimeMillis
) {

    /** How the offline-logging endpoint treated a batch. */
    enum class Batch {
        SENT, //     accepted
        REFUSED, //  rejected with a 4xx other than 401 or 429; do not resend
        DECLINED, // accepted by HTTP but answered with Status false
        NOT_YET //   no device, offline, or another failure; resend later
    }

    /** Bumped on sign-out so a slow in-flight call cannot revive freshly cleared keys. */
    @Volatile
    private var epoch = 0

    /**
     * Signed in means a refresh token is stored, even when the access token has lapsed.
     */
    val signedIn: Boolean get() = store.get(K_REFRESH) != null
    val account: String? get() = store.get(K_ACCOUNT)
    val deviceId: String? get() = store.get(K_DEVICE)

    private fun storeHeader() = mapOf("StoreId" to cfg.storeId)

    // ---- identity -------------------------------------------------------------------

    /** Stable per-install id sent as the device UniqueId (generated once). */
    fun installId(): String {
        val existing = store.get(K_INSTALL)
        // K_INSTALL is not cleared by signOut, so the id survives sign-outs.
        if (existing != null) return existing
        val generated = UUID.randomUUID().toString()
        store.put(K_INSTALL, generated)
        return generated
    }

    // ---- sign-in --------------------------------------------------------------------

    /** Sign in with the account (password grant) and register this app's device. */
    fun signIn(email: String, password: String, manufacturer: String): TgResult<String> {
        if (!cfg.ready) return TgResult.Fail(TgProblem.NO_KEYS)
        val user = email.trim()
        // The email is trimmed but the password is sent exactly as typed.
        val body = "grant_type=password&username=" + enc(user) + "&password=" + enc(password)
        val e = epoch
        val r = http.send(
            "POST", cfg.authBase + TgPaths.TOKEN, storeHeader(), body, FORM
        )
        // A sign-out during the token request bumps epoch; returning here keeps the reply's tokens
        // from being stored after the keys were cleared.
        if (e != epoch) return TgResult.Fail(TgProblem.SIGNED_OUT)
        if (r.code == -1) return TgResult.Fail(TgProblem.OFFLINE)
        if (r.code == 400 || r.code == 401 || r.code == 403) {
            return TgResult.Fail(TgProblem.BAD_LOGIN, r.code)
        }
        // A 2xx reply without an access_token also counts as a server fault.
        if (r.code !in 200..299 || !keepTokens(r.body)) {
            return TgResult.Fail(TgProblem.SERVER, r.code)
        }
        store.put(K_ACCOUNT, user)
        // Cleared before registering so the DeviceId belongs to the account just signed in.
        store.put(K_DEVICE, null) // a new account needs its own device registration
        return when (val reg = registerDevice(manufacturer)) {
            is TgResult.Ok -> TgResult.Ok(user)
            else -> reg
        }
    }

    fun signOut() {
        // Bumped before the keys are cleared, so calls already in flight see a changed epoch.
        epoch++
        for (key in listOf(K_ACCESS, K_ACCESS_UNTIL, K_REFRESH, K_ACCOUNT, K_DEVICE)) {
            store.put(key, null)
        }
    }

    /** Store tokens from a token response. Returns false if no access token came back. */
    private fun keepTokens(body: String): Boolean {
        val j = obj(body) ?: return false
        val token = str(j, "access_token") ?: return false
        // A missing or non-integer expires_in counts as one hour.
        val secs = num(j["expires_in"]) ?: 3600
        store.put(K_ACCESS, token)
        // Example: now() = 1,000,000 and expires_in = 3600 store 1,000,000 + 3,600,000 =
        // 4,600,000.
        store.put(K_ACCESS_UNTIL, (now() + secs * 1000L).toString())
        // Without a new refresh_token in the reply, the previous one stays in the store.
        str(j, "refresh_token")?.let { store.put(K_REFRESH, it) } // refresh may rotate
        return true
    }

    // ---- access token + calls as the user --------------------------------------------

    /** A valid access token, refreshing one minute before it would lapse. */
    @Synchronized
    fun accessToken(): TgResult<String> {
        if (!cfg.ready) return TgResult.Fail(TgProblem.NO_KEYS)
        val token = store.get(K_ACCESS)
        val until = store.get(K_ACCESS_UNTIL)?.toLongOrNull() ?: 0L
        // Tokens are refreshed 60 s early: with until = 4,600,000 the token is reused only while
        // now() < 4,540,000. A missing or unparseable expiry reads as 0, so it always refreshes.
        if (token != null && now() < until - 60_000) return TgResult.Ok(token)
        return refresh()
    }

    /** Use the refresh token; on rejection, sign out. */
    @Synchronized
    private fun refresh(): TgResult<String> {
        val rt = store.get(K_REFRESH) ?: return TgResult.Fail(TgProblem.SIGNED_OUT)
        val e = epoch
        val r = http.send(
            "POST", cfg.authBase + TgPaths.TOKEN, storeHeader(),
            "grant_type=refresh_token&refresh_token=" + enc(rt), FORM
        )
        if (e != epoch) return TgResult.Fail(TgProblem.SIGNED_OUT)
        if (r.code == -1) return TgResult.Fail(TgProblem.OFFLINE)
        // Only 400 and 401 end the session. Other 4xx below fail without clearing the stored keys.
        if (r.code == 400 || r.code == 401) {
            signOut() // refresh rejected -> the session is over
            return TgResult.Fail(TgProblem.SIGNED_OUT, r.code)
        }
        if (r.code in 400..499) return TgResult.Fail(TgProblem.SERVER, r.code)
        if (r.code !in 200..299 || !keepTokens(r.body)) {
            return TgResult.Fail(TgProblem.SERVER, r.code)
        }
        return TgResult.Ok(store.get(K_ACCESS)!!)
    }

    /** Bearer-authenticated call that refreshes the token once if it is rejected. */
    private fun asUser(
        method: String, url: String, body: String?, contentType: String?,
        extra: Map<String, String> = emptyMap()
    ): TgResult<TgHttp.Reply> {
        var token = when (val t = accessToken()) {
            is TgResult.Ok -> t.value
            is TgResult.Fail -> return t
        }
        var attempt = 0
        while (true) {
            val headers = storeHeader() + extra + mapOf("Authorization" to "Bearer $token")
            val r = http.send(method, url, headers, body, contentType)
            if (r.code == -1) return TgResult.Fail(TgProblem.OFFLINE)
            // At most two sends. A second 401 is handed back as an Ok reply, so callers see its
            // code.
            if (r.code != 401 || attempt == 1) return TgResult.Ok(r)
            // Marks the rejected token as lapsed, so later accessToken() calls refresh instead of
            // reusing it even if this refresh fails.
            store.put(K_ACCESS_UNTIL, "0")
            when (val again = refresh()) {
                is TgResult.Ok -> token = again.value
                is TgResult.Fail -> return again
            }
            attempt++
        }
    }

    // ---- device -----------------------------------------------------------------------

    /** Register this app as a named device on the account; returns the DeviceId. */
    fun registerDevice(manufacturer: String): TgResult<String> {
        val body = JsonObject().apply {
            addProperty("DeviceType", "Pix Player")
            addProperty("DisplayName", "Pix Player")
            addProperty("UniqueId", installId())
            addProperty("DeviceOS", "Android")
            // A blank manufacturer becomes "Unknown", and the value is cut to 40 characters.
            addProperty("DeviceManufacturer", manufacturer.ifBlank { "Unknown" }.take(40))
        }.toString()
        return when (val r = asUser("POST", cfg.servicesBase + TgPaths.DEVICE, body, JSON)) {
            is TgResult.Ok -> {
                if (r.value.code !in 200..299) return TgResult.Fail(TgProblem.SERVER, r.value.code)
                val j = obj(r.value.body)
                // DeviceId is read from a nested "Device" object when present, else from the top
                // level.
                val device = j?.get("Device")?.let { if (it.isJsonObject) it.asJsonObject else null } ?: j
                val id = device?.let { str(it, "DeviceId") }
                if (id != null) {
                    store.put(K_DEVICE, id)
                    TgResult.Ok(id)
                } else {
                    TgResult.Fail(TgProblem.SERVER, r.value.code)
                }
            }
            is TgResult.Fail -> r
        }
    }

    // ---- public reads (no user token) ------------------------------------------------

    /** A playlist's tracks, in the order held, fetched 50 at a time up to [max]. */
    fun playlistTracks(playlistId: String, max: Int = 500): TgResult<List<TgTrack>> {
        if (!cfg.ready) return TgResult.Fail(TgProblem.NO_KEYS)
        val out = ArrayList<TgTrack>()
        // Offsets start at 1. With Total = 120 the pages start at 1, 51 and 101, and offset 121
        // ends the loop.
        var offset = 1
        // out counts only kept tracks; dropped ones still advance offset, so more pages may be
        // read than max / 50.
        while (out.size < max) {
            val url = cfg.metadataBase + TgPaths.playlistTracks(enc(playlistId)) +
                "?offset=$offset&count=50"
            val r = http.send("GET", url, storeHeader() + ("Country" to cfg.country))
            if (r.code == -1) return TgResult.Fail(TgProblem.OFFLINE)
            if (r.code == 404) return TgResult.Fail(TgProblem.NOT_FOUND, 404)
            if (r.code !in 200..299) return TgResult.Fail(TgProblem.SERVER, r.code)
            val j = obj(r.body) ?: return TgResult.Fail(TgProblem.SERVER, r.code)
            val results = j["Results"]?.let { if (it.isJsonArray) it.asJsonArray else null }
                ?: JsonArray()
            for (el in results) {
                val t = el.objOrNull()?.let { trackFromPlaylist(it) }
                if (t != null) out.add(t)
            }
            // A missing Total reads as 0, so the loop stops after the first page.
            val total = num(j["Total"]) ?: 0
            offset += results.size()
            if (results.size() == 0 || offset > total) break
        }
        // The last page can overshoot: 490 kept plus 50 more gives 540, trimmed to 500.
        return TgResult.Ok(out.take(max))
    }

    /** Keyword search over songs; explicit songs are left out. */
    fun searchSongs(words: String, count: Int = 20): TgResult<List<TgTrack>> {
        if (!cfg.ready) return TgResult.Fail(TgProblem.NO_KEYS)
        val url = cfg.metadataBase + TgPaths.SEARCH_SONGS + "?q=" + enc(words) +
            "&offset=1&count=$count"
        val r = http.send("GET", url, storeHeader() + ("Country" to cfg.country))
        if (r.code == -1) return TgResult.Fail(TgProblem.OFFLINE)
        if (r.code !in 200..299) return TgResult.Fail(TgProblem.SERVER, r.code)
        val root = parse(r.body) ?: return TgResult.Fail(TgProblem.SERVER, r.code)
        // The reply may be one search document or an array of them; a single one is wrapped so one
        // loop handles both.
        val docs = if (root.isJsonArray) root.asJsonArray else JsonArray().apply { add(root) }
        val out = ArrayList<TgTrack>()
        for (doc in docs) {
            val hits = doc.objAt("results")?.objAt("hits")?.get("hits") ?: continue
            if (!hits.isJsonArray) continue
            for (hit in hits.asJsonArray) {
                val s = hit.objAt("_source") ?: continue
                val id = str(s, "id") ?: continue
                // meta may be an object or an array; only the first array entry is used.
                val meta = s["meta"]?.let { if (it.isJsonArray) it.asJsonArray.firstOrNull() else it }
                    ?.objOrNull()
                // Only an explicit true excludes a song; missing or unreadable flags keep it.
                if (bool(meta?.get("isexplicit")) == true) continue
                val artists = s["artists"]?.let {
                    if (it.isJsonArray) it.asJsonArray.mapNotNull { a -> a.objOrNull()?.let { o -> str(o, "name") } }
                        .joinToString(", ")
                    else ""
                } ?: ""
                out.add(
                    TgTrack(
                        id, str(s, "name") ?: "", artists,
                        num(meta?.get("duration")) ?: 0
                    )
                )
            }
        }
        return TgResult.Ok(out)
    }

    // ---- stream URL ---------------------------------------------------------------------

    /**
     * A playable URL for a track. Tries with no body first; if the body is rejected, fetches
     * a stream token and sends it as a JSON string body. Re-registers the device once if it
     * is rejected. At most four tries.
     */
    fun streamUrl(trackId: String, manufacturer: String): TgResult<String> {
        var device = deviceId ?: when (val r = registerDevice(manufacturer)) {
            is TgResult.Ok -> r.value
            is TgResult.Fail -> return r
        }
        var body: String? = null
        var replaced = false
        var attempt = 0
        // Each retry branch below can run only once (replaced, body == null), and the counter caps
        // requests at four.
        while (attempt < 4) {
            val r = when (val res = asUser(
                "POST", cfg.servicesBase + TgPaths.stream(device, trackId), body,
                if (body != null) JSON else null
            )) {
                is TgResult.Ok -> res.value
                is TgResult.Fail -> return res
            }
            if (r.code in 200..299) {
                val url = readUrl(r.body)
                return if (url != null) TgResult.Ok(url) else TgResult.Fail(TgProblem.SERVER, r.code)
            }
            // 409 is returned at once, with no retry.
            if (r.code == 409) return TgResult.Fail(TgProblem.ELSEWHERE, 409)
            // A first 403/404 re-registers the device. A 400/415/422 with no body yet fetches a
            // stream token. Anything else, or a repeat, ends the call.
            if ((r.code == 403 || r.code == 404) && !replaced) {
                when (val re = registerDevice(manufacturer)) {
                    is TgResult.Ok -> { device = re.value; replaced = true }
                    is TgResult.Fail -> return re
                }
            } else if ((r.code == 400 || r.code == 415 || r.code == 422) && body == null) {
                val m = when (val res = asUser(
                    "POST", cfg.servicesBase + TgPaths.streamToken(device, trackId), null, null
                )) {
                    is TgResult.Ok -> res.value
                    is TgResult.Fail -> return res
                }
                // A stream-token reply without Token fails with that reply's code.
                val token = obj(m.body)?.let { j -> str(j, "Token") }
                    ?: return TgResult.Fail(TgProblem.SERVER, m.code)
                // JsonPrimitive quotes and escapes the token, so abc is sent as "abc".
                body = JsonPrimitive(token).toString()
            } else {
                // A 404 after the device was already replaced is NOT_FOUND; other codes are
                // SERVER.
                if (r.code == 404) return TgResult.Fail(TgProblem.NOT_FOUND, 404)
                return TgResult.Fail(TgProblem.SERVER, r.code)
            }
            attempt++
        }
        return TgResult.Fail(TgProblem.SERVER)
    }

    /** Pull a playable URL out of the mint response, whatever its shape. */
    private fun readUrl(body: String): String? {
        // A body that is not JSON is accepted only when it is a bare URL text.
        val root = parse(body) ?: run {
            val t = body.trim()
            return if (t.startsWith("http")) t else null
        }
        val url = when {
            root.isJsonPrimitive -> root.asString
            root.isJsonObject -> with(root.asJsonObject) {
                str(this, "Url") ?: str(this, "url") ?: str(this, "StreamUrl") ?: str(this, "Value")
            }
            else -> null
        }
        // Only values starting with "http" count as playable.
        return url?.takeIf { it.startsWith("http") }
    }

    // ---- listening logs -----------------------------------------------------------------

    fun logPlay(e: TgPlayEvent): Boolean {
        val device = deviceId ?: return false // nothing to attribute to; just drop it
        val r = asUser("POST", cfg.servicesBase + TgPaths.logPlay(device),
            logBody(e).toString(), JSON, mapOf("Country" to cfg.country))
        // A failed call yields null, and null is not in the range, so this returns false.
        return r.orNull()?.code in 200..299
    }

    /** Flush a batch of cached plays. Every event carries its own `When` and its own Guid. */
    fun logOfflinePlays(events: List<TgPlayEvent>): Batch {
        // An empty batch counts as sent without a request.
        if (events.isEmpty()) return Batch.SENT
        val device = deviceId ?: return Batch.NOT_YET // cannot identify the device right now
        val arr = JsonArray().apply {
            for (e in events) add(JsonObject().apply {
                addProperty("When", whenText(e.atMs))
                add("Log", logBody(e))
            })
        }
        val r = asUser("POST", cfg.servicesBase + TgPaths.logOffline(device), arr.toString(), JSON)
        // Offline, signed-out and missing-key failures leave the batch for later.
        val reply = r.orNull() ?: return Batch.NOT_YET
        return when {
            reply.code in 200..299 -> {
                val status = obj(reply.body)?.get("Status")
                // Only a Status that reads as false declines the batch; a missing Status or
                // non-JSON body counts as sent.
                if (status != null && bool(status) == false) Batch.DECLINED else Batch.SENT
            }
            // A 401 here has already survived one refresh and retry in asUser; 401 and 429 are
            // still retried later.
            reply.code in 400..499 && reply.code != 401 && reply.code != 429 -> Batch.REFUSED
            else -> Batch.NOT_YET // 401, 429, 5xx and the rest: retry
        }
    }

    fun logBody(e: TgPlayEvent) = JsonObject().apply {
        // Ids that parse as Long go out as JSON numbers, others as text: "12345" becomes 12345,
        // "a1" stays "a1", "007" becomes 7.
        addNumberOrText("TrackId", e.trackId)
        addProperty("LogPlayType", e.type)
        addProperty("Seconds", e.seconds)
        // Source follows sourceId alone: present means Playlist, absent means Queue.
        addProperty("Source", if (e.sourceId != null) "Playlist" else "Queue")
        e.sourceId?.let { addNumberOrText("SourceId", it) }
        addProperty("FileSource", "Stream")
        addProperty("Guid", e.guid)
        addProperty("Country", cfg.country)
    }

    companion object {
        // Content types for form and JSON request bodies.
        const val FORM = "application/x-www-form-urlencoded"
        const val JSON = "application/json"

        private const val K_ACCESS = "access"
        private const val K_ACCESS_UNTIL = "accessUntil"
        private const val K_ACCOUNT = "account"
        private const val K_DEVICE = "deviceId"
        private const val K_INSTALL = "installId"
        private const val K_REFRESH = "refresh"

        // ---- extraction helpers ---------------------------------------------------------

        private fun JsonElement.objOrNull(): JsonObject? =
            if (isJsonObject) asJsonObject else null

        private fun JsonElement.objAt(key: String): JsonObject? {
            return objOrNull()?.get(key)?.objOrNull()
        }

        /**
         * Form encoding, so a space becomes '+'.
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        private fun parse(s: String): JsonElement? {
            // Unparseable text and a JSON null both give null.
            return runCatching { JsonParser.parseString(s) }.getOrNull()
                ?.takeIf { !it.isJsonNull }
        }

        private fun obj(s: String): JsonObject? {
            val e = parse(s)
            return if (e != null && e.isJsonObject) e.asJsonObject else null
        }

        private fun str(j: JsonObject, key: String): String? =
            j.get(key)?.takeIf { it.isJsonPrimitive }?.asString

        /**
         * Numeric strings convert too ("12" gives 12); other text or non-primitives give null.
         */
        private fun num(e: JsonElement?): Int? =
            if (e == null || !e.isJsonPrimitive) null else runCatching { e.asInt }.getOrNull()

        private fun bool(e: JsonElement?): Boolean? {
            if (e == null || !e.isJsonPrimitive) return null
            if (e.asJsonPrimitive.isBoolean) return e.asBoolean
            // String flags match case-insensitively, so "TRUE" is true; other text gives null.
            return when (e.asString.lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }

        private fun JsonObject.addNumberOrText(key: String, v: String) {
            val n = v.toLongOrNull()
            if (n != null) addProperty(key, n) else addProperty(key, v)
        }

        /** A UTC timestamp as `yyyy-MM-dd HH:mm:ss'Z'`, used as the `When` of offline log entries. */
        fun whenText(ms: Long): String {
            // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date(ms))
        }

        /**
         * Convert a playlist track entry into a track.
         * Tracks that are explicit or not streamable are dropped.
         */
        internal fun trackFromPlaylist(t: JsonObject): TgTrack? {
            val id = str(t, "TrackId") ?: return null
            if (bool(t["IsExplicit"]) == true) return null
            // Only an explicit false drops a track; a missing AllowStream keeps it.
            if (bool(t["AllowStream"]) == false) return null
            val artists = t["Artists"]?.let {
                if (it.isJsonArray) it.asJsonArray.mapNotNull { a -> a.objOrNull()?.let { o -> str(o, "Name") } }
                    .joinToString(", ")
                else ""
            } ?: ""
            return TgTrack(id, str(t, "Name") ?: "", artists, num(t["Duration"]) ?: 0)
        }
    }
}
