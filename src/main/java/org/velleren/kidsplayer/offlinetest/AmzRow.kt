/*
 * Holds a row's title, subtitle and uri as one value, compared field by field.
 */
package org.velleren.kidsplayer.offlinetest

data class AmzRow(val title: String, val subtitle: String, val uri: String)
