/*
 * Allows a restart only while the crash count, this crash included, stays below max; three crashes
 * with max 3 give false.
 */
package org.velleren.kidsplayer.offlinetest

object CrashRules {
    fun restart(crashesInWindow: Int, max: Int): Boolean = crashesInWindow < max
}
