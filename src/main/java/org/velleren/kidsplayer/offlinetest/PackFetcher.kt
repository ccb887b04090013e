/*
 * Opens a pack path for reading from a given position, throwing IOException on failure.
 */
package org.velleren.kidsplayer.offlinetest

import java.io.IOException

interface PackFetcher { @Throws(IOException::class) fun open(path: String, from: Long): Fetched }
