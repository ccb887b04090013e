package org.velleren.kidsplayer.offlinetest

/** One show of the starter podcast list. */
class StarterShow {
    var title: String? = null
    /** The RSS feed address. */
    var feed: String? = null
    /** "en", "es" or "fr". */
    var lang: String? = null
    /** A short description, shown after the name by [PodAddText.oneLine]. */
    var what: String? = null
}
