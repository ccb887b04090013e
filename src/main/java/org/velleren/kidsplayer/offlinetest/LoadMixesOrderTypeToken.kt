/*
 * Gson type token for a JSON array read as a List<String>.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.reflect.TypeToken

internal object LoadMixesOrderTypeToken: TypeToken<List<String>>()
