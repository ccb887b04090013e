package org.velleren.kidsplayer.offlinetest

// A catalog: its format, sequence number, publish date, packs and type.
data class Catalog(val format: Int = 0, val seq: Long = -1, val published: String? = null, val packs: List<CatalogPack>? = null, val type: String? = null)
