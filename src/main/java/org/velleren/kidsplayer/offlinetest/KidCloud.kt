/*
 * Builds Music Cloud into the player: grown-ups sign in, search songs, add links and set the
 * service addresses, and the kid plays streamed songs whose plays are logged. tuned() keeps one
 * TunedGlobal per screen and makes it again only when the store id or one of the base addresses
 * changes. The client's keys and the held play logs live in the "tg" prefs through cloudStore.
 * Network calls run on new threads and post their results to main before touching the screen. Play
 * logs are recorded and flushed under playLock, and watchCloud flushes them whenever the network
 * comes back.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

// Music Cloud (Tuned Global): the grown-ups' sign-in, items and service settings, and the kid's
// streamed play with its play logs.

/** Each screen's client, with the settings it was made from. */
private val clouds = WeakHashMap<KidActivity, Pair<List<String>, TunedGlobal>>()

/** Screens that send held play logs when the network comes back. */
private val watched = Collections.newSetFromMap(WeakHashMap<KidActivity, Boolean>())

/** Play logs are recorded and flushed one at a time, so the held queue keeps its order. */
private val playLock = Any()

/** Whether Music Cloud items show to the kid (Services.shown / mixShown). */
fun KidActivity.tgOn(): Boolean = prefs.getBoolean("tgOn", false)

/** The Music Cloud client, made again when its settings ("kid" prefs; blank: Tuned Global's own) change. */
fun KidActivity.tuned(): TunedGlobal {
    // A missing or blank setting falls back to the given default.
    fun base(key: String, default: String) = prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: default
    // The order is the store id, then the sign-in, services and catalogue addresses; TgConfig
    // takes them by index below.
    val keys = listOf(prefs.getString("tgStoreId", "").orEmpty(), base("tgAuth", TgConfig.AUTH),
        base("tgServices", TgConfig.SERVICES), base("tgMetadata", TgConfig.METADATA))
    // Lists compare element by element, so the same four settings reuse the client; changing any
    // one of them, such as tgAuth, makes a new client.
    clouds[this]?.let { (had, tg) -> if (had == keys) return tg }
    val cfg = TgConfig(keys[0], authBase = keys[1], servicesBase = keys[2], metadataBase = keys[3])
    // The new client and its settings replace this screen's old pair.
    return TunedGlobal(cfg, cloudStore()).also { clouds[this] = keys to it }
}

/** The client's keys and the held play logs, in the "tg" prefs. */
private fun KidActivity.cloudStore(): TgStore {
    // A prefs file of its own, apart from the settings prefs.
    val p = getSharedPreferences("tg", Context.MODE_PRIVATE)
    return object : TgStore {
        override fun get(key: String): String? = p.getString(key, null)
        override fun put(key: String, value: String?) {
            // A null value removes the key, and any other value overwrites it.
            p.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }
    }
}

/** What the grown-up or the kid reads when a Music Cloud call fails. */
fun cloudProblem(p: TgProblem): String = when (p) {
    // The when has no else, so every TgProblem needs its own message here.
    TgProblem.NO_KEYS -> "Music Cloud is not set up: its store id is missing."
    TgProblem.OFFLINE -> "Music Cloud can't be reached. Check the connection."
    TgProblem.SIGNED_OUT -> "Music Cloud is signed out. A grown-up can sign in again."
    TgProblem.BAD_LOGIN -> "Wrong user name or password."
    TgProblem.ELSEWHERE -> "Music Cloud is playing on another device. Stop it there first."
    TgProblem.NOT_FOUND -> "Music Cloud doesn't have that."
    TgProblem.SERVER -> "Music Cloud had a problem. Try again later."
}

