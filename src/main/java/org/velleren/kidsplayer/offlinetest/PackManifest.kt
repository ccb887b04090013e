/*
 * Holds a pack's identity and kind; format and version default to 0, and entry defaults to null.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.JsonObject

data class PackManifest(
    val format: Int = 0,
    val id: String,
    val version: Int = 0,
    val kind: String,
    // Kind-spezifische Zusatzdaten (untypisiertes JsonObject).
    val entry: JsonObject? = null,
)
