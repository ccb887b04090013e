package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref

// Songs from the SD card and from a phone.

private const val GREEN = 0xFF034D33.toInt()
private const val GREY = 0xFF4A4A4A.toInt()
private const val YELLOW = 0xFFFFDA02.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/** The mix that files sent from a phone go into, as the phone's page says. */
private const val FAMILY = "Family audio"

/** The phone drop while its screen is up. */
internal var phoneDrop: PhoneDrop? = null

fun KidActivity.parentCard(col: LinearLayout) {
    heading(col, "Card and phone")
    row(col, "SD card", "Add songs from the player's card") { openCard() }
    row(col, "Send from a phone", "Send audio files from a phone to $FAMILY") { openPhone() }
}

private fun KidActivity.say(col: LinearLayout, s: String) = col.addView(text(s, 15f, GREY), lp(8))

private fun KidActivity.button(col: LinearLayout, label: String, onTap: () -> Unit) {
    col.addView(pill(label, 0, GREEN, WHITE, 15f, 0, 0, 16, onTap),
        LinearLayout.LayoutParams(-2, dp(44)).apply { topMargin = dp(12) })
}

// ─── the SD card ─────────────────────────────────────────────────────────────

/** What the card's pages share: the read ([result] null while reading) and the ticked songs by path. */
private class CardPick {
    var result: SdCard.Result? = null
    var asked = false
    val ticked = LinkedHashMap<String, SdSong>()
}

private fun KidActivity.openCard() {
    val pick = CardPick()
    val build = Ref.ObjectRef<() -> View>()
    readCard(pick)
    // Back from the system's permission question: read again. The hook goes with the page.
    val hook = { if (pages.lastOrNull() === build.element && pick.result == SdCard.Result.NoPermission) readCard(pick) }
    resumeHooks += hook
    build.element = { cardPage(pick, "").apply { whenLeft(this, build.element) { resumeHooks -= hook } } }
    openPage(build.element)
}

/** Reads the card off the main thread; asks for the permission the first time it is missing. */
private fun KidActivity.readCard(pick: CardPick) {
    pick.result = null
    Thread {
        val r = SdCard.read(applicationContext)
        main.post {
            pick.result = r
            if (r == SdCard.Result.NoPermission && !pick.asked) { pick.asked = true; requestPermissions(arrayOf(SdCard.permission()), 9) }
            redraw()
        }
    }.start()
}

/** One folder of the card ("" is its root): subfolders, songs to tick, and the add button. */
private fun KidActivity.cardPage(pick: CardPick, rel: String): View {
    val r = pick.result
    val folder = (r as? SdCard.Result.Songs)?.tree?.find(rel)
    return parentScreen(folder?.name?.ifEmpty { null } ?: "SD card") { col ->
        when {
            r == null -> say(col, "Reading the card…")
            r == SdCard.Result.NoCard -> say(col, "There is no SD card in the player. Put one in, then open this page again.")
            r == SdCard.Result.NoPermission -> {
                say(col, "The player may not read the card yet.")
                button(col, "Allow reading the card") { requestPermissions(arrayOf(SdCard.permission()), 9) }
            }
            folder == null -> say(col, "This folder is no longer on the card.")
            else -> folderRows(col, pick, folder)
        }
    }
}

private fun KidActivity.folderRows(col: LinearLayout, pick: CardPick, folder: SdFolder) {
    col.addView(text(SdText.breadcrumb(folder.rel), 12f, GREY, Typeface.BOLD), lp(8))
    col.addView(text(SdText.cardCount(folder), 14f, GREY), lp(2))
    for (sub in folder.folders) row(col, sub.name, SdText.cardCount(sub)) { openPage { cardPage(pick, sub.rel) } }
    val added = sdAdded()
    // A whole folder: its songs and those of every folder beneath it.
    val free = allSongs(folder).filter { it.path !in added }
    if (free.isNotEmpty()) button(col, SdText.selectLabel(free.map { it.path }, pick.ticked.keys)) {
        if (pick.ticked.keys.containsAll(free.map { it.path })) free.forEach { pick.ticked.remove(it.path) }
        else free.forEach { pick.ticked[it.path] = it }
        redraw()
    }
    for (s in folder.songs) {
        val where = added[s.path]
        val on = s.path in pick.ticked
        row(col, (if (on) "✓ " else "") + s.title, where?.let { "Added to $it" } ?: SdText.mmss(s.durationMs).ifEmpty { null }) {
            if (where != null) return@row
            if (on) pick.ticked.remove(s.path) else pick.ticked[s.path] = s
            redraw()
        }.apply { if (on) background = rounded(YELLOW, 12) }
    }
    if (pick.ticked.isNotEmpty()) button(col, SdText.addLabel(pick.ticked.size)) { openPage { addPage(pick) } }
}

private fun allSongs(f: SdFolder): List<SdSong> = f.songs + f.folders.flatMap { allSongs(it) }

/** Where the ticked songs go: the Music tab, each on its own, or one of the mixes. */
private fun KidActivity.addPage(pick: CardPick): View = parentScreen(SdText.addLabel(pick.ticked.size)) { col ->
    say(col, "Where should they go?")
    row(col, "The Music tab", "Each song on its own") { addSongs(pick, null) }
    for (m in loadMixes()) row(col, m.name, "${m.items.size} items") { addSongs(pick, m) }
}

