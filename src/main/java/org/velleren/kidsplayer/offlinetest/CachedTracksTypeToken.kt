/*
 * Gson type token that keeps the element type of List<KidActivity.Track> despite erasure.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.reflect.TypeToken

internal object CachedTracksTypeToken: TypeToken<List<KidActivity.Track>>()
