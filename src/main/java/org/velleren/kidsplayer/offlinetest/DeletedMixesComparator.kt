/*
 * Orders deleted mixes by at, largest first; a null at sorts last.
 */
package org.velleren.kidsplayer.offlinetest

internal object DeletedMixesComparator : Comparator<KidActivity.DeletedMix> {
    override fun compare(a: KidActivity.DeletedMix, b: KidActivity.DeletedMix) = compareValues(b.at, a.at)
}
