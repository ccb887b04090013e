/*
 * Stands in for the grown-ups' website (web.player.example and its staging twin), which the player
 * reaches through WebLink: hello, pair code, sync, pin, events, installed, saved, cleared,
 * disconnect and the family files. It answers from website.json under StandIns.dir, which a run or
 * a test sets up, and keeps each player there:
 *   {"players": {"<id>": {"secret": "...", "code": "ABC456", "connected": true, "pinKey": "..."}},
 *                              each player's secret, its pair code, whether it is linked, and the
 *                              grown-up key p/pin answers with, made when it is linked
 *    "claim": true,            the pair code asked for is claimed at once (its player gets linked)
 *    "claim": "ABC456",        the player holding that code is linked at its next request
 *    "sync": {...},            more of the sync answer: name, nameWeb, limitMin, limitRev, grants,
 *                              ops, fam, clear, consent, pilot, spotify
 *    "files": {"<id>": "..."}} the family files' bytes, as text
 * Every request is appended to website.log ("<path> <body>") for the tests to read.
 */
package org.velleren.kidsplayer.standins

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.SecureRandom
import java.util.UUID

object WebSite {
    val state: File get() = File(StandIns.dir, "website.json")
    val log: File get() = File(StandIns.dir, "website.log")

    fun register() {
        StandIns.host("web.player.example") { handle(it) }
        StandIns.host("web-staging.player.example") { handle(it) }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val body = if (ex.requestMethod == "POST") StandIns.body(ex) else ""
        log.appendText("$path $body\n")
        val st = runCatching { JsonParser.parseString(state.readText()).asJsonObject }.getOrNull() ?: JsonObject()
        val players = st.getAsJsonObject("players") ?: JsonObject().also { st.add("players", it) }
        val auth = ex.requestHeaders.getFirst("X-Mixette-Player").orEmpty()
        val me = players.get(auth.substringBefore(':'))?.takeIf { it.isJsonObject }?.asJsonObject
        val known = auth.contains(':') && me?.get("secret")?.asString == auth.substringAfter(':')
        fun save() = state.writeText(st.toString())
        // A claim that names a code links the player holding it, once.
        st.get("claim")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.let { code ->
            val holder = players.entrySet().map { it.value.asJsonObject }.firstOrNull { it.get("code")?.asString == code }
            if (holder != null) { link(holder); st.remove("claim"); save() }
        }
        val connected = me?.get("connected")?.asBoolean == true
        fun json(vararg kv: Pair<String, Any>) = StandIns.send(ex, 200, JsonObject().apply {
            for ((k, v) in kv) when (v) {
                is Boolean -> addProperty(k, v)
                else -> addProperty(k, v.toString())
            }
        }.toString(), "application/json")
        when {
            path == "p/hello" -> {
                val id = UUID.randomUUID().toString().replace("-", "").take(16)
                val secret = UUID.randomUUID().toString().replace("-", "")
                players.add(id, JsonObject().apply { addProperty("secret", secret) })
                save()
                json("id" to id, "secret" to secret)
            }
            path == "p/installed" -> json("ok" to true)
            !known -> StandIns.send(ex, 401, "unknown player")
            path.startsWith("p/family/") -> {
                val text = st.getAsJsonObject("files")?.get(path.removePrefix("p/family/"))?.asString
                if (text == null) StandIns.send(ex, 404, "no such file")
                else StandIns.sendRanged(ex, text.toByteArray(), "audio/mpeg")
            }
            path == "p/pair-code" -> {
                val taken = players.entrySet().mapNotNull { it.value.asJsonObject.get("code")?.asString }.toSet()
                val code = generateSequence { newCode() }.first { it !in taken }
                me!!.addProperty("code", code)
                if (st.get("claim")?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } == true) link(me)
                save()
                json("code" to code)
            }
            path == "p/sync" -> {
                val out = st.getAsJsonObject("sync")?.deepCopy() ?: JsonObject()
                out.addProperty("connected", connected)
                if (!out.has("limitMin")) out.addProperty("limitMin", 0)
                if (!out.has("limitRev")) out.addProperty("limitRev", 0)
                if (!connected) listOf("ops", "fam", "clear", "grants").forEach { out.remove(it) }
                StandIns.send(ex, 200, out.toString(), "application/json")
            }
            path == "p/pin" ->
                if (!connected) StandIns.send(ex, 403, "not linked")
                else json("key" to me!!.get("pinKey").asString)
            path == "p/events" -> json("ok" to true)
            path == "p/saved" -> json("ok" to true)
            path == "p/cleared" -> {
                st.getAsJsonObject("sync")?.remove("clear")
                save()
                json("ok" to true)
            }
            path == "p/disconnect" -> {
                me!!.addProperty("connected", false)
                save()
                json("ok" to true)
            }
            else -> StandIns.send(ex, 404, "no such path")
        }
    }

    private val random = SecureRandom()

    /** A pair code as the website shows it: three letters and three digits. */
    private fun newCode(): String =
        (1..3).map { "ABCDEFGHJKLMNPQRSTUVWXYZ"[random.nextInt(24)] }.joinToString("") + "%03d".format(random.nextInt(1000))

    /** Links [player]: connected, its code used up, and its grown-up key made when it has none. */
    private fun link(player: JsonObject) {
        player.addProperty("connected", true)
        player.remove("code")
        if (!player.has("pinKey")) player.addProperty("pinKey", UUID.randomUUID().toString().replace("-", ""))
    }
}
