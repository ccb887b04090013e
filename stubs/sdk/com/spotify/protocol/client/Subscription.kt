// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.client

/**
 * A stream of events, e.g. every player state change. The latest event is handed to a callback as
 * soon as it is set; events run on the main looper until [cancel].
 */
class Subscription<T> internal constructor() {

    fun interface EventCallback<T> {
        fun onEvent(data: T)
    }

    private var callback: EventCallback<T>? = null
    private var errorCallback: ErrorCallback? = null
    private var last: T? = null
    private var hasLast = false
    private var canceled = false

    val isCanceled: Boolean get() = canceled

    fun setEventCallback(callback: EventCallback<T>): Subscription<T> {
        this.callback = callback
        @Suppress("UNCHECKED_CAST")
        if (hasLast) { val v = last as T; CallResult.main.post { if (!canceled && this.callback === callback) callback.onEvent(v) } }
        return this
    }

    fun setErrorCallback(callback: ErrorCallback): Subscription<T> {
        errorCallback = callback
        return this
    }

    fun cancel() {
        canceled = true
        callback = null
        errorCallback = null
    }

    /** The stand-in's side: one more event. */
    internal fun emit(value: T) {
        last = value; hasLast = true
        val cb = callback ?: return
        CallResult.main.post { if (!canceled && callback === cb) cb.onEvent(value) }
    }

    /** The stand-in's side: the connection went; the subscription ends. */
    internal fun fail(error: Throwable) {
        val cb = errorCallback
        cancel()
        if (cb != null) CallResult.main.post { cb.onError(error) }
    }
}
