/*
 * Draws a small signal-strength icon that scales with the view's size.
 */
package org.velleren.kidsplayer.offlinetest

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Four ascending bars; the first [level] are lit green. */
class SignalBarsView(activity: KidActivity, private val level: Int) : View(activity) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        // Each of the four bars gets a quarter of the width; e.g. width 40 gives slot 10.
        val slot = width / 4f
        for (i in 0 until 4) {
            // A level of 0 or less lights no bars, and 4 or more lights all of them.
            paint.color = if (i < level) 0xFF034D33.toInt() else 0xFFD0D0CC.toInt()
            // Bar i is (i+1)/4 of the height, so bar 0 is a quarter tall and bar 3 is full height.
            val h = height * (i + 1) / 4f
            val l = i * slot
            // Each side is inset by 15% of the slot to leave gaps, and every bar rests on the
            // bottom edge.
            c.drawRoundRect(l + slot * 0.15f, height - h, (i + 1) * slot - slot * 0.15f, height.toFloat(), 3f, 3f, paint)
        }
    }
}
