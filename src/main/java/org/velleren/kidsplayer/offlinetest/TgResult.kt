package org.velleren.kidsplayer.offlinetest

/**
 * What a client call gives back. A value, not an exception, so callers branch
 * on it instead of wrapping every call in catch-blocks.
 */
sealed class TgResult<out T> {
    data class Ok<T>(val value: T) : TgResult<T>()
    data class Fail(val problem: TgProblem, val code: Int = 0) : TgResult<Nothing>()

    /**
     * A null inside Ok also gives null, indistinguishable from Fail.
     */
    fun orNull(): T? = (this as? Ok)?.value
}
