/*
 * Gson type token that keeps the element type of List<KidActivity.DeletedMix> despite erasure.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.reflect.TypeToken

internal object DeletedMixesTypeToken: TypeToken<List<KidActivity.DeletedMix>>()