fun KidActivity.parentCloud(col: LinearLayout) {
    heading(col, "Music Cloud")
    val tg = tuned()
    // The subtitle shows the sign-in state as it was when the settings list was built.
    row(col, "Music Cloud account and songs", if (tg.signedIn) "Signed in as ${tg.account}" else "Not signed in") {
        // These live in the tap's closure, so they survive each redraw of the opened page but
        // start fresh each time the row is tapped.
        var user = ""
        var msg = ""
        var query = ""
        var found = emptyList<TgTrack>()
        openPage {
            parentScreen("Music Cloud") { c ->
                row(c, "Music Cloud for the kid: " + if (tgOn()) "on" else "off",
                    if (tgOn()) "Music Cloud songs show. Tap to hide them." else "Music Cloud songs are hidden. Tap to show them.") {
                    prefs.edit().putBoolean("tgOn", !tgOn()).apply()
                    redraw()
                }
                heading(c, "Account")
                // Read again on each build, so a change to the service settings shows at once.
                val now = tuned()
                if (now.signedIn) {
                    c.addView(text("Signed in as ${now.account}", 15f, 0xFF4A4A4A.toInt()), lp(6))
                    row(c, "Sign out") { now.signOut(); msg = "Signed out."; redraw() }
                } else {
                    // lateinit because the name box's action moves the focus to the password box,
                    // which is made after it.
                    lateinit var pass: EditText
                    val name = cloudField("User name", user) { f -> user = f.text.toString(); pass.requestFocus() }
                    pass = cloudField("Password", "") { f ->
                        user = name.text.toString()
                        val password = f.text.toString()
                        msg = "Signing in…"
                        redraw()
                        // Signs in off the main thread on the client of this build, then posts the
                        // message back.
                        Thread {
                            val r = now.signIn(user, password, Build.MANUFACTURER)
                            main.post {
                                msg = if (r is TgResult.Ok) "Signed in as ${r.value}." else cloudProblem((r as TgResult.Fail).problem)
                                redraw()
                            }
                        }.start()
                    }.apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
                    c.addView(name, lp(6))
                    c.addView(pass, lp(6))
                    // The button runs the password box's action, so a tap and the keyboard take
                    // the same path.
                    c.addView(pill("Sign in", 0, 0xFF034D33.toInt(), 0xFFFFFFFF.toInt(), 16f, 0, 0, 20) { pass.onEditorAction(EditorInfo.IME_ACTION_DONE) },
                        LinearLayout.LayoutParams(-2, dp(44)).apply { topMargin = dp(10) })
                }
                if (msg.isNotEmpty()) c.addView(text(msg, 14f, 0xFF034D33.toInt()), lp(8))

                heading(c, "Add to the kid's music")
                // The search uses the client as it is at the time of the action.
                val words = cloudField("Search songs", query) { f ->
                    val cloud = tuned()
                    val q = f.text.toString().also { query = it }
                    Thread {
                        val r = cloud.searchSongs(q)
                        main.post {
                            // found is replaced only on success; on failure the earlier results
                            // stay listed.
                            if (r is TgResult.Ok) { found = r.value; if (found.isEmpty()) hint("No songs found.") } else hint(cloudProblem((r as TgResult.Fail).problem))
                            redraw()
                        }
                    }.start()
                }
                c.addView(words, lp(6))
                c.addView(pill("Search", 0, 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 15f, 0, 0, 18) { words.onEditorAction(EditorInfo.IME_ACTION_DONE) },
                    LinearLayout.LayoutParams(-2, dp(40)).apply { topMargin = dp(8) })
                // Each result passes "title – artist" and its address to addPage.
                for (t in found) row(c, t.title, "${t.artist} · tap to add") { addPage("${t.title} – ${t.artist}", t.uri) }

                val link = cloudField("tg:playlist:<id>, or Name | tg:playlist:<id>", "") { f -> addCloudLink(f.text.toString()) }
                c.addView(link, lp(14))
                c.addView(pill("Add link", 0, 0xFFE8F5EE.toInt(), 0xFF034D33.toInt(), 15f, 0, 0, 18) { link.onEditorAction(EditorInfo.IME_ACTION_DONE) },
                    LinearLayout.LayoutParams(-2, dp(40)).apply { topMargin = dp(8) })

                heading(c, "Service")
                row(c, "Music Cloud service", "Store id and server addresses") {
                    openPage { parentScreen("Music Cloud service") { s -> cloudSettings(s) } }
                }
            }
        }
    }
}

/** The store id and the three base addresses; each box keeps its value on the keyboard's action. */
private fun KidActivity.cloudSettings(s: LinearLayout) {
    // Index i ties each key and label to its current value and to the box after it.
    val boxes = listOf("tgStoreId" to "Store id", "tgAuth" to "Sign-in address", "tgServices" to "Services address",
        "tgMetadata" to "Catalogue address")
    // The address boxes show the addresses in use, defaults included, while the store id shows the
    // setting as saved.
    val cfg = tuned().cfg
    val now = listOf(prefs.getString("tgStoreId", "").orEmpty(), cfg.authBase, cfg.servicesBase, cfg.metadataBase)
    val fields = ArrayList<EditText>()
    boxes.forEachIndexed { i, (key, label) ->
        s.addView(text(label, 14f, 0xFF4A4A4A.toInt()), lp(12))
        fields += cloudField(label, now[i]) { f ->
            prefs.edit().putString(key, f.text.toString().trim()).apply()
            // By the time a box's action runs, all four boxes exist, so only the last one gets
            // none after it and says "Saved."
            fields.getOrNull(i + 1)?.requestFocus() ?: hint("Saved.")
        }
        s.addView(fields.last(), lp(4))
    }
}

/** A one-line box; [done] runs on the keyboard's action. */
private fun KidActivity.cloudField(hint: String, value: String, done: (EditText) -> Unit): EditText =
    KidEditText(this).apply {
        // this.hint is the box's hint, since the parameter of the same name hides it.
        this.hint = hint
        setText(value)
        setSingleLine(true)
        imeOptions = EditorInfo.IME_ACTION_DONE
        // Returning true consumes the keyboard's action.
        setOnEditorActionListener { _, _, _ -> done(this); true }
    }

