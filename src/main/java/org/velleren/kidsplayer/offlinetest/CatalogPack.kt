package org.velleren.kidsplayer.offlinetest

// One pack as it sits in a catalog.
data class CatalogPack(val id: String, val version: Int = 0, val kind: String, val title: String, val set: String? = null, val picture: String? = null, val bytes: Long = 0, val narrators: List<String>? = null, val minApp: Int? = null, val files: List<PackFile>? = null)
