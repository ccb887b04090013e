/*
 * Singleton whose behavior all comes from ChannelSync, built with Packs.PARTNERS, "partners" and
 * Partners.TAG.
 */
package org.velleren.kidsplayer.offlinetest

object PartnerSync : ChannelSync(Packs.PARTNERS, "partners", Partners.TAG)
