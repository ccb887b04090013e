/*
 * Runs a small HTTP/1.1 server over plain sockets that serves one upload page and takes audio
 * files posted from a phone on the same network, one file per connection. An accept thread starts
 * a new thread for each connection; handle parses the request line and headers, then sends the
 * page, hands the body to receive, or refuses. receive streams the body into a file from newFile,
 * keeps an Item in items up to date and calls onChange at each visible step, then offers the file
 * to onFile. batch, batchTotal and batchDone let the screen tell when a whole batch the page
 * announced has finished. Every reply closes its connection.
 */
package org.velleren.kidsplayer.offlinetest

import android.graphics.Bitmap
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.asKotlinRandom

/** A small web server on the local network: a phone that has the address (with its random key) gets an upload page and sends audio files to the player. */
class PhoneDrop(
    private val newFile: (ext: String) -> File,
    private val playerName: String,
) {
    /**
     * Shared helpers and limits that need no server instance, so the screen can log or draw the
     * code before start.
     */
    companion object {
        const val TAG = "PixPhone"
        /**
         * Lowercased extensions that receive accepts; any other extension is refused with 415
         * before a byte of the body is stored.
         */
        val EXTS = setOf("", "", "", "", "", "", "", "", "")
        /**
         * 400 × 1024 × 1024 = 419,430,400 bytes, checked against the header length, the size in
         * the query, and the running byte count.
         */
        const val MAX_BYTES = 400L * 1024 * 1024
        /**
         * 32 letters and digits, so a 5-character key has 32^5 = 33,554,432 possible values.
         */
        private val KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toList() // readable, no 0/O, 1/l

        /**
         * Any throw from Log.i is swallowed, so logging can never end a request or the accept
         * loop.
         */
        fun log(s: String) { try { Log.i(TAG, s) } catch (_: Throwable) {} }

        /** A QR bitmap for [text], or null. */
        fun qr(text: String, px: Int): Bitmap? = try {
            // The matrix is asked for at px by px with a one-module margin; the bitmap then takes
            // the matrix's own width and height, and any failure, such as text too long to encode,
            // gives null.
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px,
                mapOf(EncodeHintType.MARGIN to 1))
            Bitmap.createBitmap(m.width, m.height, Bitmap.Config.RGB_565).also { b ->
                for (y in 0 until m.height) for (x in 0 until m.width)
                    // Opaque black for a set module and opaque white otherwise; RGB_565 keeps no
                    // alpha, which these colours do not need.
                    b.setPixel(x, y, if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        } catch (_: Throwable) { null }
    }

    /** One file as the phone sends it. */
    class Item(val name: String, val size: Long, val batch: String = "") {
        /**
         * Written by the request thread and read by the screen, hence volatile; batchDone treats
         * both "done" and "" as finished.
         */
        @Volatile var state = "coming" // coming | checking | done, or "" when it failed
        /**
         * Bytes written to the file so far; receive compares it with the header length to decide
         * if the file arrived whole.
         */
        @Volatile var got: Long = 0
        @Volatile var savedAs: String? = null
    }

    /** Hands a received file to the player; true if the player took it. */
    var onFile: ((Item, File) -> Boolean)? = null
    /**
     * Called from request threads and from the accept thread after a reopen, never on a thread
     * chosen by the listener.
     */
    var onChange: (() -> Unit)? = null
    /**
     * Copy-on-write so the screen can iterate while request threads append; receive adds each item
     * before its body is read.
     */
    val items = CopyOnWriteArrayList<Item>()
    // The batch the phone is sending now, and how many files it said the batch has.
    @Volatile var batch = ""; private set
    /**
     * Taken from the first request of a batch; later files of the same batch do not change it.
     */
    @Volatile var batchTotal = 0; private set

    /**
     * Drawn once per instance with SecureRandom, so the key stays the same across stop, start and
     * the automatic reopen.
     */
    val key = SecureRandom().asKotlinRandom().let { r -> List(5) { KEY_CHARS.random(r) } }.joinToString("")
    @Volatile private var server: ServerSocket? = null
    @Volatile var port = 0
        private set

    /**
     * False before the first start, after stop, and while a dead socket is being replaced.
     */
    val running get() = server?.isClosed == false

    /** The files of the current batch once all of them have arrived and none is still on its way, else null. */
    fun batchDone(): List<Item>? {
        // Both volatiles are read once, so a new batch arriving mid-check cannot pair one batch's
        // id with another's count.
        val own = batch; val total = batchTotal
        if (own.isEmpty() || total <= 0) return null
        // A cancelled or refused file says ""; it is finished, as far as sending it goes.
        val files = items.filter { it.batch == own }
        // Example: total 3 with two items "done" and one "" gives the list of three; if one is
        // still "checking", or only two have arrived, the result is null.
        return if (files.size >= total && files.all { it.state == "done" || it.state == "" }) files else null
    }

    /** Start listening. Tries port 8080 first, then any free port. */
    fun start(): Boolean {
        // Calling start again while listening is a no-op that still reports success.
        if (running) return true
        // If 8080 is taken, port 0 lets the system pick a free port; if both fail nothing changes
        // and the result is false.
        val s = runCatching { ServerSocket(8080) }.recoverCatching { ServerSocket(0) }.getOrNull() ?: return false
        server = s
        port = s.localPort
        log("open on port $port")
        // The accept loop runs on its own thread, so start returns at once and port is already set
        // for address.
        Thread({
            // One bad accept must not end the server; 20 in a row do.
            var misses = 0
            while (!s.isClosed) {
                val c = try { s.accept() } catch (t: Throwable) {
                    // A closed socket here means stop was called, so the loop ends without
                    // counting a miss.
                    if (s.isClosed) break
                    log("accept failed: $t")
                    // With the 250 ms pause below, 20 straight failures give up after about five
                    // seconds.
                    if (++misses >= 20) break
                    try { Thread.sleep(250) } catch (_: Throwable) {}
                    continue
                }
                // Only consecutive failures count: one good accept starts the count again.
                misses = 0
                // Each connection gets its own thread, so a slow upload never blocks the page load
                // or other uploads; the socket is closed whether or not handle threw.
                Thread({ try { handle(c) } catch (t: Throwable) { log("request failed: $t") }
                    try { c.close() } catch (_: Throwable) {} }, "PixPhoneReq").start()
            }
            // If the socket died under us rather than being stopped, open again once.
            if (server === s && !s.isClosed) {
                try { s.close() } catch (_: Throwable) {}
                server = null
                log("stopped listening, opening again")
                try { Thread.sleep(500) } catch (_: Throwable) {}
                // server is null now, so running is false and start opens a fresh socket, trying
                // 8080 again first.
                start()
                // address and the QR drawn from it depend on port, which may differ after the
                // reopen.
                onChange?.invoke() // the port may have moved: tell the screen to redraw the code
            }
        }, "PixPhone").start()
        return true
    }

    /**
     * Closing the socket makes the blocked accept throw; the loop then sees it closed, and with
     * server null it does not reopen.
     */
    fun stop() { server?.let { try { it.close() } catch (_: Throwable) {}; log("closed") }; server = null }

    /** ip + this session's address. */
    fun address(ip: String) = "http://$ip:$port" + "" + key

    /**
     * Serves exactly one request; the caller closes the socket after it returns or throws.
     */
    private fun handle(c: Socket) {
        // Every read waits at most 30 s; a stalled upload then throws inside receive and ends as a
        // cut-off file instead of holding the thread.
        c.soTimeout = 30_000
        val inp = BufferedInputStream(c.inputStream)
        val out = c.outputStream
        // A connection that closes or sends an overlong first line gets no reply at all.
        val req = readLine(inp) ?: return
        val headers = HashMap<String, String>()
        // Headers end at the first empty line; names are lowercased and trimmed, a repeated name
        // keeps its last value, and lines without a colon after the first character are skipped.
        while (true) {
            val h = readLine(inp) ?: return
            if (h.isEmpty()) break
            val i = h.indexOf(':')
            if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
        }
        val parts = req.split(*charArrayOf())
        // A request line with fewer than two parts cannot carry a path.
        if (parts.size < 2) return reply(out, 400, "text/plain", "bad request")
        val method = parts[0]; val full = parts[1]
        // The query is empty when there is no '?'.
        val path = full.substringBefore('?'); val query = full.substringAfter('?', "")
        val base = "" + key
        // The page answers with or without a trailing slash; other methods on that path fall
        // through.
        val isPage = method == "GET" && (path == base || path == base + "/")
        val isUpload = method == "POST" && path == base + ""
        val isTheirs = path.startsWith("")
        log("$method ${if (path.endsWith("")) "song" else "page"} from ${c.inetAddress?.hostAddress}")
        // The live page and upload are tested first, so a path with the right prefix but an old
        // key lands on the 403 branch.
        when {
            isPage -> reply(out, 200, "text/html; charset=utf-8", page())
            isUpload -> receive(inp, out, headers, query)
            isTheirs -> { // a stale code: not our live key
                log("refused: wrong address $path")
                if (method == "POST") { // the page reads json on every reply, not just the 200
                    // Only a length in 1..MAX_BYTES is drained; any other value becomes 0, which
                    // drainOrClose skips.
                    val len = headers["content-length"]?.toLongOrNull()?.takeIf { it in 1..MAX_BYTES } ?: 0L
                    drainOrClose(inp, len)
                }
                reply(out, 403, if (method == "POST") "application/json" else "text/plain",
                    if (method == "POST") """{"ok":false,"why":"This code is old. Scan the code on Mixette again."}"""
                    else "This code is old. Scan the code on Mixette again.")
            }
            else -> reply(out, 404, "text/plain", "Scan the code on Mixette.")
        }
    }

    /**
     * Runs on the request thread through the whole upload and the onFile call, and sends the one
     * reply itself.
     */
    private fun receive(inp: InputStream, out: OutputStream, h: Map<String, String>, query: String) {
        // Pairs without '=' get an empty value, and a repeated key keeps its last value.
        val q = query.split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        // A malformed percent escape makes decode throw, which leaves the name empty and leads to
        // the not-audio refusal.
        val name = runCatching { URLDecoder.decode(q[""] ?: "", "UTF-8") }.getOrDefault("")
        // Only the text after the last '/' or '\' is kept, trimmed and cut to 120 characters:
        // "a/b\c.MP3" becomes "c.MP3" with ext "mp3".
        val safe = name.substringAfterLast('/').substringAfterLast('\\').trim().take(120)
        val ext = safe.substringAfterLast('.', "").lowercase()
        // A chunked body has no length: it is read until the closing chunk.
        val chunked = h["transfer-encoding"]?.lowercase()?.contains("chunked") == true
        // -1 means unknown: a chunked body, or a missing or non-numeric Content-Length.
        val length = if (chunked) -1L else (h["content-length"]?.toLongOrNull() ?: -1L)
        // The file size: the header length when above zero, else the one in the query.
        val need = when { length > 0 -> length; else -> q[""]?.toLongOrNull() ?: -1L }
        log("song .${ext}: length=${h["content-length"]} chunked=$chunked expect=${h["expect"]} size=$need")
        // Answer Expect: 100-continue before reading the body.
        if (h["expect"]?.lowercase() == "100-continue")
            { out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()); out.flush() }
        // Headers and body share one buffered stream, so the body starts right after the empty
        // header line.
        val body: InputStream = if (chunked) Chunked(inp) else inp
        // Every refusal reads the body off before replying.
        if (safe.isEmpty() || ext !in EXTS) {
            // A non-chunked body with no usable length is left unread here, since drainOrClose
            // skips it.
            log("refused: not audio")
            drainOrClose(body, length, chunked)
            return reply(out, 415, "application/json", """{"ok":false,"why":"Not an audio file"}""")
        }
        // Example: a chunked upload whose query size says 500 MB is refused here; with no size it
        // passes, and the running count below enforces the limit.
        if ((!chunked && length <= 0) || length > MAX_BYTES || need > MAX_BYTES) {
            log("refused: length $length")
            drainOrClose(body, length, chunked)
            // A file with no usable length is not "too big": say so.
            val msg = if (length <= MAX_BYTES && need <= MAX_BYTES)
                """{"ok":false,"why":"Mixette could not read it, try again"}"""
            else """{"ok":false,"why":"Too big (over 400 MB)"}"""
            // Both refusals here use 413, whichever message is chosen.
            return reply(out, 413, "application/json", msg)
        }

        // The batch id is cut to 24 characters, and the count is clamped to 0..10000, with 0 when
        // missing or not a number.
        val batch = (q[""] ?: "").take(24); val total = (q[""] ?: "").toIntOrNull()?.coerceIn(0,10000) ?: 0
        // A new id replaces the tracked batch and its count; an empty id or the current id leaves
        // both as they are.
        if (batch.isNotEmpty() && batch != this.batch) { this.batch = batch; batchTotal = total }
        // size is need, so it is -1 when neither the header nor the query gave a length.
        val rec = Item(safe, need, batch)
        items += rec; onChange?.invoke()
        log("receiving .$ext, ${need / 1_048_576}" + "")
        // The last 5% step reported, so onChange runs about 21 times per file rather than once per
        // read.
        var shown = -1 // 5% steps
        val f = newFile(ext)
        val whole = try {
            f.outputStream().use { fileOut ->
                val buf = ByteArray(64 * 1024)
                // With a known length the loop stops at exactly that many bytes, never reading
                // past this body.
                while (if (length >= 0) rec.got < length else true) {
                    // Each read is capped to what is left of the body, or to the buffer size when
                    // the length is unknown.
                    val n = body.read(buf, 0, if (length < 0) buf.size else minOf(buf.size.toLong(), length - rec.got).toInt())
                    if (n < 0) break
                    // The throw lands in the catch below, so the partial file is deleted and the
                    // phone is told it was cut off.
                    if (rec.got + n > MAX_BYTES) { throw IllegalStateException("over 400 MB") } // chunked has no length: hold the line too
                    fileOut.write(buf, 0, n); rec.got += n
                    // Example: need 1,000,000 and got 250,000 give step 5, logged as 25% only when
                    // the step is a multiple of 4; with no size the step stays -1, equal to shown,
                    // so no progress calls happen.
                    val step = if (need <= 0) -1 else ((rec.got * 20) / need).toInt().coerceAtMost(20)
                    if (step != shown) { shown = step; onChange?.invoke()
                        if (step % 4 == 0) log("received ${step * 5}%") }
                }
                // Whole means exactly length bytes, or for a chunked body at least one byte plus
                // the closing chunk; a stream that ended early gives false.
                if (length >= 0) rec.got == length else rec.got > 0 && (body as Chunked).finished
            }
        } catch (t: Throwable) {
            // The use block has already closed the file when this runs, so the delete below can
            // remove it.
            log("read failed: $t"); false
        }
        if (!whole) {
            // "" marks the item finished for batchDone, so one failed file does not keep its batch
            // waiting forever.
            f.delete(); rec.state = ""; onChange?.invoke()
            log("cut off after ${rec.got / 1024}" + "")
            return reply(out, 400, "application/json", """{"ok":false,"why":"cut off"}""")
        }
        // onFile runs on this thread, so the phone's reply waits until the player has taken or
        // refused the file.
        rec.state = "checking"; onChange?.invoke()
        // A missing callback, a false result and a throw all count as not added.
        val added = try { onFile?.invoke(rec, f) == true } catch (t: Throwable) { false }
        // A refused file is deleted; an added one is left where it is for the player to keep.
        if (!added) f.delete()
        rec.state = if (added) "done" else ""; onChange?.invoke()
        log("${if (added) "added" else "could not play"}: ${rec.got / 1024}" + "" + ext)
        // A refusal by the player still gets status 200, with ok false and a reason in the JSON
        // the page reads.
        reply(out, 200, "application/json", if (added) """{"ok":true}""" else """{"ok":false,"why":"Mixette could not play it"}""")
    }

    /**
     * Reads a refused body so the phone has finished sending before the reply comes; the stream
     * itself stays open.
     */
    private fun drainOrClose(inp: InputStream, len: Long, chunked: Boolean = false) {
        // Non-chunked bodies with no length, or over 1 GiB, are not read at all.
        if (!chunked && (len <= 0 || len > 1024 * 1024 * 1024)) return // no length, or too much to read: leave it unread
        // A chunked body is read up to its closing chunk, at most 1 GiB.
        val buf = ByteArray(64 * 1024); var left = if (chunked) 1L shl 30 else len
        // A body that ends early stops the loop; a read timeout throws out to handle.
        while (left > 0) { val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt()); if (n < 0) break; left -= n }
    }

    /**
     * Content-Length is the byte count of the UTF-8 body, which differs from its character count
     * for non-ASCII text.
     */
    private fun reply(out: OutputStream, code: Int, type: String, body: String) {
        val b = body.toByteArray()
        // A code not listed gets the Bad Request reason text.
        val status = when (code) { 200 -> ""; 400 -> "Bad Request"; 403 -> "Forbidden"; 404 -> "Not Found"; 413 -> "Too Large"; 415 -> "Unsupported"; else -> "Bad Request" }
        // One reply per connection: it is closed after every reply.
        val head = "HTTP/1.1 $code $status\r\nContent-Type: $type\r\nContent-Length: ${b.size}\r\n"+"Cache-Control: no-store\r\nConnection: close\r\n\r\n"
        // The flush pushes the whole reply out before handle returns and the socket is closed.
        out.write(head.toByteArray()); out.write(b); out.flush()
    }

    // byte at a time, and not only for the headers: the upload body is read from this same stream.
    private fun readLine(inp: InputStream): String? {
        // Reads one byte at a time so the buffered stream never holds body bytes beyond the line;
        // each byte becomes one char, EOF before any byte gives null, and a line past about 8 KB
        // gives null too.
        val sb = StringBuilder(); while (true) { val b = inp.read(); if (b < 0) return if (sb.isEmpty()) null else sb.toString(); if (b == '\n'.code) return sb.toString().trimEnd(*charArrayOf()); if (sb.length > 8192) return null; sb.append(b.toChar()) }
    }

    /** Reads a chunked-transfer body as plain bytes; [finished] once the zero-size chunk has come. */
    private inner class Chunked(private val src: InputStream) : InputStream() {
        /**
         * Set only when the zero-size chunk is read; receive needs it to tell a complete chunked
         * body from one cut off.
         */
        var finished = false; private set
        /**
         * Bytes still to come in the current chunk; 0 means the next read begins with a size line.
         */
        private var left = 0L
        /**
         * Masks with 0xff so a byte of value 255 is returned as 255, not as -1.
         */
        override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, n: Int): Int {
            // After the last chunk every read reports end of stream, even if the connection holds
            // more bytes.
            if (finished) return -1
            if (left == 0L) {
                val size = readLine(src) ?: return -1
                // The size is hex with any ';' extension dropped: "1a;x=y" means 26 bytes; a line
                // that does not parse ends the stream with finished still false.
                left = size.substringBefore(';').trim().toLongOrNull(16) ?: return -1
                // Trailer lines are skipped up to the empty line that ends the body.
                if (left == 0L) { finished = true; while (readLine(src)?.isNotEmpty() == true) {}; return -1 }
            }
            // A read never crosses a chunk boundary, so the next size line is never read as data.
            val r = src.read(b, off, minOf(n.toLong(), left).toInt())
            if (r < 0) return -1
            left -= r
            // Consumes the CRLF after each chunk's data so the next read starts at a size line.
            if (left == 0L) readLine(src) // the line end that closes the chunk
            return r
        }
    }

    // One short self-contained page: pick files, send them one by one, and say plainly how it ended.
    private fun page(): String = """<!doctype html><html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>Send to Mixette</title><style>
body{margin:0;font-family:-apple-system,system-ui,Roboto,sans-serif;background:#fff;color:#1A1A1A}
main{max-width:480px;margin:0 auto;padding:24px 20px 32px}
h1{margin:0;font-size:24px;color:#034D33}.sub{color:#4A4A4A;font-size:15px;margin-top:2px}
.pick{display:flex;align-items:center;justify-content:center;height:56px;border-radius:28px;background:#E8F5EE;color:#034D33;font-size:17px;font-weight:700;margin-top:20px;cursor:pointer}
input{display:none}.lab{margin-top:18px;font-size:13px;font-weight:700;letter-spacing:.06em;color:#05A069}
.row{display:flex;align-items:center;gap:10px;min-height:52px;border-bottom:1px solid #ECECE8}
.tx{flex:1;min-width:0;padding:6px 0}.nm{font-weight:700;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}.msg{font-size:14px;margin-top:2px}.st{font-size:14px;color:#4A4A4A;white-space:nowrap}
.ok{color:#05A069;font-weight:700}.bad{color:#B3261E;font-weight:700}
.x{width:44px;height:44px;border:0;border-radius:22px;background:#E8F5EE;color:#034D33;font-size:22px;margin:0 0 0 6px;flex:none}
button{width:100%;height:56px;border:0;border-radius:28px;background:#034D33;color:#fff;font-size:17px;font-weight:700;margin-top:22px}
button:disabled{opacity:.4}button.more{background:#E8F5EE;color:#034D33}
.done{display:flex;gap:12px;align-items:center;background:#034D33;color:#fff;border-radius:18px;padding:16px 18px;margin-top:22px;line-height:20px}.done b{font-size:18px}.done .t{font-size:15px;opacity:.92}
.ck{width:40px;height:40px;flex:none;border-radius:20px;background:#05A069;color:#fff;font-size:22px;font-weight:700;display:flex;align-items:center;justify-content:center}[hidden]{display:none!important} /* .done's display:flex beat the hidden attribute, so an empty green box showed on arrival */.note{font-size:13px;color:#4A4A4A;text-align:center;margin-top:12px;line-height:18px}
</style></head><body><main>
<h1>Send to Mixette</h1><div class="sub">${playerName.replace("&","").replace("<","").replace(">","").replace("\"","&quot;")}</div>
<label class="pick" for="f">+ Choose files</label><input id="f" type="file" multiple accept="audio/*,.mp3,.m4a,.aac,.wav,.ogg,.flac,.opus">
<div class="lab" id="lab" hidden></div><div id="list"></div>
<div class="done" id="done" role="status" hidden><span class="ck">&#10003;</span><div><b></b><br><span class="t"></span></div></div>
<button id="go" disabled>Send to Mixette</button>
<div class="note">Your files go straight from this phone to the player, over your home Wi-Fi.<br>Leave the player on the screen with the code until every file says On Mixette.</div>
</main><script>
var files=[],busy=false,stop=false,cur=null,batch='',total=0,ended=false,sent=0,asked=0,dn=document.getElementById('done'),f=document.getElementById('f'),list=document.getElementById('list'),go=document.getElementById('go'),lab=document.getElementById('lab');
function mb(n){return (n/1048576).toFixed(1)+' MB'}
function draw(){list.innerHTML='';var t=0;files.forEach(function(x,i){t+=x.f.size;var r=document.createElement('div');r.className='row';
var tx=document.createElement('div');tx.className='tx';var n=document.createElement('div');n.className='nm';n.textContent=x.f.name;tx.appendChild(n);r.appendChild(tx);
if(x.cls==='bad'){var m=document.createElement('div');m.className='msg bad';m.textContent=x.st;tx.appendChild(m)}else{var s=document.createElement('div');s.className='st '+(x.cls||'');s.textContent=x.st||mb(x.f.size);r.appendChild(s)}
if(!x.done){var c=document.createElement('button');c.className='x';c.setAttribute('aria-label','Remove '+x.f.name);c.textContent='\u00d7';c.onclick=function(){if(x.q){x.q.abort()}else{files.splice(files.indexOf(x),1);draw()}};r.appendChild(c)}
list.appendChild(r)});
var left=files.filter(function(x){return !x.done}).length;
lab.hidden=!files.length;lab.textContent=files.length+' CHOSEN \u00b7 '+mb(t);go.disabled=!busy&&!left&&!ended;go.textContent=busy?'Stop sending':(ended&&!left?'Send more':'Send '+left+' to Mixette');go.className=ended&&!left&&!busy?'more':'';
// Something that marks the end.
dn.hidden=!ended||busy;if(ended&&!busy){var miss=asked-sent;
dn.querySelector('b').textContent=!miss?'All done':(sent?sent+' of '+asked+' are on Mixette':'Nothing was sent');
dn.querySelector('span.t').textContent=!miss?(sent===1?'1 file is':sent+' files are')+' on '+document.querySelector('.sub').textContent+', in Family audio. You can close this page.':miss+(miss===1?' was':' were')+' not sent. Tap Send to try again.';
dn.querySelector('.ck').hidden=!!miss}}
f.onchange=function(){if(ended){files=files.filter(function(x){return !x.done});ended=false}for(var i=0;i<f.files.length;i++)files.push({f:f.files[i]});f.value='';draw()};
var OK=['mp3','m4a','aac','wav','ogg','flac','opus','m4b','mp4'];
function ext(n){var i=n.lastIndexOf('.');return i<0?'':n.slice(i+1).toLowerCase()}
function one(x){if(OK.indexOf(ext(x.f.name))<0){x.st='Not an audio file';x.cls='bad';x.done=true;draw();return Promise.resolve()}
return new Promise(function(res){var q=new XMLHttpRequest();x.q=q;var seen=Date.now(),last=-1;
var dog=setInterval(function(){if(Date.now()-seen>60000){q.abort();x.st='Stopped: nothing moved for a minute';x.cls='bad'}},5000);
function end(){clearInterval(dog);x.q=null;draw();res()}
q.open('POST','/s/$key/up?n='+encodeURIComponent(x.f.name)+'&s='+x.f.size+'&b='+batch+'&of='+total);x.st='Starting...';x.cls='';draw();
q.upload.onprogress=function(e){if(e.lengthComputable&&e.loaded!==last){last=e.loaded;seen=Date.now();x.st=Math.round(e.loaded*100/e.total)+'%';draw()}};
q.onload=function(){var j={};try{j=JSON.parse(q.responseText)}catch(e){}if(j.ok){x.done=true;x.st='On Mixette';x.cls='ok'}else{x.st=j.why||'Not sent';x.cls='bad'}end()};
q.onerror=function(){x.st='Not sent: is the player still showing the code?';x.cls='bad';end()};
q.onabort=function(){if(!x.cls){x.st='Cancelled';x.cls='bad'}end()};q.send(x.f)})}
go.onclick=async function(){if(busy){stop=true;files.forEach(function(x){if(x.q)x.q.abort()});return}
if(ended&&!files.some(function(x){return !x.done})){f.click();return} // Send more
busy=true;stop=false;ended=false;draw();
var todo=files.filter(function(x){return !x.done}).sort(function(a,b){return a.f.size-b.f.size}); // small ones first: one big file never holds up the rest
batch=Date.now().toString(36);total=todo.filter(function(x){return OK.indexOf(ext(x.f.name))>=0}).length;
for(var i=0;i<todo.length&&!stop;i++){await one(todo[i])}
busy=false;if(!stop){ended=true;sent=todo.filter(function(x){return x.cls==='ok'}).length;asked=todo.length}draw()};
</script></body></html>"""

}
