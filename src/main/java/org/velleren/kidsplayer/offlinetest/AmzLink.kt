/*
 * Holds a link's kind, its id and the link text as one value.
 */
package org.velleren.kidsplayer.offlinetest

data class AmzLink(val kind: String, val id: String, val link: String)
