/*
 * Links the player to a website: it registers an identity, posts JSON to the site and keeps sync
 * state in the private preferences file "kid". identity() registers through p/hello once and
 * caches an id and secret, and every authenticated call passes "id:secret" to post(), which throws
 * WebError on any non-2xx answer. sync() builds a body from stored counters and, with consent,
 * from a Report through reportInto(). It then reads the answer through parseOps() and parseFam()
 * and writes connection, consent, name and failure lists back. Most keys go through k(), so
 * staging and production keep separate state, and several callers forget() the identity on a 401
 * so that the next call registers again.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale

/**
 * Talks to the website: p/hello registers the player once, p/sync runs on
 * every sync, and a few single-purpose calls sit beside them.
 */
object WebLink {

    /**
     * Production base URL, chosen by base() unless the staging flag is set; paths such as "p/sync"
     * are appended directly, so the trailing slash is needed.
     */
    const val BASE = "https://web.player.example/"
    // Used instead of BASE while webStaging is set.
    const val STAGING = "https://web-staging.player.example/"
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    const val SYNC_MS = 5L * 60L * 1000L
    // After hiding the card, show it once more after this long.
    const val CARD_BACK_MS = 7L * 24L * 60L * 60L * 1000L

    /**
     * Writes a Report into the sync body o under fixed keys. Nullable fields are added only when
     * present, so the site sees a missing key instead of a JSON null. sync() calls this only for a
     * consented player with a report.
     */
    fun reportInto(o: JsonObject, r: Report) {
        o.add("items", JsonArray().apply {
            // One JSON object per item, in the order of r.items.
            for (item in r.items) add(JsonObject().apply {
                addProperty("k", item.k)
                addProperty("id", item.id)
                addProperty("ref", item.ref)
                addProperty("title", item.title)
                item.lang?.let { addProperty("lang", it) }
                item.n?.let { addProperty("n", it) }
                item.fresh?.let { addProperty("fresh", it) }
                addProperty("st", item.st)
                item.pct?.let { addProperty("pct", it) }
                item.bytes?.let { addProperty("bytes", it) }
                // Only web links are passed on as artwork, capped in length.
                item.img?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    ?.let { addProperty("img", it.take(1000)) }
            })
        })
        // Storage figures are passed through as the caller measured them.
        o.add("storage", JsonObject().apply {
            addProperty("total", r.total)
            addProperty("free", r.free)
        })
        o.addProperty("audioMin", r.audioMin)
        o.add("family", JsonObject().apply {
            addProperty("songs", r.songs)
            addProperty("lists", r.lists)
            addProperty("bytes", r.familyBytes)
        })
        o.add("heard", JsonObject().apply {
            addProperty("count", r.heardCount)
            addProperty("bytes", r.heardBytes)
        })
        // The update object is written only when the report carries one.
        r.update?.let { update ->
            o.add("update", JsonObject().apply {
                addProperty("name", update.name)
                addProperty("mb", update.mb)
                addProperty("st", update.st)
            })
        }
        // Hidden entries are copied as a flat array of strings.
        o.add("hidden", JsonArray().apply { for (s in r.hidden) add(s) })
        o.addProperty("opDone", r.opDone)
        // sync() later removes exactly these Fail values from the stored list by data-class
        // equality, so this array must be built from that same list.
        o.add("opFails", JsonArray().apply {
            for (fail in r.fails) add(JsonObject().apply {
                addProperty("seq", fail.seq)
                addProperty("msg", fail.msg)
            })
        })
        // Family fields ride only when this round reported what it fetched.
        r.famGot?.let { famGot ->
            o.add("famGot", JsonArray().apply { for (s in famGot) add(s) })
            // famKinds is sent as true whenever famGot is present.
            o.addProperty("famKinds", true)
            // These are the failures that sync() prunes from webFamFails after the answer, under
            // the same famGot != null condition.
            o.add("famFails", JsonArray().apply {
                for (fail in r.famFails) add(JsonObject().apply {
                    addProperty("id", fail.id)
                    addProperty("msg", fail.msg)
                })
            })
            // famNow is a Pair, destructured here into id and pct.
            r.famNow?.let { (id, pct) ->
                o.add("famNow", JsonObject().apply {
                    addProperty("id", id)
                    addProperty("pct", pct)
                })
            }
            o.add("famListsGot", JsonArray().apply { for (s in r.famListsGot) add(s) })
        }
    }

