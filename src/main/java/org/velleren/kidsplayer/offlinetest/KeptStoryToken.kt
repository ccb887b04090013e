package org.velleren.kidsplayer.offlinetest

import com.google.gson.reflect.TypeToken

// Gson type for the shelf's kept list.
internal class KeptStoryToken : TypeToken<List<KeptStory>>()
