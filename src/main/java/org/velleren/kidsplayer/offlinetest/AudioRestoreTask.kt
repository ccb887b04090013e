/*
 * Holds the arguments of KidActivity.restoreAudio so the call can run later on whichever thread
 * runs this Runnable. Only flag is a shared mutable box; the other values are fixed at
 * construction.
 */
package org.velleren.kidsplayer.offlinetest

import android.media.AudioManager
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured audio state back to [KidActivity]. */
class AudioRestoreTask(
    private val flag: Ref.BooleanRef,
    private val activity: KidActivity,
    private val audioManager: AudioManager,
    private val label: String,
    private val index: Int,
    private val offset: Long
): Runnable {
    override fun run() {
        // Arguments go out in constructor order, and nothing else happens here.
        KidActivity.restoreAudio(
            flag,
            activity,
            audioManager,
            label,
            index,
            offset
        )
    }
}
