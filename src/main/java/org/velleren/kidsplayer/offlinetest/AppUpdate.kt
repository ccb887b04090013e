package org.velleren.kidsplayer.offlinetest

import com.google.gson.Gson
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.PublicKey

/**
 * The player's own new version. The decisions here are decisions about TRUST
 * first, and "is this newer" last:
 *
 *  1. signature — the manifest was signed by one of the keys we ship
 *  2. pix-app, format 1, sane names and numbers
 *  3. every part named safely, every size inside the limits, the parts adding
 *     up to the whole, no part named twice
 *  4. the manifest is for THIS package name
 *  5. the version is newer
 *  6. this phone satisfies the new version's minimum Android version
 *
 * [sha256] computes the fingerprint of a file, or a stretch of one, so the
 * whole APK can be compared with the one the manifest promised.
 */
object AppUpdate {

    const val TAG = "PixUpdate"

    const val TYPE = "pix-app"
    const val FORMAT = 1

    const val MANIFEST = "app.json"
    const val SIGNATURE = "app.json.sig"

    /** one whole APK */
    const val MAX_APK = 1024L * 1024L * 1024L

    /** one part of the APK */
    const val MAX_PART = 50L * 1024 * 1024

    const val MAX_TRIES = 3

    /** free space kept on top of what the operation needs */
    const val MARGIN = 150L * 1024 * 1024

    private val HEX64 = Regex("[0-9a-f]{64}")

    /** what is installed on this phone */
    data class Installed(val packageName: String, val versionCode: Long, val sdk: Int)

    sealed class Result {
        data class Offer(val manifest: AppManifest) : Result()
        data class NoOffer(val why: String) : Result()
        data class Refused(val why: String) : Result()
    }

    /**
     * The one decision: the signature against the given public keys, then the
     * manifest's own sanity, then whether it is a newer version this player
     * can run.
     */
    fun read(
        data: ByteArray, signature: String, keys: List<PublicKey>,
        installed: Installed, gson: Gson = Gson(),
    ): Result {
        if (keys.isEmpty()) return Result.Refused("no public key in the app")
        // The signature is checked on the raw bytes before any parsing, so unsigned content never
        // reaches Gson.
        if (!Packs.verify(data, signature, keys)) return Result.Refused("bad signature")

        // A parse error, or JSON that yields null, becomes the same refusal.
        val manifest = try {
            gson.fromJson(String(data, Charsets.UTF_8), AppManifest::class.java)
        } catch (t: Throwable) {
            null
        } ?: return Result.Refused("app.json unreadable")

        // Every problem is collected first, so one refusal names them all, joined by "; ".
        problems(manifest).takeIf { it.isNotEmpty() }?.let { return Result.Refused(it.joinToString("; ")) }

        if (manifest.packageName != installed.packageName)
            return Result.Refused("for another app (${manifest.packageName})")
        // An equal version code counts as up to date, and this is a NoOffer rather than a refusal.
        if (manifest.versionCode <= installed.versionCode)
            return Result.NoOffer("up to date (online ${manifest.versionName} / ${manifest.versionCode}, here ${installed.versionCode})")
        if (manifest.minSdk > installed.sdk)
            return Result.NoOffer("${manifest.versionName} needs Android API ${manifest.minSdk}, this player has ${installed.sdk}")
        return Result.Offer(manifest)
    }

    /** Everything the manifest promises, or why it cannot be believed. */
    fun problems(m: AppManifest): List<String> {
        val out = mutableListOf<String>()
        if (m.type != TYPE) out += "not an app file (type '${m.type}')"
        if (m.format != FORMAT) out += "format ${m.format}, this app reads $FORMAT"
        if (m.packageName.isNullOrBlank()) out += "no package name"
        if (m.versionName.isNullOrBlank()) out += "no version name"
        if (m.versionCode < 1) out += "bad version code"
        if (m.sha256 == null || !m.sha256.matches(HEX64)) out += "bad fingerprint"
        if (m.certSha256 == null || !m.certSha256.matches(HEX64)) out += "bad certificate fingerprint"
        if (m.bytes !in 1..MAX_APK) out += "bad size"

        val parts = m.parts ?: emptyList()
        if (parts.isEmpty()) out += "no parts"
        // Null entries are reported here and skipped by the checks below.
        if (parts.any { it == null }) out += "an empty part"
        parts.filterNotNull().forEachIndexed { i, p ->
            val n = i + 1
            if (!Packs.safePath(p.path)) out += "unsafe part name '${p.path}'"
            if (p.sha256 == null || !p.sha256.matches(HEX64)) out += "bad fingerprint for part $n"
            if (p.bytes !in 1..MAX_PART) out += "bad size for part $n"
        }
        // Duplicates are judged by path: a set smaller than the list means a repeat.
        if (parts.filterNotNull().map { it.path }.toSet().size != parts.filterNotNull().size) out += "a part is listed twice"
        // The declared whole must equal the exact sum of the non-null part sizes.
        if (parts.filterNotNull().sumOf { it.bytes } != m.bytes)
            out += "parts do not add up to the whole file"
        return out
    }

    /**
     * The space the whole operation needs at the peak: what is still owed, the
     * largest single part in transit, the rebuilt APK, and a margin.
     */
    fun spaceNeeded(m: AppManifest, haveBytes: Long): Long {
        val largest = (m.parts ?: emptyList()).maxOfOrNull { it.bytes } ?: 0L
        // For example, a 300 MB APK with 100 MB already held and a 50 MB largest part needs 200 +
        // 50 + 300 + 150 = 700 MB.
        return (m.bytes - haveBytes).coerceAtLeast(0) + largest + m.bytes + MARGIN
    }

    /**
     * SHA-256 over any stretch of a file, from `from` for `length` bytes, as
     * lowercase hex.
     */
    fun sha256(f: File, length: Long = f.length(), from: Long = 0L): String {
        val md = MessageDigest.getInstance("SHA-256")
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                // If the file ends before `length` bytes, the loop stops and the digest covers
                // only what was read.
                if (n < 0) break
                md.update(buf, 0, n)
                left -= n
            }
        }
        // Two lowercase hex digits per byte give the 64 characters that HEX64 expects.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** bytes as whole MB, for a sentence a person reads */
    fun mb(bytes: Long): Long = (bytes + 500_000) / 1_000_000
}
