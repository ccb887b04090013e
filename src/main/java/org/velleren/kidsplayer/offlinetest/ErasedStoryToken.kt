package org.velleren.kidsplayer.offlinetest

import com.google.gson.reflect.TypeToken

// Gson type for the shelf's erase list.
internal class ErasedStoryToken : TypeToken<List<ErasedStory>>()
