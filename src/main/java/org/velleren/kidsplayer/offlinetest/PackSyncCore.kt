/*
 * Fetches a signed catalog of packs, has Packs.readCatalog check it against the given keys and the
 * stored sequence number, then downloads and installs the packs that are chosen or always on.
 * check() runs the whole pass. download() resumes each file from its ".part" piece, checks its
 * SHA-256 and renames it into place, and only then does store.install run. Faults of the pack
 * itself go through strike(), which counts them per id@version, and after three strikes that
 * version is skipped. Cancellation, network cuts and lack of space keep the parts for the next
 * check.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.PublicKey

class PackSyncCore(
    private val store: PackStore,
    private val fetcher: PackFetcher,
    private val keys: List<PublicKey>,
    private val appVersion: Int,
    private val freeBytes: () -> Long,
    private val log: (String) -> Unit,
    private val progress: (pack: String, done: Long, total: Long) -> Unit = { _, _, _ -> },
    private val gson: Gson = Gson(),
) {
    data class Report(
        val ok: Boolean,
        val message: String,
        val installed: List<String> = emptyList(),
        val waiting: List<String> = emptyList(),
        val catalog: Catalog? = null,
    )

    // Read between packs and once per 64 KiB buffer, so setting it from another thread stops at
    // the next buffer, and the remaining packs are reported as waiting.
    @Volatile var cancelled = false

    private val channel get() = store.channel

    @Throws(IOException::class)
    fun check(): Report {
        val (bytes, sig) = try {
            // The catalog is capped at 2,097,152 bytes and the signature at 4096. Both must arrive
            // before anything is checked, so a missing signature fails the whole check.
            fetchSmall(channel.catalog, 2_097_152) to String(fetchSmall(channel.signature, 4096))
        } catch (e: NotPublished) {
            // NotPublished extends IOException, so this catch must come before the general one. A
            // 404 counts as success only on an optional channel.
            if (channel.optional) {
                log("check: not published yet (${e.message})")
                return Report(true, "Nothing published yet.")
            }
            log("check: no catalog (${e.message})")
            return Report(false, "Could not reach the ${channel.many} online.")
        } catch (e: IOException) {
            log("check: no catalog (${e.message})")
            return Report(false, "Could not reach the ${channel.many} online.")
        }

        val state = store.state()
        val cat = when (val r = Packs.readCatalog(bytes, sig, keys, state.seq, gson, channel)) {
            is Packs.CatalogResult.Refused -> {
                // The last good list stays.
                log("catalog refused: ${r.reason}")
                return Report(false, "The list of ${channel.many} online did not pass its check.")
            }
            is Packs.CatalogResult.Accepted -> r.catalog
        }
        // The catalog is saved only after it is accepted. Its seq is stored and passed to
        // readCatalog on the next check.
        store.saveCatalog(bytes, sig)
        store.edit { s ->
            s.seq = cat.seq
            s.checkedAt = System.currentTimeMillis()
        }
        log("catalog ${cat.seq} accepted: ${cat.packs.orEmpty().size} packs")

        // What to fetch: chosen, or always-on, if the app is new enough, newer
        // than installed and not out of tries for this version.
        val fresh = store.state()
        // Example: the catalog offers version 5, version 4 is installed and "id@5" has 2 tries, so
        // the pack is wanted. A third strike makes it 3 and skips it until version 6 appears,
        // because the key includes the version.
        val wanted = cat.packs.orEmpty().filter { p ->
            (p.id in fresh.chosen() || p.kind in channel.unticked) &&
                (p.minApp ?: 0) <= appVersion &&
                (fresh.installed()[p.id] ?: 0) < p.version &&
                (fresh.tries()[p.id + "@" + p.version] ?: 0) < Packs.MAX_TRIES
        }
        val installed = mutableListOf<String>()
        val waiting = mutableListOf<String>()
        for (p in wanted) {
            // Once cancelled, the packs left are listed as waiting without touching the network.
            if (cancelled) { waiting += p.id; continue }
            when (val result = download(p)) {
                null -> {
                    val err = store.install(p, gson)
                    if (err == null) {
                        installed += p.id
                        log("installed ${p.id} v${p.version}")
                    } else {
                        strike(p, "failed its check: $err")
                        // The whole incoming folder is removed, so the next attempt downloads from
                        // scratch.
                        store.incoming(p.id, p.version).deleteRecursively()
                    }
                }
                else -> {
                    waiting += p.id // parts kept; a cut stops the rest
                    // SPACE and BAD move on to the next pack; only a cut ends the loop.
                    if (result == CUT) break
                }
            }
        }
        val message = when {
            installed.isNotEmpty() ->
                "Added ${installed.size} ${if (installed.size == 1) channel.one else channel.many}."
            waiting.isNotEmpty() -> "Some ${channel.many} are still waiting."
            else -> "Up to date."
        }
        return Report(true, message, installed, waiting, cat)
    }

    // null = fully downloaded and verified; CUT = stopped early (no strike);
    // SPACE = not enough room; BAD = refused.
    private fun download(p: CatalogPack): String? {
        val dir = store.incoming(p.id, p.version)
        val files = p.files ?: emptyList()
        // Do we have room for what is still missing?
        var have = 0L
        for (f in files) {
            val file = File(dir, f.path)
            have += if (file.isFile) file.length() else File(dir, f.path + ".part").let { if (it.isFile) it.length() else 0L }
        }
        val missing = (p.bytes - have).coerceAtLeast(0)
        if (freeBytes() < missing + Packs.MARGIN) {
            log("${p.id} v${p.version}: not enough space (needs ${missing / 1_000_000} MB + 104 MB, free ${freeBytes() / 1_000_000} MB)")
            store.edit { it.problem()[p.id] = "Not enough space for ${p.title} (${p.bytes / 1_000_000} MB)." }
            return SPACE
        }
        for (f in files) {
            if (cancelled) return CUT
            val done = File(dir, f.path)
            // A finished file exists only after the hash check and rename, so a matching length is
            // taken as done.
            if (done.isFile && done.length() == f.bytes) continue // resume: already verified
            val part = File(dir, f.path + ".part")
            part.parentFile?.mkdirs()
            var received = if (part.isFile) part.length() else 0L
            // A part longer than the catalog size cannot be resumed, so it starts over.
            if (received > f.bytes) { part.delete(); received = 0 }
            if (received < f.bytes) {
                try {
                    val path = "${channel.folder}/${p.id}/${p.version}/${f.path}"
                    // Asks for the file from offset received.
                    fetcher.open(path, received).use { got ->
                        val spliced = if (got.code == 206 && received > 0) true
                                      else if (got.code == 200) false
                                      else throw IOException("HTTP ${got.code}")
                        // A 200 carries the whole file, so the part is rewritten from zero and
                        // `have` drops back so progress stays right.
                        if (!spliced) { have -= received; received = 0 }
                        // Appends only when resuming a 206 reply.
                        FileOutputStream(part, received > 0).use { out ->
                            val buf = ByteArray(65_536)
                            // Leaving this loop on cancel leaves a short part, which the length
                            // check below reports as a cut.
                            while (!cancelled) {
                                val n = got.body.read(buf)
                                if (n < 0) break
                                received += n
                                if (received > f.bytes) {
                                    // More bytes than the catalog promised: refuse.
                                    throw IOException("longer than the catalog says")
                                }
                                out.write(buf, 0, n)
                                have += n
                                progress(p.id, have, p.bytes)
                            }
                        }
                    }
                } catch (e: IOException) {
                    // 4xx: the file is not there or not allowed → refuse.
                    if (e.message?.startsWith("HTTP 4") == true || e.message == "longer than the catalog says") {
                        part.delete(); strike(p, "${f.path}: ${e.message}"); return BAD
                    }
                    log("${p.id} v${p.version}: cut at ${f.path} (${part.length()} of ${f.bytes} bytes): ${e.message}")
                    return CUT
                }
            }
            // Reached after a cancel, or when the body ended early.
            if (part.length() < f.bytes) {
                log("${p.id} v${p.version}: cut at ${f.path} (${part.length()} of ${f.bytes} bytes)")
                return CUT // stopped early; the part is kept
            }
            // A wrong hash deletes the part, so the next try fetches the file anew.
            if (Packs.sha256(part) != f.sha256) {
                part.delete(); strike(p, "bad fingerprint for ${f.path}"); return BAD
            }
            if (!part.renameTo(done)) return BAD
            log("${p.id} v${p.version}: ok ${f.path}")
        }
        return null
    }

    private fun strike(p: CatalogPack, why: String) {
        // The count is read back from the state that edit returns, so the log shows the updated
        // number.
        val tries = store.edit {
            val k = p.id + "@" + p.version
            it.tries()[k] = (it.tries()[k] ?: 0) + 1
            it.problem()[p.id] = "${p.title} version ${p.version} failed its check and was not installed."
        }.tries()[p.id + "@" + p.version] ?: 0
        log("${p.id} v${p.version}: REFUSED ($why), try $tries of 3")
    }

    // Lets check() tell a 404 apart from other failures while still being an IOException.
    private class NotPublished(message: String) : IOException(message)

    @Throws(IOException::class)
    private fun fetchSmall(path: String, cap: Int): ByteArray =
        fetcher.open(path, 0).use { r ->
            if (r.code == 404) throw NotPublished("HTTP 404 for $path")
            if (r.code != 200) throw IOException("HTTP ${r.code} for $path")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16_384)
            while (true) {
                val n = r.body.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The size is checked after each write, so a body of exactly the cap passes and
                // one byte more fails.
                if (out.size() > cap) throw IOException("$path too big")
            }
            out.toByteArray()
        }

    companion object {
        /**
         * download() returns these strings, and check() compares against CUT to decide whether to
         * stop.
         */
        private const val CUT = "cut"
        private const val BAD = "bad"
        private const val SPACE = "space"
    }
}
