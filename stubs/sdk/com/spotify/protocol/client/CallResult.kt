// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.client

import android.os.Handler
import android.os.Looper

/**
 * The answer of one call. The stand-in settles it when the call is made; callbacks run on the main
 * looper, whether they are set before or after.
 */
class CallResult<T> internal constructor(private val value: T?, private val error: Throwable?) {

    fun interface ResultCallback<T> {
        fun onResult(data: T)
    }

    /** Called with the answer when the call worked. */
    fun setResultCallback(callback: ResultCallback<T>): CallResult<T> {
        @Suppress("UNCHECKED_CAST")
        if (error == null) main.post { callback.onResult(value as T) }
        return this
    }

    /** Called with the failure when it did not. */
    fun setErrorCallback(callback: ErrorCallback): CallResult<T> {
        if (error != null) main.post { callback.onError(error) }
        return this
    }

    internal companion object {
        val main = Handler(Looper.getMainLooper())
        fun <T> ok(value: T) = CallResult(value, null)
        fun <T> failed(error: Throwable) = CallResult<T>(null, error)
    }
}
