package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * A battery glyph: a rounded rim in the set color, a charge bar at the reported level, and a little
 * terminal nub. When charging it overlays a small lightning bolt.
 */
class BatteryGlyph(context: Context) : View(context) {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val box = RectF()
    private val bolt = Path()

    /** Charge percentage, 0..100. */
    var level: Int = 0
        set(v) { field = v.coerceIn(0, 100); invalidate() }

    /** Show the lightning bolt (plugged in / charging). */
    var charging: Boolean = false
        set(v) { field = v; invalidate() }

    /** Used for both rim and charge fill. */
    var color: Int = 0xFF4A4A4A.toInt()
        set(v) { field = v; invalidate() }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO // decorative
    }

    override fun onDraw(c: Canvas) {
        // Design in a fixed 22x14 unit box, centred in whatever the view is.
        val u = minOf(width / 22f, height / 14f)
        // Before layout width and height are 0, so u is 0; returning here also keeps save() and
        // restore() paired.
        if (u <= 0f) return
        c.save()
        // For a 220x70 view, u = min(10, 5) = 5, so the 110x70 design box is shifted 55 right and
        // 0 down.
        c.translate((width - 22f * u) / 2f, (height - 14f * u) / 2f)

        // Body: rounded rim.
        line.color = color
        // Reset on every draw because the bolt branch thins the stroke and whitens the fill;
        // without this, the next frame would inherit those values.
        line.strokeWidth = 1.6f * u
        fill.color = color
        box.set(1f * u, 1.5f * u, 19f * u, 12.5f * u)
        c.drawRoundRect(box, 2.5f * u, 2.5f * u, line)

        // Charge fill, inset inside the rim.
        val w = maxOf(1.5f, 15.5f * level / 100f) * u
        box.set(2.8f * u, 3.3f * u, 2.8f * u + w, 10.7f * u)
        c.drawRoundRect(box, 1f * u, 1f * u, fill)

        // Terminal nub on the right.
        box.set(19.8f * u, 5f * u, 21.6f * u, 9f * u)
        c.drawRoundRect(box, 0.9f * u, 0.9f * u, fill)

        // Lightning bolt when plugged in: filled white, outlined in the color.
        if (charging) {
            bolt.reset()
            bolt.moveTo(11f * u, 1.2f * u); bolt.lineTo(7f * u, 7.6f * u); bolt.lineTo(10f * u, 7.6f * u)
            bolt.lineTo(9f * u, 12.8f * u); bolt.lineTo(13f * u, 6.4f * u); bolt.lineTo(10.2f * u, 6.4f * u); bolt.close()
            fill.color = 0xFFFFFFFF.toInt()
            c.drawPath(bolt, fill)
            line.strokeWidth = 0.9f * u
            c.drawPath(bolt, line)
        }
        c.restore()
    }
}