    /** The family plan of a sync answer, or null when it carries none. Bad entries are skipped. */
    fun parseFam(r: JsonObject): FamPlan? {
        // A missing "fam" yields null and a non-object throws inside runCatching; both return
        // null. This means "no plan", which differs from a plan with empty lists.
        val fam = runCatching { r.getAsJsonObject("fam") }.getOrNull() ?: return null
        // Each entry is parsed in its own runCatching, so a malformed entry is dropped without
        // losing the others. A missing or non-array "get" gives an empty list.
        val get = runCatching { fam.getAsJsonArray("get") }.getOrNull()?.mapNotNull { element ->
            runCatching {
                val o = element.asJsonObject
                // kind falls back to "music" when it is missing, not a string or not in
                // FamilyShows.KINDS.
                val kind = runCatching { o.get("kind").asString }.getOrNull()
                    ?.takeIf { it in FamilyShows.KINDS } ?: "music"
                // grp is trimmed and cut to 60 characters; a missing value becomes "".
                val grp = runCatching { o.get("grp").asString }.getOrNull()?.trim()?.take(60) ?: ""
                // id, name, size, sha and ext are required. A missing member makes get() return
                // null, and the call on it throws, which drops the entry.
                val id = o.get("id").asString
                val name = o.get("name").asString
                val size = o.get("size").asLong
                val sha = o.get("sha").asString
                // Lowercased with Locale.ROOT, so "MP3" and "mp3" compare the same on every device
                // locale before the FamilyCopy.EXTS check.
                val ext = o.get("ext").asString.lowercase(Locale.ROOT)
                // A non-music kind without a group falls back to music.
                val fileKind = if (kind != "music" && grp.isEmpty()) "music" else kind
                // at is optional and defaults to 0.
                val at = runCatching { o.get("at").asLong }.getOrDefault(0L)
                // Kept only if the id passes validId, the extension is allowed, the size is 1 to
                // 419430400 bytes inclusive (400 × 1048576), and sha is exactly 64 hex digits in
                // either case. A zero-byte file is dropped.
                FamFile(id, name, size, sha, ext, fileKind, grp, at).takeIf {
                    FamilyCopy.validId(it.id) && it.ext in FamilyCopy.EXTS &&
                        it.size in 1L..419_430_400L &&
                        Regex("[0-9a-fA-F]{64}").matches(it.sha)
                }
            }.getOrNull()
        } ?: emptyList()
        // Drop ids that are not strings or fail validId are skipped one by one.
        val drop = runCatching { fam.getAsJsonArray("drop") }.getOrNull()?.mapNotNull { element ->
            runCatching { element.asString }.getOrNull()?.takeIf { FamilyCopy.validId(it) }
        } ?: emptyList()
        // A list is dropped whole when its "files" array is missing, its id fails validId, or its
        // trimmed name (cut to 40 characters) is blank. Invalid file ids inside a kept list are
        // removed.
        val lists = runCatching { fam.getAsJsonArray("lists") }.getOrNull()?.mapNotNull { element ->
            runCatching {
                val o = element.asJsonObject
                val id = o.get("id").asString
                val name = o.get("name").asString.trim().take(40)
                val files = o.getAsJsonArray("files").mapNotNull { file ->
                    runCatching { file.asString }.getOrNull()?.takeIf { FamilyCopy.validId(it) }
                }
                FamList(id, name, files).takeIf { FamilyCopy.validId(it.id) && it.name.isNotBlank() }
            }.getOrNull()
        } ?: emptyList()
        // get, drop and lists can all be empty while the plan itself is non-null.
        return FamPlan(get, drop, lists)
    }

    /**
     * Ids are stored as one ";"-joined string, and only pieces that pass validId are returned.
     */
    fun famListsDone(ctx: Context): List<String> =
        prefs(ctx).getString(k(ctx, "webFamLists"), "").orEmpty().split(";")
            .filter { FamilyCopy.validId(it) }

