package org.velleren.kidsplayer.offlinetest

/** The sources Mixette plays, identified by their item-URI prefix. */
enum class SourceKind(val prefix: String, val inApp: Boolean) {
    SPOTIFY("spotify:", false),
    FILE("pix:local:", true),
    STORY("pix:story:", true),
    TUNED("tg:", true),
    POD("pix:pod:", true),
    AMAZON("amz:", false);

    companion object {
        /**
         * First prefix in declaration order wins; a null uri or unknown prefix gives null.
         */
        fun of(uri: String?): SourceKind? = uri?.let { u -> entries.firstOrNull { u.startsWith(it.prefix) } }
    }
}