private fun cardUri(s: SdSong) = SourceKind.FILE.prefix + (s.uri ?: s.path)

private fun KidActivity.addSongs(pick: CardPick, mix: KidActivity.Mix?) {
    val songs = pick.ticked.values.toList()
    if (mix == null) songs.forEach { addShelfLine(it.title, cardUri(it)) }
    else addToMix(mix.id, songs.joinToString("\n") { "${it.title.replace("|", "/")} | ${cardUri(it)}" })
    val where = mix?.name ?: "the Music tab"
    prefs.edit().putString("sdAdded", gson.toJson(sdAdded() + songs.associate { it.path to where })).apply()
    pick.ticked.clear()
    flash(SdText.addedHint(songs.size), false)
    closePage()
}

/** Where each card song went, by path (the "kid" prefs sdAdded map). */
private fun KidActivity.sdAdded(): Map<String, String> = runCatching {
    gson.fromJson<Map<String, String>>(prefs.getString("sdAdded", null) ?: "{}", SdAddedMapTypeToken().type)
}.getOrNull().orEmpty()

// ─── from a phone ────────────────────────────────────────────────────────────

/** PhoneDrop runs while its page is up; leaving the page closes it. */
private fun KidActivity.openPhone() {
    val name = prefs.getString("playerName", "").orEmpty().trim().ifEmpty { "Mixette" }
    val dir = File(filesDir, "phone").apply { mkdirs() }
    val drop = PhoneDrop({ ext -> File(dir, "p${UUID.randomUUID().toString().take(8)}.$ext") }, name)
    val build = Ref.ObjectRef<() -> View>()
    drop.onFile = { item, f -> synchronized(drop) { familyAudio(item.name.substringBeforeLast('.'), f) } }
    drop.onChange = { main.post { if (pages.lastOrNull() === build.element) redraw() } }
    drop.start()
    phoneDrop = drop
    val stop = { drop.stop() }
    destroyHooks += stop
    build.element = {
        phonePage(drop, name).apply {
            whenLeft(this, build.element) {
                drop.stop()
                destroyHooks -= stop
                if (phoneDrop === drop) phoneDrop = null
            }
        }
    }
    openPage(build.element)
}

/** Runs [gone] when the page's view [v] leaves the screen with [build] off the page stack. */
internal fun KidActivity.whenLeft(v: View, build: () -> View, gone: () -> Unit) {
    v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) { if (build !in pages) gone() }
    })
}

/** Puts a file from a phone into the Family audio mix, made when missing; true when it is in. */
private fun KidActivity.familyAudio(title: String, f: File): Boolean {
    val mixes = loadMixes()
    val id = mixes.firstOrNull { it.name == FAMILY }?.id
        ?: ("m" + UUID.randomUUID().toString().take(8)).also { saveMixes(mixes + KidActivity.Mix(it, FAMILY, emptyList())) }
    return addToMix(id, "${title.replace("|", "/")} | ${SourceKind.FILE.prefix}${f.path}").isEmpty()
}

/** The player's address on its Wi-Fi, or null when it is on none. */
private fun KidActivity.wifiIp(): String? {
    @Suppress("DEPRECATION")
    val ip = runCatching { getSystemService(WifiManager::class.java)?.connectionInfo?.ipAddress ?: 0 }.getOrDefault(0)
    return if (ip == 0) null else "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
}

private fun KidActivity.phonePage(drop: PhoneDrop, name: String): View = parentScreen("Send from a phone") { col ->
    val ip = wifiIp()
    when {
        !drop.running -> say(col, "The player could not open its door for phones. Go back and try again.")
        ip == null -> say(col, "The player is not on Wi-Fi. Put it on the phone's Wi-Fi, then open this page again.")
        else -> {
            val address = drop.address(ip)
            say(col, "On the phone, scan this code or open the address in its browser. The phone must be on the same Wi-Fi as $name.")
            PhoneDrop.qr(address, dp(220))?.let { bmp ->
                col.addView(ImageView(this).apply { setImageBitmap(bmp); contentDescription = "Code for $address" },
                    LinearLayout.LayoutParams(dp(220), dp(220)).apply { topMargin = dp(12); gravity = Gravity.CENTER_HORIZONTAL })
            }
            col.addView(text(address, 17f, GREEN, Typeface.BOLD), lp(8))
            say(col, "What the phone sends goes into $FAMILY on $name. Stay on this page until it is all here.")
        }
    }
    if (drop.items.isEmpty()) return@parentScreen
    heading(col, "Arrived")
    if (drop.batch.isNotEmpty()) {
        val done = drop.batchDone()
        say(col, if (done != null) "All ${done.size} files are in: ${done.count { it.state == "done" }} added."
            else "${drop.items.count { it.batch == drop.batch }} of ${drop.batchTotal} files so far.")
    }
    for (i in drop.items.reversed()) {
        val state = when (i.state) {
            "coming" -> if (i.size > 0) "${i.got * 100 / i.size}%" else "Coming"
            "checking" -> "Checking"
            "done" -> "Added"
            else -> "Not added"
        }
        col.addView(text("${i.name} · $state", 15f, GREEN), lp(6))
    }
}
