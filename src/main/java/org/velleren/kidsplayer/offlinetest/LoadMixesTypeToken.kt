/*
 * Gson type token that keeps the element type of List<KidActivity.Mix> despite erasure.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.reflect.TypeToken

internal object LoadMixesTypeToken: TypeToken<List<KidActivity.Mix>>()
