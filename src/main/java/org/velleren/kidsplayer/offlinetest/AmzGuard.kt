package org.velleren.kidsplayer.offlinetest

/** An ASIN is allowed when it is absent or contained in [allowed]. */
object AmzGuard {
    /**
     * A null ASIN always passes. An empty set blocks every non-null one.
     */
    fun allowed(asin: String?, allowed: Set<String>): Boolean =
        asin == null || allowed.contains(asin)
}
