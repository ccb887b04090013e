package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/**
 * pilotMode — opt-in local analytics, no SDK. Captures playback/browse events into one
 * append-only JSONL file; upload hands them to the caller in batches and removes the sent lines.
 * OFF = zero capture.
 */
object PilotLog {
    private const val PREFS = "pilot"
    private const val MAX_BYTES = 2_000_000L
    private const val BATCH = 500
    private val writer = Executors.newSingleThreadExecutor()

    fun state(ctx: Context): String? = ctx.getSharedPreferences(PREFS, 0).getString("state", null)

    private fun file(ctx: Context): File =
        File(File(ctx.filesDir, "pilot").apply { mkdirs() }, "events.jsonl")

    /** Settings entry: set ON, or OFF→clear pending events. */
    fun setState(ctx: Context, pilot: Boolean) {
        val was = state(ctx)
        val now = if (pilot) "on" else "off"
        if (was == now) return
        ctx.getSharedPreferences(PREFS, 0).edit().putString("state", now).apply()
        // Queued behind the appends already on the writer, so none of them recreates the file.
        if (!pilot) writer.execute { synchronized(this) { file(ctx).delete() } }
        Log.i("PixPilot", "pilot $now")
    }

    /** Append one event. Cheap no-op unless pilot is on. k = event type; at = null means now. */
    fun add(ctx: Context, k: String, fields: Map<String, Any?> = emptyMap(), at: Long? = null) {
        // Opt-in: nothing is recorded until the state is "on", so also not while no state was
        // ever chosen.
        if (state(ctx) != "on") return
        val t = at ?: System.currentTimeMillis()
        val obj = JsonObject().apply {
            // Offset in minutes, e.g. UTC+2 gives 120.
            addProperty("t", t); addProperty("o", TimeZone.getDefault().getOffset(t) / 60000)
            addProperty("k", k)
            addProperty("id", UUID.randomUUID().toString().replace("-", "").take(16))
            for ((key, v) in fields) when (v) {
                null -> {}
                is Boolean -> addProperty(key, v)
                is Number -> addProperty(key, v)
                else -> addProperty(key, v.toString().take(120))
            }
        }
        val line = obj.toString() + "\n"
        writer.execute {
            runCatching {
                synchronized(this) {
                    val f = file(ctx)
                    // At the 2 MB cap new events are dropped until an upload shrinks the file.
                    if (f.length() < MAX_BYTES) f.appendText(line)
                }
            }
        }
    }

    /** Drain pending events in batches of ≤BATCH lines; sent lines are removed from the file. */
    fun upload(ctx: Context, send: (JsonArray) -> Unit) {
        if (state(ctx) != "on") return
        repeat(20) {   // at most 20 batches per call
            val lines = synchronized(this) {
                val f = file(ctx); if (!f.exists()) emptyList() else f.readLines().filter { it.isNotBlank() }
            }
            if (lines.isEmpty()) return
            // Keep each batch under ~150 KB (chars × 2); always send at least one line.
            var size = 0
            // With 40,000-char lines, the first counts 80,000 and passes, and the second reaches
            // 160,000 and stops, so the batch has one line.
            val batch = lines.take(BATCH).takeWhile { size += it.length * 2; size < 150_000 }
                .ifEmpty { lines.take(1) }
            val arr = JsonArray()
            // Lines that fail to parse are skipped here but still counted in batch.size, so they
            // are removed from the file too.
            batch.forEach { runCatching { arr.add(JsonParser.parseString(it)) } }
            send(arr)
            synchronized(this) {
                // The file is re-read because appends may land while send runs; new lines only go
                // at the end, so dropping the first batch.size lines removes exactly what was
                // sent.
                val f = file(ctx); if (!f.exists()) return
                val remaining = f.readLines().filter { it.isNotBlank() }.drop(batch.size)
                if (remaining.isEmpty()) f.delete() else f.writeText(remaining.joinToString("\n") + "\n")
            }
        }
    }

    // ---- play sessions: merge play/pause/seek/stop into ONE "play" event ----

    private data class Cur(
        val key: String, val kind: String, val title: String, val sub: String, var dur: Long,
        var listened: Long = 0, var since: Long? = null, var maxPos: Long = 0,
        var ended: Boolean = false, var startedAt: Long? = null,
    )
    @Volatile private var cur: Cur? = null

    /** Track a playback state change. key = stable material key (null = stopped/idle). */
    fun playState(
        ctx: Context, key: String?, kind: String, title: String, sub: String,
        playing: Boolean, posMs: Long, durMs: Long, ended: Boolean,
    ) {
        if (state(ctx) == "off") return
        val now = System.currentTimeMillis()
        val c = cur
        // Material changed → close the old session first.
        if (c != null && c.key != key) close(ctx, now)
        if (key == null) return
        // kind, title and sub come from the session's first call; later calls only update
        // position, duration and timing.
        val s = cur ?: Cur(key, kind, title, sub, durMs).also { cur = it }
        if (durMs > 0) s.dur = durMs
        s.maxPos = maxOf(s.maxPos, posMs)
        if (ended) s.ended = true
        if (playing) { if (s.since == null) { s.since = now; if (s.startedAt == null) s.startedAt = now } }
        else { s.since?.let { s.listened += now - it; s.since = null } }
    }

    /** Records the furthest position reached in the current session. */
    fun seen(posMs: Long) { cur?.let { it.maxPos = maxOf(it.maxPos, posMs) } }

    fun flush(ctx: Context) { close(ctx, System.currentTimeMillis()) }

    private fun close(ctx: Context, now: Long) {
        val s = cur ?: return
        // Cleared before reporting so a repeated close cannot emit the same session twice.
        cur = null
        s.since?.let { s.listened += now - it }
        if (s.listened < 3_000) return   // sessions under 3s are dropped
        // The end margin is the larger of 5 s or 3%: 600,000 ms needs 582,000, while 60,000 ms
        // needs 55,000.
        val finished = s.ended || (s.dur > 0 && s.maxPos >= s.dur - maxOf(5_000L, s.dur * 3 / 100))
        add(ctx, "play", mapOf(
            "kind" to s.kind, "title" to s.title, "sub" to s.sub,
            "ms" to s.listened, "dur" to s.dur, "fin" to finished,
        ), at = s.startedAt)
    }

    /** Throttled event: at most one per `everyMs` per key. */
    private val lastAt = HashMap<String, Long>()
    fun addEvery(ctx: Context, key: String, everyMs: Long, k: String, fields: Map<String, Any?> = emptyMap()) {
        val now = System.currentTimeMillis()
        synchronized(lastAt) {
            // A key never seen before reads as 0, so its first event always passes.
            if (now - (lastAt[key] ?: 0) < everyMs) return
            lastAt[key] = now
        }
        add(ctx, k, fields)
    }
}
