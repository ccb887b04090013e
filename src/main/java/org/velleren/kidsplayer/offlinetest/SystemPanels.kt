package org.velleren.kidsplayer.offlinetest

/**
 * In shouldClose, powerMenuAt of zero or less means it never opened. A clock that moved back (a
 * negative gap) also closes.
 */
object SystemPanels {

    // The reason given when the power menu is opened.
    const val REASON_POWER_MENU = "globalactions"

    // How long after the power menu opened it is left alone.
    const val POWER_MENU_MS = 60_000L

    fun isPowerMenu(reason: String?): Boolean = reason == REASON_POWER_MENU

    // True unless the power menu opened within the last POWER_MENU_MS.
    fun shouldClose(now: Long, powerMenuAt: Long): Boolean =
        powerMenuAt <= 0L || now - powerMenuAt !in 0..POWER_MENU_MS
}
