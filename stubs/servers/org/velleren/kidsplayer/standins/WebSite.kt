/*
 * Stands in for the grown-ups' website (web.player.example and its staging twin), which the player
 * reaches through WebLink: hello, pair code, sync, pin, events, installed, saved, cleared,
 * disconnect and the family files. It answers from website.json under StandIns.dir, which a run or
 * a test sets up:
 *   {"claim": true,            a pair code asked for is claimed at once (the player gets connected)
 *    "connected": false,       the player is linked
 *    "sync": {...},            more of the sync answer: name, nameWeb, limitMin, limitRev, grants,
 *                              ops, fam, clear, consent, pilot
 *    "files": {"<id>": "..."}, the family files' bytes, as text
 *    "pinKey": "..."}          the grown-up key p/pin answers with
 * Every request is appended to website.log ("<path> <body>") for the tests to read.
 */
package org.velleren.kidsplayer.standins

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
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
        val known = auth.contains(':') && players.get(auth.substringBefore(':'))?.asString == auth.substringAfter(':')
        val connected = st.get("connected")?.asBoolean == true
        fun save() = state.writeText(st.toString())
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
                players.addProperty(id, secret)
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
                if (st.get("claim")?.asBoolean == true) { st.addProperty("connected", true); save() }
                json("code" to "ABC456")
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
                else json("key" to (st.get("pinKey")?.asString ?: "grown-up-key"))
            path == "p/events" -> json("ok" to true)
            path == "p/saved" -> json("ok" to true)
            path == "p/cleared" -> {
                st.getAsJsonObject("sync")?.remove("clear")
                save()
                json("ok" to true)
            }
            path == "p/disconnect" -> {
                st.addProperty("connected", false)
                save()
                json("ok" to true)
            }
            else -> StandIns.send(ex, 404, "no such path")
        }
    }
}
