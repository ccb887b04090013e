/*
 * Guards the grown-ups' area with a PIN and runs the player's link with the website. gate opens a
 * PIN page on the page stack, and once the PIN passes it removes that page and runs the caller's
 * action. swapPage replaces pages in place through choosing, confirming and forgot-PIN, with try
 * counts kept in prefs. startLink ticks countTime each second and triggers syncNow, which runs
 * linkRound on one worker at a time. linkRound reports, applies the limit and grants, runs ops,
 * copies family files and may wipe the player; its SAME, CHANGED or CLEARED result decides the
 * redraw.
 */
package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.os.StatFs
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The grown-ups' gate and the website link.

private const val VERSION = BuildConfig.VERSION_NAME
private const val GREEN = 0xFF034D33.toInt()
private const val GREY = 0xFF4A4A4A.toInt()

/** What a sync round did to the screen. */
private const val SAME = 0
/**
 * These are linkRound's results. syncNow redraws for anything but SAME, and for CLEARED it also
 * empties the page stack.
 */
private const val CHANGED = 1
private const val CLEARED = 2

/** One sync at a time. */
@Volatile
private var syncing = false

/** Today as yyyy-MM-dd, the form of the saved usedDay. */
private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

// ─── the PIN gate ─────────────────────────────────────────────────────────────

/** Runs [then] behind the grown-ups' PIN ("kid" prefs "pin"); the first visit chooses one. */
fun KidActivity.gate(then: () -> Unit) {
    // go drops the PIN page on top first, so whatever then opens sits where the PIN page was. The
    // grown-ups' visit is logged.
    val go = { pages.removeLastOrNull(); PilotLog.add(this, "grownups"); then() }
    // No saved PIN means a first visit, which chooses one; otherwise the PIN is asked for.
    openPage { if (prefs.getString("pin", null) == null) choosePin(go) else askPin(go) }
}

/** Puts [build] in place of the top page. */
private fun KidActivity.swapPage(build: () -> View) {
    // On an empty stack removeLastOrNull does nothing, and build is simply opened.
    pages.removeLastOrNull()
    openPage(build)
}

