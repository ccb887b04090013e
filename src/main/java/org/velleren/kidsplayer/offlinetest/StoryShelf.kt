package org.velleren.kidsplayer.offlinetest

/**
 * Both lists are copied in, so later changes to the passed lists do not reach the shelf.
 */
class StoryShelf(kept: List<KeptStory>, erased: List<ErasedStory>) {

    // Stories currently kept, newest first.
    private val keptList: MutableList<KeptStory> = kept.toMutableList()

    // Erased stories, kept for a while so they can be put back. The list
    // reads in the order they were erased, newest first.
    private val erasedList: MutableList<ErasedStory> = erased.toMutableList()

    /**
     * Each read returns a fresh copy, so callers cannot change the shelf through it.
     */
    val kept: List<KeptStory> get() = keptList.toList()
    val erased: List<ErasedStory> get() = erasedList.toList()

    fun isKept(key: String): Boolean = keptList.any { it.key == key }

    // Keep a story. Keeping the same story twice is a no-op.
    fun keep(key: String, now: Long): Boolean {
        if (isKept(key)) return false
        // A new keep already counts as one play, made at now.
        keptList.add(0, KeptStory(key, now, plays = 1, lastPlayed = now))
        return true
    }

    // The story played: count the play and remember when.
    fun played(key: String, now: Long) {
        val i = keptList.indexOfFirst { it.key == key }
        if (i >= 0) {
            val p = keptList[i]
            // An unknown key is ignored: no play is counted for a story that is not kept.
            keptList[i] = p.copy(plays = p.plays + 1, lastPlayed = now)
        }
    }

    // Erase moves the story out of the kept list into the erase list. It is
    // not thrown away here, so it can still be put back.
    fun erase(key: String, now: Long): Boolean {
        val p = keptList.firstOrNull { it.key == key } ?: return false
        // keep() never adds a key twice, so this removes the only match.
        keptList.remove(p)
        erasedList.add(0, ErasedStory(p, now))
        return true
    }

    // Put an erased story back, keeping the plays it had counted.
    fun restore(key: String): Boolean {
        val e = erasedList.firstOrNull { it.story.key == key } ?: return false
        erasedList.remove(e)
        val i = keptList.indexOfFirst { it.key == key }
        if (i >= 0) {
            // Already kept again: fold the counts, do not keep two copies of
            // one story.
            val p = keptList[i]
            keptList[i] = p.copy(plays = p.plays + e.story.plays)
        } else {
            // Goes back to the front with its old time, plays and lastPlayed.
            keptList.add(0, e.story)
        }
        return true
    }

    // Drop anything erased longer than KEEP_ERASED_MS ago; true if any was
    // dropped.
    fun forgetOld(now: Long): Boolean =
        erasedList.removeAll { now - it.at > KEEP_ERASED_MS }

    /**
     * KEEP_ERASED_MS is 30 days, 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. An entry exactly
     * that old is still kept.
     */
    companion object {
        // The erase list reaches back this far and no further.
        const val KEEP_ERASED_MS: Long = 30L * 24 * 60 * 60 * 1000
    }
}
