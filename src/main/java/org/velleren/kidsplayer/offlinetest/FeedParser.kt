/*
 * Turns a podcast RSS feed into a Feed. The byte entry point trims a UTF-8 BOM and leading
 * whitespace, then the stream entry point runs a namespace-aware SAX parse with a new Handler. The
 * Handler tracks whether it is inside an item or the channel image, buffers text only for known
 * leaf fields, and turns the buffered values into a FeedItem at each closing item. Channel fields
 * stay on the Handler until parsing ends; parse then reads them, collapses items that share a GUID
 * and sorts the items newest first.
 */
package org.velleren.kidsplayer.offlinetest

import java.io.ByteArrayInputStream
import java.io.InputStream
import javax.xml.XMLConstants
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

object FeedParser {
    /** Upper bound on a feed body, in bytes. */
    const val MAX_FEED_BYTES = 8L * 1024 * 1024

    private const val ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd"

    fun parse(bytes: ByteArray): Feed {
        // Skip a UTF-8 BOM and leading whitespace so the parser sees the first tag.
        var o = 0
        // Example: for bytes EF BB BF 0A 3C, o becomes 3 after the BOM and 4 after the newline, so
        // the stream starts at the '<'.
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) o = 3
        while (o < bytes.size && (bytes[o] == 0x20.toByte() || bytes[o] == 0x0A.toByte() ||
                bytes[o] == 0x0D.toByte() || bytes[o] == 0x09.toByte())) o++
        return parse(ByteArrayInputStream(bytes, o, bytes.size - o))
    }

    fun parse(input: InputStream): Feed {
        val factory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            // Secure processing bounds entity expansion; every implementation supports it.
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // No external entities and no external DTD loading; unsupported features are ignored.
            for ((f, v) in listOf(
                "http://apache.org/xml/features/disallow-doctype-decl" to false,
                "http://xml.org/sax/features/external-general-entities" to false,
                "http://xml.org/sax/features/external-parameter-entities" to false,
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" to false
            )) runCatching { setFeature(f, v) }
        }
        val h = Handler()
        // After parsing, two items with guid "a" dated 100 and null collapse to the one dated 100,
        // because a null date counts as 0L. On a tie, maxBy keeps the first copy, and the stable
        // sort keeps document order among equal dates.
        factory.newSAXParser().parse(InputSource(input), h)
        // Dedupe by GUID: keep the copy with the newest date.
        var items = h.items.groupBy { it.guid }
            .map { (_, dups) -> dups.maxBy { it.date ?: 0L } }
        // Newest first.
        items = items.sortedByDescending { it.date ?: 0L }
        // itunes:author first, managingEditor as the fallback.
        return Feed(h.chTitle?.trim(), (h.chAuthor ?: h.chEditor)?.trim(), h.chImage, h.newFeedUrl?.trim(), h.lang?.trim(), items)
    }

    /**
     * Holds state across SAX callbacks. The channel fields are public so parse can read them
     * afterwards, and parse creates one Handler per call.
     */
    private class Handler : DefaultHandler() {
        var chTitle: String? = null; var chAuthor: String? = null; var chEditor: String? = null; var chImage: String? = null
        var newFeedUrl: String? = null
        var lang: String? = null
        val items = mutableListOf<FeedItem>()

        /**
         * inItem changes what title, image and url mean, and inImage keeps the channel image's url
         * and title apart from the channel's own.
         */
        private var inItem = false
        private var inImage = false
        /**
         * Gates characters(), so text under container elements such as item or channel is never
         * buffered.
         */
        private var collecting = false
        private val sb = StringBuilder()
        private var guid: String? = null; private var title: String? = null; private var date: String? = null
        private var season: String? = null; private var number: String? = null; private var type: String? = null; private var dur: String? = null
        private var url: String? = null; private var mime: String? = null; private var length: String? = null
        /** itunes:image within this item; resolved in finishItem. */
        private var itemImage: String? = null

        /**
         * Matches a case-insensitive prefix, so any URI under the iTunes podcast DTD path counts,
         * not only one exact string.
         */
        private fun isItunes(uri: String?) = uri != null && uri.lowercase().startsWith("http://www.itunes.com/dtds/podcast")

        override fun startElement(uri: String?, local: String, qName: String?, a: Attributes) {
            val plain = uri.isNullOrEmpty()
            val itunes = isItunes(uri)
            when {
                // Every per-item field is cleared here, so no value carries over from the previous
                // item.
                plain && local == "item" -> { inItem = true; guid = null; title = null; date = null; season = null; number = null; type = null; dur = null; url = null; mime = null; length = null; itemImage = null }
                plain && local == "image" && !inItem -> inImage = true
                plain && local == "enclosure" && inItem -> {
                    val t = a.getValue("type")
                    // Only the first enclosure whose type is missing, empty or audio is taken; a
                    // later enclosure, or one typed video/mp4, is ignored.
                    if (url == null && (t == null || t.startsWith("audio") || t.isEmpty())) { url = a.getValue("url"); mime = t; length = a.getValue("length") }
                }
                // The first channel-level itunes:image href wins.
                itunes && local == "image" && !inItem -> if (chImage == null) chImage = a.getValue("href")
                // itunes:image inside an item is the episode's own art; only
                // absolute http(s) URLs are kept.
                itunes && local == "image" && inItem -> if (itemImage == null) itemImage = a.getValue("href")?.trim()?.takeIf { u -> u.startsWith("http") }
            }
            // Each start tag also clears the buffer, so a field's value is only the text after its
            // own start tag.
            collecting = (plain && local in PlainFields) || (itunes && local in ItunesFields)
            sb.setLength(0)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) { if (collecting) sb.append(ch, start, length) }

        override fun endElement(uri: String?, local: String, qName: String?) {
            // This is read before the reset below. For non-field elements the buffer is empty, so
            // v is an empty string.
            val v = sb.toString().trim()
            val plain = uri.isNullOrEmpty()
            val itunes = isItunes(uri)
            when {
                // Item checks come first, so an item's title never reaches the channel-title
                // branch.
                inItem && plain && local == "item" -> { finishItem(); inItem = false }
                inItem && plain && local == "title" -> title = v
                inItem && plain && local == "guid" -> guid = v
                inItem && plain && local == "pubDate" -> date = v
                inItem && itunes && local == "season" -> season = v
                inItem && itunes && local == "episode" -> number = v
                inItem && itunes && local == "episodeType" -> type = v
                inItem && itunes && local == "duration" -> dur = v
                !inItem && plain && local == "image" -> inImage = false
                // Image url, title and itunes:author keep their first value, while managingEditor,
                // language and new-feed-url keep their last.
                !inItem && plain && local == "url" && inImage -> if (chImage == null) chImage = v
                !inItem && plain && local == "title" && !inImage -> if (chTitle == null) chTitle = v
                !inItem && itunes && local == "author" -> if (chAuthor == null) chAuthor = v
                // Channel-level managingEditor; used only when itunes:author is absent.
                !inItem && plain && local == "managingEditor" -> chEditor = v
                !inItem && plain && local == "language" -> lang = v
                !inItem && itunes && local == "new-feed-url" -> newFeedUrl = v
            }
            collecting = false; sb.setLength(0)
        }

        private fun finishItem() {
            val audio = url?.trim().orEmpty()
            // Items without audio and promos are dropped.
            if (audio.isEmpty() || PodPlan.isPromo(audio)) return
            items.add(FeedItem(
                guid = guid?.takeIf { it.isNotBlank() } ?: audio.substringBefore('?'),
                title = title.orEmpty().ifEmpty { "Episode" },
                date = Rfc822.parse(date),
                season = season?.toIntOrNull(),
                number = number?.toIntOrNull(),
                type = type?.lowercase(),
                durSec = Durations.seconds(dur),
                url = audio,
                mime = mime,
                bytes = length?.trim()?.toLongOrNull()?.takeIf { it > 0 },
                image = itemImage
            ))
        }

        companion object {
            val PlainFields = setOf("title", "guid", "pubDate", "managingEditor", "language", "url")
            val ItunesFields = setOf("author", "season", "episode", "episodeType", "duration", "new-feed-url")
        }
    }
}
