package org.velleren.kidsplayer.offlinetest

/**
 * Parent-PIN rules, kept as pure, context-free functions so they are
 * JVM-testable without an Android device.
 */
object PinRules {

    /**
     * A PIN is too easy to guess if it is 4 digits and forms a visibly
     * obvious pattern (all one digit, ascending, or descending).
     */
    fun tooEasy(p: String): Boolean {
        // PINs that are not exactly four digits are never rejected here.
        if (p.length != 4 || !p.all { it.isDigit() }) return false
        val d = p.map { it - '0' }
        // Digits must step exactly by one, so 0123 and 9876 count but 8901 does not. 7777 counts
        // as all one digit.
        return d.all { it == d[0] } ||
            d.zipWithNext { a, b -> b - a }.all { it == 1 } ||
            d.zipWithNext { a, b -> b - a }.all { it == -1 }
    }

    /** How many wrong codes before a short pause, and how long the pause lasts. */
    const val ENTRY_TRIES = 5
    const val ENTRY_PAUSE_MS = 60_000L

    /** Wrong forgot-PIN code guesses allowed before a cool-down, and the cool-down. */
    const val MAX_TRIES = 5
    const val LOCK_MS = 15 * 60_000L

    /** How long a reset email code stays valid. */
    const val CODE_MS = 15 * 60_000L

    /** The label of the button that sends a reset code. */
    const val MAIL_BUTTON = "Send me the code"

    /**
     * The player's device code for one reset lock cycle: 20 bits of a
     * SHA-256 prefix packed into 4 base32 characters, prefixed MX-.
     * Changes whenever the cycle number does.
     */
    fun playerCode(deviceId: String, resets: Int): String {
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest("mixette-player:$deviceId:$resets".toByteArray())
        // Packs the first 20 hash bits: all of byte 0, all of byte 1 and the top nibble of byte 2.
        // So bytes AB CD EF give 0xABCDE, in the range 0..1,048,575.
        val n = ((hash[0].toInt() and 0xff) shl 12) or
            ((hash[1].toInt() and 0xff) shl 4) or
            ((hash[2].toInt() and 0xff) ushr 4)
        // Reads four 5-bit groups, most significant first. Each index is 0..31 and fits the
        // 32-character alphabet.
        return "MX-" + (3 downTo 0).map { alphabet[(n ushr (5 * it)) and 0x1f] }
            .joinToString("")
    }

    /** The line under the mail button, naming the (masked) address the code goes to. */
    fun mailLine(masked: String) =
        "Tap Send me the code and we email a code to $masked. " +
            "Type it on the next screen to choose a new PIN."

    /** What to show when no grown-up key is available for this player. */
    fun noKeyLine(hasEmail: Boolean) =
        "Mixette support can help once this player is connected to my.parentportal.example." +
            if (hasEmail) " Go back and tap Send me the code instead." else ""

    /**
     * The six-digit grown-up code for one player code: HMAC-SHA256 of the
     * upper-cased player code, truncated to its first 31 bits and reduced
     * to six digits. null if the secret is blank.
     */
    fun oneTimeCode(secret: String, playerCode: String): String? {
        if (secret.isBlank()) return null
        val bytes = javax.crypto.Mac.getInstance("HmacSHA256").run {
            init(javax.crypto.spec.SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            doFinal(playerCode.uppercase().toByteArray())
        }
        // Masking byte 0 with 0x7f drops the sign bit, so the value stays in 0..2^31-1 and the
        // remainder below is never negative.
        val truncated = ((bytes[0].toLong() and 0x7f) shl 24) or
            ((bytes[1].toLong() and 0xff) shl 16) or
            ((bytes[2].toLong() and 0xff) shl 8) or
            (bytes[3].toLong() and 0xff)
        // Leading zeros are kept, so 42 becomes "000042" and the result is always six characters.
        return (truncated % 1_000_000).toString().padStart(6, '0')
    }

    /** Email shape check on the trimmed address. */
    fun emailOk(e: String): Boolean =
        Regex("^[^@\\s]{1,64}@[^@\\s]{1,190}\\.[A-Za-z]{2,24}\$").matches(e.trim())

    /** What the reset screen shows in place of a full address. */
    fun mask(e: String): String {
        val at = e.indexOf('@')
        // No '@', or '@' first, leaves the text unmasked.
        if (at <= 0) return e
        return e.take(minOf(2, at)) + "•••" + e.substring(at)
    }

    /** A fresh six-digit code, zero-padded. */
    fun newCode(rnd: java.security.SecureRandom = java.security.SecureRandom()): String =
        rnd.nextInt(1_000_000).toString().padStart(6, '0')

    /** Hex SHA-256 of the trimmed code. */
    fun hash(code: String): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest("mixette-pin-mail:${code.trim()}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Whole minutes (round-up) until a cool-down ends; 0 once it has. */
    fun lockedMinutes(lockUntil: Long, now: Long): Int =
        if (now < lockUntil) ((lockUntil - now + 59_999) / 60_000).toInt() else 0

    /**
     * True if the user's typed code matches the current grown-up code.
     * A blank secret yields no code and therefore false.
     */
    fun checks(secret: String, playerCode: String, typed: String): Boolean {
        val expected = oneTimeCode(secret, playerCode) ?: return false
        // Only surrounding spaces are ignored. A code of any other length fails.
        return java.security.MessageDigest.isEqual(expected.toByteArray(), typed.trim().toByteArray())
    }
}
