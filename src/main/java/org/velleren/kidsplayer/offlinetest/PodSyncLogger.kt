/*
 * Wraps a PodSync as a plain (String) -> Unit function that passes each line to its log.
 */
package org.velleren.kidsplayer.offlinetest

internal class PodSyncLogger(private val sync: PodSync) : (String) -> Unit {
    override fun invoke(line: String) = sync.log(line)
}
