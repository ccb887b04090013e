package org.velleren.kidsplayer.offlinetest

data class PathOption(
    val id: String,
    val label: String,
    val picture: String,
    val piece: String,
    /** Optional distinct ending for just this option. */
    val endPicture: String? = null,
    /**
     * What the kid hears when this option is picked ("You picked T·A·P!").
     * Absent or blank, it is built from the [label].
     */
    val chip: String? = null,
) {
    /** The sentence spoken the moment this option is tapped. */
    fun picked(): String {
        // A blank chip counts as absent and falls through to the label.
        chip?.takeIf { it.isNotBlank() }?.let { return it }
        // Only the first letter is lowered: "Apple" gives "You picked apple".
        val l = label.replaceFirstChar { it.lowercase() }
        return "You picked $l"
    }
}
