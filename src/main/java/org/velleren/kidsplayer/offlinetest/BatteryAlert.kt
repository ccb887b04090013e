package org.velleren.kidsplayer.offlinetest

/**
 * The rules for warning about a dying battery.
 *
 * Kept pure: which levels may open the grown-up box, when the state is
 * forgotten, and how the battery reads to a kid. All of it can be tested
 * without a phone, a receiver, or the screen.
 *
 * Two levels can open the box for a grown-up, 20% and 10%, each at most once.
 * When the level climbs back past RESET, the state resets and the warnings
 * can fire again.
 */
object BatteryAlert {

    // The first warning level; SECOND below is the lower one.
    const val FIRST = 20
    // Above this level the state is forgotten, so the warnings may fire again.
    const val RESET = 25

    /** The level last warned about, and the level still waiting to be shown (0 = none). */
    data class State(val shown: Int = 0, val pending: Int = 0)

    /**
     * Given a new reading, returns the new state. A warning level newly
     * reached becomes both shown and pending; otherwise the state is kept.
     */
    fun update(s: State, level: Int, charging: Boolean): State {
        /**
         * This is checked before charging, so a reading above 25 clears everything even while
         * plugged in. Between 21 and 25 the state is kept, so a level wobbling around 20 does not
         * warn again.
         */
        if (level > RESET) return State()   // charged again: all forgotten
        /**
         * Charging clears the pending box but keeps shown, so unplugging at the same level does
         * not reopen it.
         */
        if (charging) return s.copy(pending = 0)
        if (level < 0) return s             // no reading this time
        val want = when {
            // SECOND fires when nothing or only FIRST was shown. For example, shown 20 and level 9
            // gives State(10, 10). A drop from 30 straight to 8 gives only 10, and FIRST is never
            // shown.
            level <= SECOND && (s.shown == 0 || s.shown > SECOND) -> SECOND
            // After SECOND has been shown, a level of 15 fires nothing, because FIRST needs shown
            // to be 0.
            level <= FIRST && s.shown == 0 -> FIRST
            else -> 0
        }
        return if (want > 0) State(want, want) else s
    }

    /** The parent has seen it; leave it alone. */
    fun closed(s: State): State = s.copy(pending = 0)

    /** Title of the grown-up box. */
    fun grownUpTitle(level: Int) = "Battery $level%. Charge me before trips."

    /** Text of the grown-up box: what stops working without Wi-Fi. */
    fun grownUpText(storiesLine: Boolean = STORIES_LINE): String =
        "If my battery runs out where there is no Wi-Fi, music cannot start again " +
            "until I am back on Wi-Fi or a phone's hotspot." +
            if (storiesLine) " Stories still play." else ""

    /** The kid's battery message. */
    const val KID_TEXT =
        "Battery low.\nAsk a grown-up to charge me."

    /** Whether the grown-up text says that stories still play. Off. */
    const val STORIES_LINE = false

    /** How the battery looks on the kid's screen. */
    enum class KidLook { NORMAL, LOW, CHARGING }

    /** The second, lower warning level. */
    const val SECOND = 10

    /** What to read to a child about the battery, a single line. */
    fun kidSpoken(level: Int, charging: Boolean): String =
        "Battery $level percent" + if (charging) ", charging" else ""

    /** The battery level as a number with a percent sign. */
    fun kidNumber(level: Int): String = "$level%"

    /** The state as text, for storage; [decode] reads it back and falls back
     *  to a clean state for a bad or empty value. */
    fun encode(s: State): String = "${s.shown},${s.pending}"

    // Only the levels this app announces are accepted; anything else becomes 0,
    // and text that is not two numbers gives a clean state.
    fun decode(v: String?): State = run {
        // "20,20" gives State(20, 20). "20", "a,b" or null gives State().
        val n = v?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.size == 2 }
            ?: return State()
        val p = decodeOk(n[1])
        val s = decodeOk(n[0]).let { s ->
            // A pending level counts as shown when nothing or a higher level
            // was shown.
            if (p > 0 && (s == 0 || s > p)) p else s
        }
        State(shown = s, pending = p)
    }

    private fun decodeOk(v: Int): Int = v.takeIf { it == FIRST || it == SECOND } ?: 0

    /** Is the grown-up box drawn for this reading? */
    fun grownUpBox(level: Int, charging: Boolean): Boolean = level in 0..FIRST && !charging

    /** How the kid's screen shows this reading, or null if there is no reading to act on. */
    fun kidLook(level: Int, charging: Boolean): KidLook? = when {
        // Out-of-range readings are checked before charging, so a bad reading while charging also
        // gives null.
        level !in 0..100 -> null
        charging -> KidLook.CHARGING
        // LOW starts at the same level as the first warning, 20 and below.
        level <= FIRST -> KidLook.LOW
        else -> KidLook.NORMAL
    }
}