/** A page with a line, a number field and OK; [onOk] gets what was typed and the line. */
private fun KidActivity.pinPage(
    title: String,
    line: String,
    onOk: (String, TextView) -> Unit,
    more: (LinearLayout, TextView) -> Unit = { _, _ -> },
): View =
    parentScreen(title) { col ->
        val msg = text(line, 15f, GREY)
        // msg is the line that onOk writes its answers to.
        col.addView(msg, lp(16))
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            textSize = 24f
        }
        col.addView(field, lp(8))
        col.addView(pill("OK", 0, GREEN, 0xFFFFFFFF.toInt(), 16f, 0, 0, 24) {
            // The field is emptied before onOk runs, so a wrong entry never stays on screen; the
            // typed text is trimmed.
            val typed = field.text.toString().trim()
            field.setText("")
            onOk(typed, msg)
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        // more adds rows after OK, given the column and the message line.
        more(col, msg)
    }

/** Choosing a PIN: typed twice, a too easy one refused; then [done]. */
private fun KidActivity.choosePin(done: () -> Unit): View =
    pinPage("New PIN", "Choose a PIN of 4 or more digits for the grown-ups' area.", { p, msg ->
        when {
            // Length is checked before tooEasy. A refused PIN leaves the page as it is, with only
            // the line changed.
            p.length < 4 -> msg.text = "Use 4 or more digits."
            PinRules.tooEasy(p) -> msg.text = "That PIN is too easy to guess. Choose another."
            else -> swapPage {
                pinPage("New PIN", "Type the PIN again.", { again, _ ->
                    if (again == p) {
                        // The PIN is saved only after both entries matched, and then done runs.
                        prefs.edit().putString("pin", p).apply()
                        done()
                    } else {
                        flash("The two PINs were not the same. Choose again.", false)
                        swapPage { choosePin(done) }
                    }
                })
            }
        }
    })

/** Asking for the PIN: ENTRY_TRIES wrong ones pause entry for ENTRY_PAUSE_MS. */
private fun KidActivity.askPin(done: () -> Unit): View =
    pinPage("Grown-ups", "Type the grown-ups' PIN.", { p, msg ->
        val now = System.currentTimeMillis()
        val paused = "Too many tries. Try again in a minute."
        when {
            // The pause is checked before the PIN, so even the right PIN is refused until
            // pinPauseUntil has passed.
            now < prefs.getLong("pinPauseUntil", 0L) -> msg.text = paused
            p == prefs.getString("pin", null) -> {
                // A right PIN clears the count of wrong tries.
                prefs.edit().putInt("pinTries", 0).apply()
                done()
            }
            else -> {
                // The ENTRY_TRIES-th wrong try in a row sets the pause and restarts the count at
                // 0. Earlier wrong tries only save the count.
                val tries = prefs.getInt("pinTries", 0) + 1
                if (tries >= PinRules.ENTRY_TRIES) {
                    prefs.edit().putInt("pinTries", 0).putLong("pinPauseUntil", now + PinRules.ENTRY_PAUSE_MS).apply()
                    msg.text = paused
                } else {
                    prefs.edit().putInt("pinTries", tries).apply()
                    msg.text = "That PIN is not right."
                }
            }
        }
    }) { col, _ -> row(col, "Forgot PIN?") { swapPage { forgotPin(done) } } }

/** The player code for the reset cycle in use. */
private fun KidActivity.playerCode(): String = PinRules.playerCode(
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty(), prefs.getInt("pinResets", 0))

/** Forgot PIN: the player code goes to the website, whose one-time code lets a new PIN be chosen. */
private fun KidActivity.forgotPin(done: () -> Unit): View {
    // The code is made once per page from ANDROID_ID (empty when absent) and the reset count, so
    // after a reset the next visit shows a different code.
    val code = playerCode()
    // key stays null until the worker below answers. Tapping OK before then, or after a failed
    // fetch, shows noKeyLine.
    var key: String? = null
    return pinPage("Forgot PIN", "Asking the website…", { typed, msg ->
        val k = key
        val now = System.currentTimeMillis()
        // lockedMinutes turns pinLockUntil into the minutes left; 0 means not locked.
        val locked = PinRules.lockedMinutes(prefs.getLong("pinLockUntil", 0L), now)
        when {
            k == null -> msg.text = PinRules.noKeyLine(false)
            locked > 0 -> msg.text = "Too many tries. Try again in $locked min."
            // A right code removes the PIN and bumps pinResets, so this code stops matching. It
            // also clears every try count and the entry pause, then moves on to choosing a new
            // PIN.
            PinRules.checks(k, code, typed) -> {
                prefs.edit().remove("pin").putInt("pinResets", prefs.getInt("pinResets", 0) + 1)
                    .putInt("pinCodeTries", 0).putInt("pinTries", 0).remove("pinPauseUntil").apply()
                swapPage { choosePin(done) }
            }
            else -> {
                val tries = prefs.getInt("pinCodeTries", 0) + 1
                // MAX_TRIES wrong codes lock entry for LOCK_MS and restart the count.
                if (tries >= PinRules.MAX_TRIES) prefs.edit().putInt("pinCodeTries", 0).putLong("pinLockUntil", now + PinRules.LOCK_MS).apply()
                else prefs.edit().putInt("pinCodeTries", tries).apply()
                msg.text = "That code is not right."
            }
        }
    }) { col, msg ->
        col.addView(text("Player code", 14f, GREY), lp(20))
        col.addView(text(code, 28f, GREEN, Typeface.BOLD), lp(4))
        val ctx = applicationContext
        // The key is fetched on a worker with the application context. The player code is sent
        // when pinNeedsSend says so; otherwise the saved key is read. Any failure gives null.
        Thread {
            val k = runCatching {
                if (WebLink.pinNeedsSend(ctx, code)) WebLink.sendPin(ctx, VERSION, code) else WebLink.pinKey(ctx)
            }.getOrNull()
            // The result is posted even if the page was left; it only touches this page's views
            // and key.
            main.post {
                key = k
                msg.text = if (k == null) PinRules.noKeyLine(false)
                else "The website shows a code for $code. Type it to choose a new PIN."
            }
        }.start()
    }
}

// ─── the website link ─────────────────────────────────────────────────────────

/** The link at start: the install report, the daily limit's count, and a sync every SYNC_MS. */
fun KidActivity.startLink() {
    val ctx = applicationContext
    // The install report runs on its own thread once per start, and its failures are swallowed.
    Thread { runCatching { InstallReport.sendDue(ctx, VERSION, Kiosk.locked(ctx), Kiosk.setupDone(ctx)) } }.start()
    // tick re-posts itself every second, so countTime runs about once a second on main.
    val tick = object : Runnable {
        override fun run() {
            countTime()
            main.postDelayed(this, 1000)
        }
    }
    // link syncs only once the website knows the player, but keeps re-posting itself every SYNC_MS
    // either way.
    val link = object : Runnable {
        override fun run() {
            if (WebLink.known(ctx)) syncNow()
            main.postDelayed(this, WebLink.SYNC_MS)
        }
    }
    // tick starts after one second, and link starts right away.
    main.postDelayed(tick, 1000)
    main.post(link)
    // Each resume logs an open through addEvery, passing 60_000 ms.
    resumeHooks.add { PilotLog.addEvery(ctx, "open", 60_000L, "open") }
    // Both runnables are removed on destroy; otherwise they would keep re-posting against a
    // finished activity. The pilot log is flushed.
    destroyHooks.add {
        main.removeCallbacks(tick)
        main.removeCallbacks(link)
        PilotLog.flush(ctx)
    }
}

/** One sync with the website off the main thread; the screen is built again when it changed something. */
fun KidActivity.syncNow() {
    // syncing is read and set on the calling thread. A call made while a round runs returns at
    // once, and no retry is queued.
    if (syncing) return
    syncing = true
    Thread {
        // Any failure in a round counts as SAME, so no redraw follows.
        val done = runCatching { linkRound(this) }.getOrDefault(SAME)
        // syncing is cleared on the worker before the post, so the next call can start even before
        // the redraw has run.
        syncing = false
        main.post {
            // A cleared player leaves the grown-ups' pages.
            if (done == CLEARED) pages.clear()
            if (done != SAME) redraw()
        }
    }.start()
}

/** Counts a second of listening; when the day's minutes are used the kid's player stops. */
private fun KidActivity.countTime() {
    val out = outside
    // playing covers either the story or the outside player. The pilot log gets the state on every
    // tick, playing or not.
    val playing = storyPlaying() || out?.playing?.invoke() == true
    val (pos, dur) = playerPosition()
    PilotLog.playState(this, storyActive() ?: out?.title, if (storyActive() != null) "app" else "outside",
        storyActive() ?: out?.title.orEmpty(), "", playing, 0L, dur, false)
    PilotLog.seen(pos)
    // Only playing seconds count toward the limit.
    if (!playing) return
    val day = today()
    // A new day restarts the count. With usedDay set to yesterday and usedSec at 1800, used
    // becomes 1 and extra becomes 0.
    val same = prefs.getString("usedDay", "") == day
    val used = (if (same) prefs.getInt("usedSec", 0) else 0) + 1
    val extra = if (same) prefs.getInt("extraMin", 0) else 0
    // usedDay, usedSec and extraMin are written in one edit every counted second, so all three
    // describe the same day.
    prefs.edit().putString("usedDay", day).putInt("usedSec", used).putInt("extraMin", extra).apply()
    // isUp gets the limit, today twice, the seconds used and the extra minutes. Until it reports
    // time up, the tick ends here.
    if (!AmzTime.isUp(prefs.getInt("limitMin", 0), day, day, used, extra)) return
    // When time is up, the story and the Amazon session stop, a playing outside player is paused
    // and dropped, and the screen is rebuilt under the notice.
    stopStory()
    AmazonSession.stop("time is up")
    if (out?.playing?.invoke() == true) out.toggle()
    outside = null
    flash("Time is up for today.", true)
    redraw()
}

/** A sync round on a worker: report, answer, ops, family files, pilot upload, clear. */
private fun linkRound(a: KidActivity): Int {
    // Runs on syncNow's worker thread.
    val p = a.prefs
    val day = today()
    val wasConnected = WebLink.connected(a)
    // report is built before the sync and reused below for the save copy when clearing.
    val report = report(a)
    // The usedSec sent is 0 when the saved count belongs to another day.
    val usedSec = if (p.getString("usedDay", "") == day) p.getInt("usedSec", 0) else 0
    val s = WebLink.sync(a, day, usedSec, p.getInt("limitMin", 0), VERSION, report)
    // A flip in connection state alone is enough to make the round CHANGED.
    var changed = wasConnected != s.connected
    if (s.connected) {
        // The website sets the limit; its grants add minutes to today.
        val same = p.getString("usedDay", "") == day
        // Grants apply once each, by sequence. Example: with webExtraSeq at 3 and grants seq 3
        // (today, 10), 4 (today, 15) and 5 (yesterday, 20), seq becomes 5 and extra grows by 15
        // only.
        var extra = if (same) p.getInt("extraMin", 0) else 0
        var seq = p.getInt(WebLink.k(a, "webExtraSeq"), 0)
        for (g in s.grants) if (g.seq > seq) {
            seq = g.seq
            if (g.day == day) extra += g.minutes
        }
        // The limit, its revision, the grant sequence and today's counters are saved in one edit.
        // The counters are zeroed when the saved day is not today.
        p.edit().putInt("limitMin", s.limitMin).putInt(WebLink.k(a, "webLimitRev"), s.limitRev)
            .putInt(WebLink.k(a, "webExtraSeq"), seq).putString("usedDay", day)
            .putInt("usedSec", if (same) p.getInt("usedSec", 0) else 0).putInt("extraMin", extra).apply()
    }
    // The website's Spotify client id is what the App Remote and the sign-in ask with.
    if (s.spClient.isNotBlank()) p.edit().putString("spClient", s.spClient).apply()
    for (op in s.ops) {
        // An op already done is not done twice.
        if (op.seq <= WebLink.opDone(a)) continue
        // doOp's reason, or else the exception's message or class name, is recorded as a failure.
        // The op is marked done either way, so a failed op is not run again.
        val why = runCatching { doOp(a, op) }.getOrElse { it.message ?: it.javaClass.simpleName }
        if (why != null) WebLink.addFail(a, WebLink.Fail(op.seq, why))
        WebLink.setOpDone(a, op.seq)
        changed = true
    }
    // After any ops, the pod and pack stores are checked again at once.
    if (s.ops.isNotEmpty()) {
        PodSync.checkNow(a)
        PackSync.check("website")
    }
    // Family files apply only when the website sent a plan.
    s.fam?.let { if (family(a, it)) changed = true }
    // Failures of the pilot upload are ignored.
    runCatching { PilotLog.upload(a) { WebLink.pilotEvents(a, VERSION, it) } }
    // A clear first saves a copy when asked, with name, shelves and limit added to the report. It
    // then wipes the player, tells the website and returns CLEARED, whatever else changed.
    if (s.clear) {
        if (s.clearSave) WebLink.saveCopy(a, VERSION, JsonObject().apply {
            WebLink.reportInto(this, report)
            addProperty("playerName", p.getString("playerName", ""))
            addProperty("shelves", p.getString("shelves", ""))
            addProperty("limitMin", p.getInt("limitMin", 0))
        })
        ClearPlayer.wipe(a)
        WebLink.cleared(a, VERSION)
        return CLEARED
    }
    return if (changed) CHANGED else SAME
}

/** Does one op of the website; null when done, else why it failed. */
private fun doOp(a: KidActivity, op: WebLink.Op): String? {
    val store = PodSync.store(a)
    val packs = PackSync.store(a)
    // same holds the shows whose feed URL has the same WebLink.feedKey as op.ref.
    val same = store.ids().filter { WebLink.feedKey(store.show(it)?.feedUrl.orEmpty()) == WebLink.feedKey(op.ref) }
    when {
        op.op == "update" -> AppUpdater.check("website")
        op.op == "clean" -> {}
        // Adding a pack that is already chosen changes nothing.
        op.k == "pack" && op.op == "add" -> packs.edit { if (op.ref !in it.chosen()) it.chosen().add(op.ref) }
        op.k == "pack" -> {
            // A pack that is neither chosen nor installed fails instead of being removed.
            if (op.ref !in packs.state().chosen() && op.ref !in packs.state().installed()) return "not on this player"
            packs.remove(op.ref)
        }
        // The new show's id is PodPlan.showId of the reference, and its URL is the trimmed
        // reference.
        op.op == "add" -> if (same.isEmpty()) store.create(PodShow().apply {
            id = PodPlan.showId(op.ref); feedUrl = op.ref.trim(); title = op.title; lang = op.lang; kind = op.k
            addedAt = System.currentTimeMillis()
        })
        same.isEmpty() -> return "not on this player"
        else -> same.forEach(store::remove)
    }
    return null
}

/** Copies the family plan's files into family shows, drops what it drops, and makes the lists. True when anything changed. */
private fun family(a: KidActivity, plan: WebLink.FamPlan): Boolean {
    val store = PodSync.store(a)
    val p = a.prefs
    var changed = false
    // Drops happen first. In each family show the dropped episodes are removed and their files
    // deleted, each deletion marking a change.
    if (plan.drop.isNotEmpty()) for (id in store.ids()) if (FamilyShows.isFamily(store.show(id)?.feedUrl)) {
        store.edit(id) { FamilyShows.removeEps(it, plan.drop.toSet()) }?.forEach { File(store.dir(id), it).delete(); changed = true }
    }
    // One copier serves the whole round, fetching through WebLink.familyUrl with the player's
    // identity.
    val core = FamilyCopy.Core(FamilyCopy.Http({ WebLink.familyUrl(a, it) }, WebLink.identity(a, VERSION)))
    for (f in plan.get) {
        // Files already on the player or given up are skipped. famIds is read afresh for each
        // file.
        if (f.id in famIds(a) || f.id in WebLink.famGaveUp(a)) continue
        val feed = FamilyShows.feed(f.kind, f.grp)
        val id = PodPlan.showId(feed)
        // The family show for this kind and group is created on first use. Its title is the group,
        // or "Family recordings" when the group is blank.
        if (store.show(id) == null) store.create(PodShow().apply {
            this.id = id; feedUrl = feed; title = f.grp.ifBlank { "Family recordings" }; kind = f.kind
            addedAt = System.currentTimeMillis()
        })
        // Space is checked before each copy: the file's size plus FamilyCopy.MARGIN must fit in
        // filesDir's free bytes. Otherwise the file fails for this round only.
        if (StatFs(a.filesDir.path).availableBytes < f.size + FamilyCopy.MARGIN) {
            WebLink.addFamFail(a, WebLink.FamFail(f.id, "not enough space"))
            continue
        }
        val name = FamilyCopy.fileName(f.id, f.ext)
        // The copy gets the name.part file and the final name. Only "ok", "gone" and "wrong" are
        // acted on; any other result leaves the file for a later round.
        when (core.copy(f, File(store.dir(id), "$name.part"), File(store.dir(id), name))) {
            "ok" -> {
                store.edit(id) { FamilyShows.addEp(it, f.id, FamilyCopy.title(f.name), name, f.size, f.at, null, System.currentTimeMillis()) }
                changed = true
            }
            "gone" -> {
                WebLink.addFamFail(a, WebLink.FamFail(f.id, "gone"))
                // A gone file is given up on at once.
                WebLink.addFamGaveUp(a, f.id)
            }
            "wrong" -> {
                WebLink.addFamFail(a, WebLink.FamFail(f.id, "wrong checksum"))
                // A wrong checksum adds a strike kept per file id, and at FamilyCopy.STRIKES
                // strikes the file is given up.
                val strikes = p.getInt("famStrikes:${f.id}", 0) + 1
                p.edit().putInt("famStrikes:${f.id}", strikes).apply()
                if (strikes >= FamilyCopy.STRIKES) WebLink.addFamGaveUp(a, f.id)
            }
        }
    }
    // The family lists, for the kid's music ("kid" prefs famLists, a Gson list of WebLink.FamList).
    val got = famIds(a)
    // The lists are saved every round, whether or not their files have arrived.
    p.edit().putString("famLists", Gson().toJson(plan.lists)).apply()
    // A list is marked done once every one of its files is on the player, and only the first time.
    for (l in plan.lists) if (l.id !in WebLink.famListsDone(a) && l.files.all { it in got }) WebLink.addFamListDone(a, l.id)
    return changed
}

/** The ids of the family files on the player. */
private fun famIds(a: KidActivity): Set<String> {
    val store = PodSync.store(a)
    // Every show is read, but ids come only from shows whose feed URL FamilyShows counts as
    // family.
    return store.ids().mapNotNull { store.show(it) }.filter { FamilyShows.isFamily(it.feedUrl) }.flatMap { FamilyShows.ids(it) }.toSet()
}

/** What the player tells the website: its items, storage, audio minutes, heard episodes, family state. */
private fun report(a: KidActivity): WebLink.Report {
    val store = PodSync.store(a)
    val items = ArrayList<WebLink.Item>()
    var audioSec = 0L
    var songs = 0
    var famBytes = 0L
    var heardCount = 0
    var heardBytes = 0L
    for (id in store.ids()) {
        val s = store.show(id) ?: continue
        // Only episodes with a file count. audioSec sums their durations across all shows, family
        // ones included, taking unknown durations as 0.
        val kept = s.eps.filter { it.file != null }
        audioSec += kept.sumOf { (it.durSec ?: 0).toLong() }
        // Family shows add to famBytes and, for music, to the song count, but are not listed as
        // items.
        if (FamilyShows.isFamily(s.feedUrl)) {
            famBytes += PodPlan.usedBytes(s)
            if (s.kind == "music") songs += kept.size
            continue
        }
        items += WebLink.Item(if (s.book) "book" else "pod", id, s.feedUrl.orEmpty(), s.name, s.lang,
            n = kept.size, img = s.image, bytes = PodPlan.usedBytes(s))
        // Heard episodes that could be removed are counted with their bytes, taking unknown sizes
        // as 0. The episode now playing is passed in.
        store.read(id) { show, play -> PodPlan.heardRemovable(show, play, emptySet(), PodSync.playing) }?.let { heard ->
            heardCount += heard.size
            heardBytes += heard.sumOf { it.bytes ?: 0L }
        }
    }
    val packs = PackSync.store(a).state()
    // Each pack that is chosen or installed is listed once: "on" when installed, otherwise
    // "waiting".
    for (id in (packs.chosen() + packs.installed().keys).distinct())
        items += WebLink.Item("pack", id, id, id, null, st = if (id in packs.installed()) "on" else "waiting")
    val stat = StatFs(a.filesDir.path)
    // hidden comes from the "kiosk" prefs and is sorted.
    val hidden = a.getSharedPreferences("kiosk", 0).getStringSet("hidden", emptySet()).orEmpty().sorted()
    // Minutes are whole minutes, so 125 seconds of audio are reported as 2.
    return WebLink.Report(items, stat.totalBytes, stat.availableBytes, (audioSec / 60).toInt(), songs,
        WebLink.famListsDone(a).size, AppUpdater.offer(a)?.let { WebLink.Update(it.versionName ?: "?", AppUpdate.mb(it.bytes).toInt(), AppUpdater.status(a)) },
        WebLink.opDone(a), WebLink.fails(a), hidden, famBytes, heardCount, heardBytes,
        famIds(a).toList(), WebLink.famFails(a), null, WebLink.famListsDone(a))
}

// ─── the grown-ups' page ──────────────────────────────────────────────────────

/** The website link, the daily limit and the PIN on the grown-ups' page. */
fun KidActivity.parentLink(col: LinearLayout) {
    heading(col, "Website")
    val now = System.currentTimeMillis()
    if (WebLink.connected(this)) {
        // The account line is left out when it is blank or missing, and tapping the row does
        // nothing.
        row(col, "Linked to the website", prefs.getString(WebLink.k(this, "webAccount"), null)?.ifBlank { null }) {}
        row(col, "Disconnect from the website") {
            val ctx = applicationContext
            // Disconnect runs on a worker, and the page redraws whether or not the website
            // answered.
            Thread {
                val ok = runCatching { WebLink.disconnect(ctx, VERSION) }.isSuccess
                main.post { if (!ok) flash("The website could not be reached.", false); redraw() }
            }.start()
        }
    } else {
        val hides = prefs.getInt("cardHides", 0)
        val stored = prefs.getLong("cardHiddenAt", 0L)
        // hideStamp may correct the stored time against now, and a corrected value is saved back.
        val hiddenAt = WebLink.hideStamp(stored, now)
        if (hiddenAt != stored) prefs.edit().putLong("cardHiddenAt", hiddenAt).apply()
        // cardShown decides from the hide count, the hide time and now whether the big card or a
        // plain row is shown.
        if (WebLink.cardShown(false, hides, hiddenAt, now)) {
            val card = vertical().apply {
                background = rounded(0xFFE8F5EE.toInt(), 16)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                addView(text("Link this player to the website", 17f, GREEN, Typeface.BOLD))
                addView(text("Set a daily limit, add podcasts and send family recordings from a phone.", 14f, GREY), lp(4))
                addView(horizontal().apply {
                    addView(pill("Link now", 0, GREEN, 0xFFFFFFFF.toInt(), 15f, 0, 0, 20) { openPage { pairPage() } },
                        LinearLayout.LayoutParams(-2, dp(44)))
                    addView(pill("Hide", 0, 0xFFFFFFFF.toInt(), GREEN, 15f, 0, 0, 20) {
                        // Hide counts one more hide and stamps this moment.
                        prefs.edit().putInt("cardHides", hides + 1).putLong("cardHiddenAt", now).apply()
                        redraw()
                    }, LinearLayout.LayoutParams(-2, dp(44)).apply { marginStart = dp(8) })
                }, lp(10))
            }
            col.addView(card, lp(8))
        } else row(col, "Link to the website") { openPage { pairPage() } }
    }
    val day = today()
    val same = prefs.getString("usedDay", "") == day
    val limit = prefs.getInt("limitMin", 0)
    // Only today's counts are used, so a stale day shows 0 used and 0 extra.
    val used = if (same) prefs.getInt("usedSec", 0) else 0
    val extra = if (same) prefs.getInt("extraMin", 0) else 0
    // Used minutes round down: 119 seconds show as 1.
    row(col, "Daily listening: " + LibraryRows.timeSet(limit),
        LibraryRows.timeStatus(limit, extra, used / 60, AmzTime.isUp(limit, day, day, used, extra))) {}
    // Change PIN opens the choosing pages without asking for the old PIN, and closes once the new
    // one is saved.
    row(col, "Change PIN") { openPage { choosePin { closePage() } } }
}

/** The pair code, its address and QR code; syncs every few seconds until the website links the player. */
private fun KidActivity.pairPage(): View = parentScreen("Link to the website") { col ->
    if (WebLink.connected(this)) {
        col.addView(text("This player is linked to the website.", 16f, GREEN, Typeface.BOLD), lp(16))
        return@parentScreen
    }
    val line = text("Getting a code…", 15f, GREY)
    col.addView(line, lp(16))
    val code = text("", 34f, GREEN, Typeface.BOLD)
    col.addView(code, lp(8))
    val qr = ImageView(this)
    col.addView(qr, LinearLayout.LayoutParams(dp(200), dp(200)).apply { topMargin = dp(12) })
    val ctx = applicationContext
    Thread {
        // The code is fetched only once. On failure the page says so and does not retry.
        val c = runCatching { WebLink.pairCode(ctx, VERSION) }.getOrNull()
        main.post {
            if (c == null) {
                line.text = "The website could not be reached. Try again later."
                return@post
            }
            val url = WebLink.claimUrl(ctx, c)
            line.text = "On a phone, open $url or scan the picture, and enter the code:"
            code.text = WebLink.shownCode(c)
            // The QR encodes the same claim URL shown in the line, drawn at 200dp.
            qr.setImageBitmap(PhoneDrop.qr(url, dp(200)))
            // Ask every five seconds while this page is up.
            val poll = object : Runnable {
                override fun run() {
                    // Polling stops once the page is gone or the player is linked. Each round goes
                    // through syncNow, so it is skipped while another sync is running.
                    if (!qr.isAttachedToWindow || WebLink.connected(ctx)) return
                    syncNow()
                    main.postDelayed(this, 5000)
                }
            }
            main.postDelayed(poll, 5000)
        }
    }.start()
}
