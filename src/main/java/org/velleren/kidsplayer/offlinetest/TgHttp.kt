package org.velleren.kidsplayer.offlinetest

import java.net.HttpURLConnection
import java.net.URL

/**
 * Minimal HTTP layer the client talks through, over HttpURLConnection: one
 * request in, status + raw body out. Anything above it (headers, JSON bodies)
 * is the client's concern.
 *
 * Connection trouble returns code -1 rather than throwing: "could not reach the
 * service" is a value, not a crash.
 */
open class TgHttp {
    data class Reply(val code: Int, val body: String)

    open fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String? = null,
        contentType: String? = null,
    ): Reply = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.instanceFollowRedirects = true
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        conn.setRequestProperty("Accept", "application/json")
        /**
         * A POST with no body still opens the output stream and writes zero bytes, so it goes out
         * with an empty body rather than none.
         */
        if (body != null || method == "POST") {
            conn.doOutput = true
            if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
            conn.outputStream.use { it.write((body ?: "").toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        /**
         * On 4xx/5xx the body comes from errorStream, because inputStream throws there.
         * errorStream can be null, which gives empty text.
         */
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        conn.disconnect()
        Reply(code, text)
    } catch (e: Exception) {
        // Any exception, including a malformed URL, lands here as code -1 with an empty body.
        Reply(-1, "")
    }
}
