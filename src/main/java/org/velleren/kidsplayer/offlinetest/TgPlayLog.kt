package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.UnsupportedEncodingException

/**
 * Keeps play reports that could not be sent, and uploads them on the batch
 * route once it can.
 *
 * The queue and the retry count persist through a [TgStore].
 */
class TgPlayLog(
    private val client: TunedGlobal,
    private val store: TgStore,
) {
    private val gson = Gson()

    fun queued(): List<TgPlayEvent> =
        runCatching {
            // A missing key reads as "[]". Unparsable JSON, or JSON "null", reads as an empty
            // queue.
            gson.fromJson<List<TgPlayEvent>>(
                store.get(K_QUEUE) ?: "[]",
                object : TypeToken<List<TgPlayEvent>>() {}.type,
            )
        }.getOrNull().orEmpty()

    private fun keep(list: List<TgPlayEvent>) {
        // An empty list removes the key. Only the newest MAX are stored, so 2001 events keep the
        // last 2000.
        store.put(K_QUEUE, if (list.isEmpty()) null else gson.toJson(list.takeLast(MAX)))
    }

    /**
     * Record one event now, or queue it if we cannot. Online it goes straight
     * through; otherwise it is kept until [flush].
     */
    @Throws(UnsupportedEncodingException::class)
    fun record(e: TgPlayEvent) {
        // Older queued history goes first, so the server hears plays in the
        // right order.
        if (queued().isNotEmpty()) flush()
        // Sends directly only when flush left nothing queued. Otherwise the event waits behind
        // older plays to keep the order.
        if (queued().isEmpty() && client.logPlay(e)) return
        keep(queued() + e)
    }

    /**
     * Send everything queued, on the batch route. Returns true once the queue
     * is empty.
     */
    @Throws(UnsupportedEncodingException::class)
    fun flush(): Boolean {
        val all = queued()
        if (all.isEmpty()) return true
        var left = emptyList<TgPlayEvent>()
        when (client.logOfflinePlays(all)) {
            TunedGlobal.Batch.NOT_YET -> return false
            TunedGlobal.Batch.DECLINED -> {
                // Counted, so a broken route cannot hold the queue forever.
                val tries = (store.get(K_TRIES)?.toIntOrNull() ?: 0) + 1
                // With MAX_TRIES 5, rounds 1–4 keep the queue and return false. Round 5 falls
                // through and drops the batch.
                if (tries < MAX_TRIES) {
                    store.put(K_TRIES, tries.toString())
                    return false
                }
            }
            TunedGlobal.Batch.REFUSED -> {
                // One bad event must not block the rest behind it: resend the
                // group one at a time and keep only what could not be sent yet.
                if (all.size > 1) {
                    // Only events answering NOT_YET stay. A lone refused event, or one refused or
                    // declined on its own, is dropped.
                    left = all.filter { client.logOfflinePlays(listOf(it)) == TunedGlobal.Batch.NOT_YET }
                }
            }
            TunedGlobal.Batch.SENT -> {}
        }
        // Every path that reaches here resets the declined count.
        store.put(K_TRIES, null)
        // Events stored after the snapshot sit past the first all.size entries and are kept behind
        // the leftovers.
        keep(left + queued().drop(all.size))
        return queued().isEmpty()
    }

    companion object {
        private const val K_QUEUE = "playQueue"
        private const val K_TRIES = "playQueueTries"
        /** Held-play cap before the queue forgets the oldest. */
        const val MAX = 2000
        /** Declined rounds before a held batch stops holding the queue up. */
        const val MAX_TRIES = 5
    }
}
