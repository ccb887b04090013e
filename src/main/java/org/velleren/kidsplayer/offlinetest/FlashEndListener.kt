package org.velleren.kidsplayer.offlinetest

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.GradientDrawable
import android.view.View

/**
 * Removes the flash drawable from the view's overlay once the animation ends.
 */
internal class FlashEndListener(
    private val view: View,
    private val drawable: GradientDrawable
) : AnimatorListenerAdapter() {
    /**
     * Android also calls this after a cancel, so the flash never stays on the overlay.
     */
    override fun onAnimationEnd(animation: Animator) {
        view.overlay.remove(drawable)
    }
}