/** Adds a Music Cloud link ("Name | tg:playlist:<id>" or the link alone) to the kid's shelf; a playlist's songs are read first. */
private fun KidActivity.addCloudLink(raw: String) {
    // The name is the text before the first '|', or "" when there is no '|'; "Songs |
    // tg:playlist:9" gives "Songs".
    val name = raw.substringBefore('|', "").trim()
    val item = when (val r = TunedLinks.parse(Services.lineAddress(raw))) {
        is LinkResult.Ok -> r.item
        is LinkResult.Problem -> return hint(r.reason)
    }
    val list = TunedLinks.playlistId(item.uri)
    // A single song is added at once, with no call to the service.
    if (list == null) {
        addShelfLine(name.ifEmpty { "Music Cloud song" }, item.uri)
        return hint("Added.")
    }
    val cloud = tuned()
    // A playlist is fetched first; its line is added only when the fetch succeeds, with the song
    // count shown.
    Thread {
        val r = cloud.playlistTracks(list)
        main.post {
            when (r) {
                is TgResult.Ok -> {
                    addShelfLine(name.ifEmpty { "Music Cloud playlist" }, item.uri)
                    hint("Added ${name.ifEmpty { "the playlist" }} (${r.value.size} songs).")
                }
                is TgResult.Fail -> hint(cloudProblem(r.problem))
            }
        }
    }.start()
}

/** Plays a Music Cloud item (a song or a playlist's songs) on the activity's player. */
fun KidActivity.playTuned(name: String, uri: String) {
    // Registers the network watch once per screen, before the first play.
    watchCloud()
    val cloud = tuned()
    val list = TunedLinks.playlistId(uri)
    Thread {
        // A playlist gives its tracks; a song becomes a one-song list with an empty artist, and an
        // address with neither gives an empty list and "No songs to play."
        val songs = if (list != null) cloud.playlistTracks(list)
        else TgResult.Ok(listOfNotNull(TunedLinks.trackId(uri)?.let { TgTrack(it, name, "", 0) }))
        main.post {
            when (songs) {
                is TgResult.Ok -> if (songs.value.isEmpty()) hint("No songs to play.") else playTunedSong(name, uri, list, songs.value, 0)
                is TgResult.Fail -> hint(cloudProblem(songs.problem))
            }
        }
    }.start()
}

/** Streams song [i] of [songs] through the address Music Cloud gives, with next and previous. */
private fun KidActivity.playTunedSong(name: String, uri: String, list: String?, songs: List<TgTrack>, i: Int) {
    val cloud = tuned()
    val song = songs[i]
    Thread {
        // Each song's stream address is asked for just before it plays.
        val url = cloud.streamUrl(song.id, Build.MANUFACTURER)
        main.post {
            // Only ELSEWHERE passes true to flash.
            if (url is TgResult.Fail) return@post flash(cloudProblem(url.problem), url.problem == TgProblem.ELSEWHERE)
            val address = (url as TgResult.Ok).value
            // next plays song i + 1 and is null on the last song; with 3 songs, i = 2 gives null,
            // and the end calls storyEnded(false).
            val next = if (i + 1 < songs.size) { { playTunedSong(name, uri, list, songs, i + 1) } } else null
            // The audio source is the stream address; the fourth lambda logs the play and redraws,
            // and the fifth goes on to the next song or ends the story.
            playStoryParts(song.title.ifEmpty { name }, uri, 1, { _, mp -> mp.setDataSource(address) },
                { logTunedPlay(song, list); redraw() }, { if (next != null) next() else storyEnded(false) })
            onNext = next
            // There is no previous on the first song.
            onPrevious = if (i > 0) { { playTunedSong(name, uri, list, songs, i - 1) } } else null
        }
    }.start()
}

/** Logs one play (TgPlayLog holds it while it can't be sent), off the main thread. */
private fun KidActivity.logTunedPlay(song: TgTrack, list: String?) {
    // A fresh TgPlayLog over the current client and the "tg" store.
    val log = TgPlayLog(tuned(), cloudStore())
    // A START event at offset 0, with a new random id, the playlist id or null, and the wall-clock
    // time.
    val e = TgPlayEvent(song.id, TgPlayEvent.START, 0, UUID.randomUUID().toString(), list, System.currentTimeMillis())
    // Off the main thread; playLock keeps a record from running during a flush.
    Thread { synchronized(playLock) { log.record(e) } }.start()
}

/** Sends the held play logs whenever the network comes back, while this screen lives. */
private fun KidActivity.watchCloud() {
    // Set.add is false when the screen is already watched, so each screen registers only one
    // callback.
    if (!watched.add(this)) return
    val cm = getSystemService(ConnectivityManager::class.java)
    val back = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The client is made on the main thread, like every other tuned() call; only the flush
            // runs on its own thread.
            main.post {
                val log = TgPlayLog(tuned(), cloudStore())
                Thread { synchronized(playLock) { log.flush() } }.start()
            }
        }
    }
    cm.registerDefaultNetworkCallback(back)
    // The callback is unregistered when the screen is destroyed.
    destroyHooks.add { cm.unregisterNetworkCallback(back) }
}