    /**
     * Moves id to the end, dropping an earlier copy, and keeps the newest 100. With 100 stored,
     * adding a new id pushes out the first one.
     */
    fun addFamListDone(ctx: Context, id: String) {
        prefs(ctx).edit().putString(
            k(ctx, "webFamLists"),
            (famListsDone(ctx).filter { it != id } + id).takeLast(100).joinToString(";"),
        ).apply()
    }

    /**
     * Each entry splits at its first colon only, so a message may contain colons. Entries with no
     * colon or an invalid id are skipped.
     */
    fun famFails(ctx: Context): List<FamFail> =
        prefs(ctx).getString(k(ctx, "webFamFails"), "").orEmpty().split(";").mapNotNull { s ->
            s.split(":", limit = 2).takeIf { it.size == 2 }?.let { (id, msg) ->
                FamFail(id, msg).takeIf { FamilyCopy.validId(it.id) }
            }
        }

    /**
     * Replaces any earlier failure for the same id, appends the new one and keeps the last 50.
     */
    fun addFamFail(ctx: Context, f: FamFail) {
        prefs(ctx).edit().putString(
            k(ctx, "webFamFails"),
            (famFails(ctx).filter { it.id != f.id } + f).takeLast(50)
                .joinToString(";") { "${it.id}:${it.msg}" },
        ).apply()
    }

