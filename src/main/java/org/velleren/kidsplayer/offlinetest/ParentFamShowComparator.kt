/*
 * Orders podcast episodes newest first.
 */
package org.velleren.kidsplayer.offlinetest

import java.util.Comparator

class ParentFamShowComparator : Comparator<PodEp> {
    /**
     * A null date counts as 0, so it sorts last.
     */
    override fun compare(a: PodEp, b: PodEp) = compareValues(b.date ?: 0L, a.date ?: 0L)
}
