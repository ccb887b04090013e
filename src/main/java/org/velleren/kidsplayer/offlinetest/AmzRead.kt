package org.velleren.kidsplayer.offlinetest

/**
 * A null asin now never counts as a change, but any title change does.
 */
object AmzRead {

  // The link was taken when the title changed, or when a different asin
  // is now showing.
  fun tookLink(beforeTitle: String?, beforeAsin: String?,
               nowTitle: String?, nowAsin: String?): Boolean =
    nowTitle != beforeTitle || (nowAsin != null && nowAsin != beforeAsin)
}
