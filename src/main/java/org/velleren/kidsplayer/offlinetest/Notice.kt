/*
 * Restyles a toast's own view in place and returns that same toast for chaining; any exception or
 * a null view leaves it unchanged.
 */
package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import android.widget.Toast

/** A rounded dark badge with white text in place of the system toast. */
fun Toast.styled(): Toast = runCatching {
    val v = view ?: return@runCatching this
    // Scales dp to pixels: at density 2, the corners become 48 px and the padding 40 by 24 px.
    val d = v.resources.displayMetrics.density
    v.background = GradientDrawable().apply {
        setColor(0xFF034D33.toInt())
        cornerRadius = 24 * d
    }
    v.setPadding((20 * d).toInt(), (12 * d).toInt(), (20 * d).toInt(), (12 * d).toInt())
    v.findViewById<TextView>(android.R.id.message)?.apply {
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(0f, 0f, 0f, 0x00000000)
    }
}.let { this }