    /**
     * Kept as a string set, so no order is recorded.
     */
    fun famGaveUp(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(k(ctx, "webFamGaveUp"), emptySet()) ?: emptySet()

    /**
     * A new set is built from the stored one plus id and capped at 200 entries.
     */
    fun addFamGaveUp(ctx: Context, id: String) {
        prefs(ctx).edit()
            .putStringSet(k(ctx, "webFamGaveUp"), (famGaveUp(ctx) + id).toList().takeLast(200).toSet())
            .apply()
    }

    fun familyUrl(ctx: Context, id: String): String = base(ctx) + "p/family/" + id

    /** The answer's ops that this player understands, by seq. */
    fun parseOps(r: JsonObject): List<Op> =
        r.getAsJsonArray("ops")?.mapNotNull { element ->
            runCatching {
                // Each op is parsed in its own runCatching; a missing or non-numeric seq drops
                // just that op.
                val o = element.asJsonObject
                // Returns null for a missing member or a JSON null, so absent fields become ""
                // (lang stays null).
                fun s(name: String): String? = o.get(name)?.takeUnless { it.isJsonNull }?.asString
                // Accepted shapes: add or remove with k of pod, book or pack and a non-blank ref;
                // any update; clean only with k pod. {"seq":3,"op":"clean","k":"book"} is dropped.
                // Survivors are sorted by seq ascending.
                Op(o.get("seq").asInt, s("op") ?: "", s("k") ?: "", s("ref") ?: "", s("title") ?: "", s("lang"))
                    .takeIf {
                        (it.op in setOf("add", "remove") && it.k in setOf("pod", "book", "pack") &&
                            it.ref.isNotBlank()) ||
                            it.op == "update" ||
                            (it.op == "clean" && it.k == "pod")
                    }
            }.getOrNull()
        }?.sortedBy { it.seq } ?: emptyList()

    /** Host, path without trailing slashes and query of a feed URL; the trimmed URL if it won't parse. */
    fun feedKey(url: String): String = runCatching {
        // Parsing fails on input such as unescaped spaces, and the trimmed URL is then returned as
        // is.
        val uri = URI(url.trim())
        val host = (uri.host ?: "").lowercase(Locale.ROOT)
        val path = (uri.rawPath ?: "").trimEnd('/')
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        host + path + query
    }.getOrDefault(url.trim())

    /**
     * 0 until a sync has succeeded; sync() stamps the time after each accepted answer.
     */
    fun lastSync(ctx: Context): Long = prefs(ctx).getLong(k(ctx, "webLastSync"), 0L)

    fun opDone(ctx: Context): Int = prefs(ctx).getInt(k(ctx, "webOpDone"), 0)

    /**
     * Only raises the stored value: with 7 stored, setOpDone(5) keeps 7.
     */
    fun setOpDone(ctx: Context, seq: Int) {
        prefs(ctx).edit().putInt(k(ctx, "webOpDone"), maxOf(seq, opDone(ctx))).apply()
    }

    /**
     * Stored as "seq:msg" pairs joined by ";"; pairs with a non-numeric seq are skipped.
     */
    fun fails(ctx: Context): List<Fail> =
        prefs(ctx).getString(k(ctx, "webOpFails"), "").orEmpty().split(";").mapNotNull { s ->
            s.split(":", limit = 2).takeIf { it.size == 2 }?.let { (seq, msg) ->
                seq.toIntOrNull()?.let { Fail(it, msg) }
            }
        }

    /**
     * Appends without removing duplicates and keeps the last 10.
     */
    fun addFail(ctx: Context, f: Fail) {
        prefs(ctx).edit().putString(
            k(ctx, "webOpFails"),
            (fails(ctx) + f).takeLast(10).joinToString(";") { "${it.seq}:${it.msg}" },
        ).apply()
    }

    /**
     * All state lives in one private file; environment prefixes are added by k(), not here.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kid", Context.MODE_PRIVATE)

    /**
     * The flag is read under a raw key, so one value serves both environments.
     */
    fun staging(ctx: Context): Boolean = prefs(ctx).getBoolean("webStaging", false)

    // Identity and sync state are kept apart per environment.
    fun k(ctx: Context, name: String) =
        if (staging(ctx)) "stg_$name" else name

    /**
     * Picks the host that every post() and familyUrl() path is appended to.
     */
    private fun base(ctx: Context) = if (staging(ctx)) STAGING else BASE

    fun claimUrl(staging: Boolean, code: String, setup: Boolean = false) =
        (if (staging) STAGING else "https://$ADDRESS/") + "c/${code.trim()}" + if (setup) "?s=1" else ""

    /**
     * Same link, with the environment taken from the stored flag.
     */
    fun claimUrl(ctx: Context, code: String, setup: Boolean = false) =
        claimUrl(staging(ctx), code, setup)

    /** "ABC456" → "ABC 456" for the pair card; anything else shown raw. */
    fun shownCode(code: String): String =
        if (code.length > 3) code.take(3) + " " + code.drop(3) else code

    /**
     * Host used only for production claim links.
     */
    const val ADDRESS = "my.player.example"

    /**
     * True once an id is stored for the current environment; the secret is not checked.
     */
    fun known(ctx: Context) = prefs(ctx).getString(k(ctx, "webId"), null) != null
    /**
     * The last value written by sync() or disconnect().
     */
    fun connected(ctx: Context) = prefs(ctx).getBoolean(k(ctx, "webConnected"), false)
    /**
     * A stored consent counts only while connected as well.
     */
    fun consented(ctx: Context) = connected(ctx) && prefs(ctx).getBoolean(k(ctx, "webConsent"), false)

    /**
     * Sends body as UTF-8 JSON to base(ctx) + path, with auth in a header when given. It returns
     * the answer as a JSON object and throws WebError on any non-2xx status. The connection is
     * disconnected in finally on every path.
     */
    private fun post(
        ctx: Context,
        path: String,
        body: JsonObject,
        auth: String?,
    ): JsonObject {
        val c = URL(base(ctx) + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            // 10 s to connect and 15 s to read.
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("User-Agent", "Player app")
            if (auth != null) c.setRequestProperty("X-Mixette-Player", auth)
            // The body is written before responseCode is read, and reading responseCode completes
            // the request.
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // The error stream can be null, and the text is then empty.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An error body is read, but only the status code reaches the caller.
            if (code !in 200..299) throw WebError(code)
            // A 2xx answer that is not a JSON object throws from Gson, not WebError.
            return JsonParser.parseString(text).asJsonObject
        } finally {
            c.disconnect()
        }
    }

    /**
     * Carries the HTTP status; callers act on 401 and 403, and saveCopy raises 409 itself.
     */
    class WebError(val code: Int) : IllegalStateException("website answered $code")

    /** Forget the identity and what was stored under it, so the next call registers fresh. */
    fun forget(ctx: Context) {
        /**
         * Clears identity, connection, op progress, failure lists and pin data for the current
         * environment only. webFamLists, webFamGaveUp, webLastSync, the limit counters and the
         * other environment's keys remain. Removing webOpDone resets opDone() to 0.
         */
        prefs(ctx).edit()
            .remove(k(ctx, "webId"))
            .remove(k(ctx, "webSecret"))
            .remove(k(ctx, "webConnected"))
            .remove(k(ctx, "webConsent"))
            .remove(k(ctx, "webAccount"))
            .remove(k(ctx, "webName"))
            .remove(k(ctx, "webOpDone"))
            .remove(k(ctx, "webOpFails"))
            .remove(k(ctx, "webFamFails"))
            .remove(k(ctx, "pinKey"))
            .remove(k(ctx, "pinCodeSent"))
            .apply()
    }

    /**
     * A blank stored key counts as no key.
     */
    fun pinKey(ctx: Context): String? =
        prefs(ctx).getString(k(ctx, "pinKey"), null)?.ifBlank { null }

    /** True when no key is stored yet or it was sent for another player code. */
    fun pinNeedsSend(ctx: Context, playerCode: String): Boolean =
        pinKey(ctx) == null ||
        prefs(ctx).getString(k(ctx, "pinCodeSent"), null) != playerCode

    /**
     * Sends the player code and stores the key the site answers with.
     * @throws WebError on any non-2xx answer; a 401 forgets the identity first.
     */
    fun sendPin(ctx: Context, version: String, playerCode: String): String {
        // Only the player code is sent; identity() may register through p/hello first.
        val body = JsonObject().apply { addProperty("code", playerCode) }
        val out = try {
            post(ctx, "p/pin", body, identity(ctx, version))
        } catch (e: WebError) {
            // A 401 clears the identity, so the next call registers afresh.
            if (e.code == 401) forget(ctx)
            throw e
        }
        // If "key" is missing, the call throws before anything is stored.
        val key = out.get("key").asString
        // Key and code are stored together, so pinNeedsSend() stays false until the code changes.
        prefs(ctx).edit()
            .putString(k(ctx, "pinKey"), key)
            .putString(k(ctx, "pinCodeSent"), playerCode)
            .apply()
        return key
    }

    /**
     * Register once, reuse the identity after that. Synchronized so that
     * concurrent first callers don't register twice.
     */
    @Synchronized
    fun identity(ctx: Context, version: String): String {
        // @Synchronized on the object serializes all identity() calls, and the p/hello request
        // runs while the lock is held.
        val p = prefs(ctx)
        val id = p.getString(k(ctx, "webId"), null)
        val secret = p.getString(k(ctx, "webSecret"), null)
        // Both parts are needed; an id without a secret leads to a new registration.
        if (id != null && secret != null) return "$id:$secret"
        // Registration is sent without an auth header.
        val out = post(ctx, "p/hello", JsonObject().apply { addProperty("version", version) }, null)
        val newId = out.get("id").asString
        val newSecret = out.get("secret").asString
        // Stored under k(), so staging gets its own identity. apply() updates the in-memory
        // preferences at once, so the next locked caller sees the new values.
        p.edit().putString(k(ctx, "webId"), newId)
            .putString(k(ctx, "webSecret"), newSecret)
            .apply()
        return "$newId:$newSecret"
    }

    /** Ask the site for a pair code for the parent to enter at the website. */
    fun pairCode(ctx: Context, version: String): String {
        // The request carries an empty JSON body.
        val body = JsonObject()
        return try {
            post(ctx, "p/pair-code", body, identity(ctx, version)).get("code").asString
        } catch (e: WebError) {
            // The stored identity is stale: register again once.
            if (e.code != 401) throw e
            // Retries once after clearing the identity; a second 401 reaches the caller.
            forget(ctx)
            post(ctx, "p/pair-code", body, identity(ctx, version)).get("code").asString
        }
    }

    /**
     * Read under a raw key, shared by both environments, trimmed and cut to 40 characters.
     */
    private fun playerName(ctx: Context): String {
        return prefs(ctx).getString("playerName", "").orEmpty().trim().take(40)
    }

    /** One unauthenticated report; true when the site took it. */
    fun installReport(ctx: Context, fields: JsonObject): Boolean = runCatching {
        // Any failure, whether network, status or parse, returns false; the answer's content is
        // ignored.
        post(ctx, "p/installed", fields, null)
        true
    }.getOrDefault(false)

    /** Uploads pilot events; a 403 turns the pilot log off before rethrowing. */
    fun pilotEvents(ctx: Context, version: String, events: JsonArray) {
        try {
            // The events are wrapped as {"events": [...]}.
            post(ctx, "p/events",
                JsonObject().apply { add("events", events) }, identity(ctx, version))
        } catch (e: WebError) {
            if (e.code == 403) PilotLog.setState(ctx, false)
            throw e
        }
    }

    /**
     * Ask the site to disconnect this player, then drop the local connection
     * state and turn the pilot log off. A 401 means the site already forgot
     * this identity; any other error is rethrown.
     */
    fun disconnect(ctx: Context, version: String) {
        try {
            // On success the identity is kept and only the connection state below is cleared, so a
            // later sync reuses the same id.
            post(ctx, "p/disconnect", JsonObject(), identity(ctx, version))
        } catch (e: WebError) {
            if (e.code != 401) throw e
            // A 401 also clears the identity, and then local state is reset the same way as on
            // success.
            forget(ctx)
        }
        prefs(ctx).edit()
            .putBoolean(k(ctx, "webConnected"), false)
            .putBoolean(k(ctx, "webConsent"), false)
            .remove(k(ctx, "webName"))
            .remove(k(ctx, "webAccount"))
            .apply()
        // The pilot log is switched off on every path that reaches here.
        PilotLog.setState(ctx, false)
    }

    /** Put a saved copy on the site; throws WebError(409) unless it answers ok. */
    fun saveCopy(ctx: Context, version: String, copy: JsonObject) {
        // A missing or false "ok" member is treated as a failure.
        val ok = post(ctx, "p/saved", copy, identity(ctx, version)).get("ok")
        if (ok == null || !ok.asBoolean) throw WebError(409)
    }

    fun cleared(ctx: Context, version: String) {
        // The answer body is ignored; WebError and network errors reach the caller.
        post(ctx, "p/cleared", JsonObject(), identity(ctx, version))
    }

    /**
     * Sync with the site. usedSec, the player name and the report are only
     * sent for a consented player.
     */
    fun sync(
        ctx: Context,
        day: String,
        usedSec: Int,
        limitMin: Int,
        version: String,
        report: Report? = null,
    ): Sync {
        // One preferences handle serves both the reads here and the edit at the end.
        val p = prefs(ctx)
        // Consent is taken before the request, so an answer that changes it affects only what is
        // stored, not what this round sent.
        val consented = consented(ctx)
        // Set while a locally entered name still has to reach the site.
        val nameNew = p.getBoolean("playerNameNew", false)
        val body = JsonObject().apply {
            addProperty("day", day)
            addProperty("limitMin", limitMin)
            // The limit revision, changed flag and extra sequence are sent back as stored; missing
            // keys send 0 or false.
            addProperty("limitRev", p.getInt(k(ctx, "webLimitRev"), 0))
            addProperty("changed", p.getBoolean(k(ctx, "webLimitChanged"), false))
            addProperty("extraSeq", p.getInt(k(ctx, "webExtraSeq"), 0))
            addProperty("version", version)
            // Without consent only day, limits, counters and version go out.
            if (consented) {
                addProperty("usedSec", usedSec)
                if (nameNew) {
                    val nm = playerName(ctx)
                    if (nm.isNotEmpty()) {
                        addProperty("playerName", nm)
                        addProperty("nameNew", true)
                    }
                }
                // The report goes out only together with usedSec, that is, only with consent.
                if (report != null) reportInto(this, report)
            }
        }
        val out = try {
            // On 401 the identity is cleared before rethrowing, so the next sync registers again.
            post(ctx, "p/sync", body, identity(ctx, version))
        } catch (e: WebError) {
            if (e.code == 401) forget(ctx)
            throw e
        }
        // Unlike ops and fam, a malformed grant is not skipped: its exception leaves sync() before
        // anything is stored.
        val grants = out.getAsJsonArray("grants")?.map {
            val o = it.asJsonObject
            Grant(o.get("seq").asInt, o.get("day").asString, o.get("minutes").asInt)
        } ?: emptyList()
        // connected, limitMin and limitRev must be present or sync() throws; a missing or null
        // name becomes "".
        val sync = Sync(
            out.get("connected").asBoolean,
            out.get("name")?.takeUnless { it.isJsonNull }?.asString ?: "",
            out.get("limitMin").asInt,
            out.get("limitRev").asInt,
            grants,
            parseOps(out),
            parseFam(out),
            clear = out.get("clear")?.isJsonObject == true,
            clearSave = runCatching {
                // clearSave is true only for a "clear" object whose "save" is true; anything
                // unreadable gives false.
                out.getAsJsonObject("clear")?.get("save")?.asBoolean
            }.getOrDefault(false) == true,
            spTester = runCatching {
                // Stays null when there is no spotify block or no tester flag.
                out.getAsJsonObject("spotify")?.get("tester")?.asBoolean
            }.getOrNull(),
            spClient = runCatching {
                // An empty string when the client id is absent.
                out.getAsJsonObject("spotify")?.get("clientId")?.asString
            }.getOrNull().orEmpty(),
            // Falls back to "connected" when the answer has no consent flag.
            consent = out.get("consent")?.takeIf { it.isJsonPrimitive }
                ?.asBoolean ?: out.get("connected").asBoolean,
        )
        // A primitive "pilot" sets the pilot log state, but the checks below can still switch it
        // off. For example, pilot true with connected true and consent false ends off.
        out.get("pilot")?.takeIf { it.isJsonPrimitive }?.let {
            PilotLog.setState(ctx, it.asBoolean)
        }
        // connected(ctx) still holds the previous value here, since the edit is applied later, so
        // this catches a switch from connected to disconnected.
        if (connected(ctx) && !sync.connected) {
            PilotLog.setState(ctx, false)
        }
        if (sync.connected && !sync.consent) {
            PilotLog.setState(ctx, false)
        }
        // Connection, consent, name, account and sync time are written in one batch, applied at
        // the end.
        val edit = p.edit()
            .putBoolean(k(ctx, "webConnected"), sync.connected)
            .putBoolean(k(ctx, "webConsent"), sync.consent)
            .putString(k(ctx, "webName"), sync.name)
            .putString(k(ctx, "webAccount"),
                out.get("account")?.takeIf { it.isJsonPrimitive }?.asString ?: "")
            .putLong(k(ctx, "webLastSync"), System.currentTimeMillis())
        // Drop exactly the failures that were reported (a report goes only with consent); newer
        // ones stay for the next sync.
        if (consented && report != null) {
            // Removes exactly the reported failures by equality, so failures added during the
            // request stay for the next sync.
            val remaining = fails(ctx).filter { it !in report.fails }
            edit.putString(k(ctx, "webOpFails"), remaining.joinToString(";") { "${it.seq}:${it.msg}" })
        }
        // Family failures are pruned only when the report carried family fields, matching the
        // famGot guard in reportInto().
        if (consented && report != null && report.famGot != null) {
            val remaining = famFails(ctx).filter { it !in report.famFails }
            edit.putString(k(ctx, "webFamFails"),
                remaining.joinToString(";") { "${it.id}:${it.msg}" })
        }
        // With consent both before and after, a pending local name counts as delivered and the
        // flag is cleared.
        if (consented && sync.connected && sync.consent) {
            if (nameNew) {
                edit.putBoolean("playerNameNew", false)
            } else {
                // Take the site's name only when the site says it was renamed there.
                if (out.get("nameWeb")?.takeIf { it.isJsonPrimitive }?.asBoolean == true &&
                    sync.name.isNotBlank()
                ) {
                    // The site's name is trimmed and cut to 40 characters, the same limit
                    // playerName() applies.
                    edit.putString("playerName", sync.name.trim().take(40))
                }
            }
        } else if (!sync.connected && playerName(ctx).isNotEmpty()) {
            // When the site reports no connection, a local name is marked pending so it is sent
            // once consent returns.
            edit.putBoolean("playerNameNew", true)
        }
        // A single apply() commits every change from this sync together.
        edit.apply()
        return sync
    }

    // Hide stamps before 1790000000000 ms don't bring the card back; hideStamp replaces them with now.
    fun cardShown(connected: Boolean, hides: Int, hiddenAt: Long, now: Long): Boolean =
        !connected && (hides <= 0 ||
            hides == 1 && hiddenAt >= PodPlan.CLOCK_FLOOR && now >= PodPlan.CLOCK_FLOOR &&
            now - hiddenAt >= CARD_BACK_MS)

    /**
     * Replaces a stamp below PodPlan.CLOCK_FLOOR with now once now has reached it; otherwise the
     * stamp is kept unchanged.
     */
    fun hideStamp(hiddenAt: Long, now: Long): Long =
        if (hiddenAt < PodPlan.CLOCK_FLOOR && now >= PodPlan.CLOCK_FLOOR) now else hiddenAt

    /**
     * Fields map one-to-one onto the keys that reportInto() writes.
     */
    data class Report(
        val items: List<Item>,
        val total: Long,
        val free: Long,
        val audioMin: Int,
        val songs: Int,
        val lists: Int,
        val update: Update?,
        val opDone: Int,
        val fails: List<Fail>,
        val hidden: List<String> = emptyList(),
        val familyBytes: Long = 0,
        val heardCount: Int = 0,
        val heardBytes: Long = 0,
        // null = no family fields are reported this round.
        val famGot: List<String>? = null,
        val famFails: List<FamFail> = emptyList(),
        val famNow: Pair<String, Int>? = null,
        val famListsGot: List<String> = emptyList(),
    )

    /**
     * Nullable fields are left out of the JSON when null; img is also filtered and cut in
     * reportInto().
     */
    data class Item(
        val k: String,
        val id: String,
        val ref: String,
        val title: String,
        val lang: String?,
        val n: Int? = null,
        val fresh: Int? = null,
        val st: String = "on",
        val pct: Int? = null,
        val img: String? = null,
        val bytes: Long? = null,
    )

    /**
     * Written as the "update" object only when a Report carries it.
     */
    data class Update(val name: String, val mb: Int, val st: String)
    /**
     * Read from the "seq", "day" and "minutes" members of each grant.
     */
    data class Grant(val seq: Int, val day: String, val minutes: Int)

    /**
     * parseFam() builds these only after the id, extension, size and hash checks pass.
     */
    data class FamFile(
        val id: String,
        val name: String,
        val size: Long,
        val sha: String,
        val ext: String,
        val kind: String = "music",
        val grp: String = "",
        val at: Long = 0,
    )

    /**
     * files holds only ids that passed validId.
     */
    data class FamList(val id: String, val name: String, val files: List<String>)

    /**
     * Data-class equality on id and msg decides which stored failures sync() prunes.
     */
    data class FamFail(val id: String, val msg: String)

    /**
     * get holds files to fetch, drop holds ids, and lists holds named id lists.
     */
    data class FamPlan(
        val get: List<FamFile>,
        val drop: List<String>,
        val lists: List<FamList> = emptyList(),
    )
    /**
     * Built by sync() from a successful answer; clear, clearSave, the spotify fields and consent
     * fall back to defaults when the answer omits them.
     */
    data class Sync(
        val connected: Boolean,
        val name: String,
        val limitMin: Int,
        val limitRev: Int,
        val grants: List<Grant>,
        val ops: List<Op> = emptyList(),
        val fam: FamPlan? = null,
        val clear: Boolean = false,
        val clearSave: Boolean = false,
        val spTester: Boolean? = null,
        val spClient: String = "",
        val consent: Boolean = false,
    )

    /**
     * Only ops passing the parseOps() shape check are built.
     */
    data class Op(val seq: Int, val op: String, val k: String, val ref: String, val title: String, val lang: String?)

    /**
     * Stored as "seq:msg"; equality is used when pruning after a sync.
     */
    data class Fail(val seq: Int, val msg: String)
}
