/*
 * Pairs a KeptStory with a Long at; data class equality compares both.
 */
package org.velleren.kidsplayer.offlinetest

data class ErasedStory(val story: KeptStory, val at: Long)
