/*
 * Gives Gson the full generic type of a string-to-string map.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.reflect.TypeToken

class SdAddedMapTypeToken : TypeToken<Map<String, String>>()
