/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders the digest as lowercase hex, or returns
 * null if the platform lacks SHA-1.
 */
package com.spotify.sdk.android.auth.app

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class Sha1HashUtilImpl : Sha1HashUtil {
    private val HEX_ARRAY = "0123456789abcdef".toCharArray()
    override fun sha1Hash(toHash: String): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-1")
            val hash = digest.digest(toHash.toByteArray())
            bytesToHex(hash)
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (index in bytes.indices) {
            // Masking turns a signed byte such as -1 into 255, so both nibbles index 15 and yield
            // "ff" rather than a negative index.
            val v = bytes[index].toInt() and 0xFF
            hexChars[index * 2] = HEX_ARRAY[v ushr 4]
            hexChars[index * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }
}
