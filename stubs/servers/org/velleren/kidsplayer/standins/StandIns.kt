/*
 * Stand-in servers on this machine, for the start and the tests: one HTTPS server on
 * 127.0.0.1:443 that hands each request to the stand-in of the host it names. The JVM reaches it
 * through the hosts file stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate that the
 * build makes with keytool (target/standins.jks, -Djavax.net.ssl.trustStore).
 */
package org.velleren.kidsplayer.standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {
    private val hosts = ConcurrentHashMap<String, HttpHandler>()
    private var server: HttpsServer? = null

    /** Where the stand-ins keep their state for a run; each may read and write files here. */
    val dir: File get() = File("target/standins").apply { mkdirs() }

    /** Serves [name]'s requests with [handler]. */
    fun host(name: String, handler: HttpHandler) { hosts[name] = handler }

    /** Starts the server once and registers every stand-in. */
    @Synchronized
    fun start() {
        if (server != null) return
        ALL.forEach { it() }
        val ks = KeyStore.getInstance("JKS")
        FileInputStream(System.getProperty("standins.keystore", "target/standins.jks")).use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASS)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        // The address the hosts file gives the names (127.0.0.1; another loopback address lets two runs go side by side).
        val ip = System.getProperty("jdk.net.hosts.file")?.let { File(it).readText().trim().substringBefore(' ') } ?: "127.0.0.1"
        val s = HttpsServer.create(InetSocketAddress(ip, 443), 50)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            runCatching {
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                val h = hosts[host]
                if (h == null) send(ex, 404, "no stand-in for $host") else h.handle(ex)
            }.onFailure { runCatching { send(ex, 500, it.toString()) } }
            ex.close()
        }
        s.start()
        server = s
    }

    /** The stand-ins, each registering its hosts. */
    private val ALL: List<() -> Unit> = listOf(
        MusicCloud::register,
        WebSite::register,
        PodcastDirectory::register,
        FeedHost::register,
        LyricsHost::register,
        SpotifyWeb::register,
        SdCardStandIn::register,
    )

    private val PASS = "standins".toCharArray()

    fun send(ex: HttpExchange, code: Int, body: String, type: String = "text/plain; charset=utf-8") =
        send(ex, code, body.toByteArray(), type)

    fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") { ex.sendResponseHeaders(code, -1); return }
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    /** Sends [body] whole, or the part a Range header asks for as 206 with its Content-Range. */
    fun sendRanged(ex: HttpExchange, body: ByteArray, type: String, etag: String? = null) {
        etag?.let { ex.responseHeaders.set("ETag", it) }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")
        val ifRange = ex.requestHeaders.getFirst("If-Range")
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (m == null || (ifRange != null && etag != null && ifRange != etag)) { send(ex, 200, body, type); return }
        val from = m.groupValues[1].toLong()
        val to = m.groupValues[2].toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
        if (from >= body.size) {
            ex.responseHeaders.set("Content-Range", "bytes */${body.size}")
            send(ex, 416, ByteArray(0), type); return
        }
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${body.size}")
        send(ex, 206, body.copyOfRange(from.toInt(), to.toInt() + 1), type)
    }

    /** The query's parameters, decoded. */
    fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    fun body(ex: HttpExchange): String = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
}
