package org.velleren.kidsplayer.offlinetest

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout

// App updates and the story library.

/** Tag of the views that show the updater's or the syncs' state; a change redraws a screen holding one. */
private const val SHOWS_UPDATES = "updates"

/** The version name the player was just updated to, taken once at start. */
private var justUpdated: String? = null

/** The app updater, the story packs and the partners' audio start with the player. */
fun KidActivity.startUpdates() {
    justUpdated = AppUpdater.takeJustUpdated(this) ?: justUpdated
    AppUpdater.listener = { refreshUpdates() }
    // A download that finishes after Install update was tapped goes on to the install.
    AppUpdater.onReady = { KidActivity.live?.installUpdate() }
    // Android's confirmation is opened from the screen on top, so it stays in the player's task.
    AppUpdater.onUserAction = { ask -> KidActivity.live?.let { a -> runCatching { a.startActivity(ask) }.isSuccess } ?: false }
    PackSync.listener = { refreshUpdates() }
    PackSync.onInstalled = { storyteller.packsChanged() }
    PartnerSync.onInstalled = { if (pages.isEmpty() && !storyShown) redraw() }
    // Back in the player while an install was asked for: Android's screen was left.
    resumeHooks += { AppUpdater.installLeft(this) }
    AppUpdater.start(this)
    PackSync.start(this)
    PartnerSync.start(this)
}

/** The grown-ups' rows for the app update and the story library. */
fun KidActivity.parentUpdates(col: LinearLayout) {
    AppUpdater.checkIfStale(this)
    heading(col, "Updates")
    row(col, "App update", appLine()) { openPage { parentScreen("App update") { appPage(it) }.apply { tag = SHOWS_UPDATES } } }
        .tag = SHOWS_UPDATES
    val store = PackSync.store(this)
    val fresh = LibraryRows.newStories(catalog(), store.state())
    row(col, "Story library", if (fresh.isNotEmpty()) LibraryRows.newChip(fresh.size) else PackSync.lastReport?.message) {
        // New ones are marked seen as the library opens; they keep their chip while it is open.
        val isNew = fresh.map { it.id }.toSet()
        store.markSeen(isNew)
        openPage { parentScreen("Story library") { libraryPage(it, isNew) }.apply { tag = SHOWS_UPDATES } }
    }.tag = SHOWS_UPDATES
}

/** Redraws the screen when it shows the updater's or the syncs' state. */
private fun KidActivity.refreshUpdates() {
    if (pages.isNotEmpty() && window.decorView.findViewWithTag<View>(SHOWS_UPDATES) != null) redraw()
}

/** "Version 0.11.118 · Up to date", or where the update stands. */
private fun KidActivity.appLine(): String {
    val offer = AppUpdater.offer(this)
    val state = when (AppUpdater.status(this)) {
        "downloading" -> AppUpdater.progress?.let { (done, total) -> LibraryRows.downloading(done, total) } ?: "Downloading"
        "checking" -> "Checking the download"
        "ready" -> if (AppUpdater.ready(this)) "Version ${offer?.versionName} is ready to install" else "Not ready to install"
        "installing" -> "Installing"
        "paused" -> "Paused"
        "failed" -> "Stopped"
        else -> when {
            offer != null -> "Version ${offer.versionName} is available (${AppUpdate.mb(offer.bytes)} MB)"
            AppUpdater.busy -> "Checking for an update"
            justUpdated != null -> "Updated to $justUpdated"
            else -> "Up to date"
        }
    }
    return "Version ${AppUpdater.installedName(this)} · $state"
}

/** The app update's page: where it stands, its message and the taps it takes now. */
private fun KidActivity.appPage(col: LinearLayout) {
    col.addView(text(appLine(), 16f, 0xFF034D33.toInt(), Typeface.BOLD), lp(16))
    AppUpdater.message(this)?.let { col.addView(text(it, 14f, 0xFF4A4A4A.toInt()), lp(6)) }
    AppUpdater.offer(this)?.notes?.let { col.addView(text(it, 14f, 0xFF4A4A4A.toInt()), lp(6)) }
    val buttons = horizontal()
    fun button(label: String, fill: Int, fg: Int, onTap: () -> Unit) = buttons.addView(
        pill(label, 0, fill, fg, 15f, 0, 0, 16, onTap),
        LinearLayout.LayoutParams(-2, dp(44)).apply { marginEnd = dp(8) })
    when {
        AppUpdater.downloading -> button("Cancel", 0xFFE8F5EE.toInt(), 0xFF034D33.toInt()) { AppUpdater.cancel() }
        AppUpdater.ready(this) -> button("Install update", 0xFF034D33.toInt(), 0xFFFFFFFF.toInt()) {
            AppUpdater.tapInstall(this)
        }
        AppUpdater.hasUpdate(this) && !AppUpdater.installing(this) ->
            button("Download update", 0xFF034D33.toInt(), 0xFFFFFFFF.toInt()) { AppUpdater.tapDownload(this); redraw() }
    }
    col.addView(buttons, lp(14))
}

/** Hands the downloaded update to Android's installer, or says why it cannot. */
fun KidActivity.installUpdate() {
    when (val r = AppUpdater.install(this)) {
        AppUpdater.InstallStart.Started -> hint("Installing the update")
        AppUpdater.InstallStart.NeedsPermission -> {
            flash("Allow this player to install its update, then tap Install update again.", true)
            runCatching { startActivity(AppUpdater.permissionIntent(this)) }
        }
        is AppUpdater.InstallStart.Failed -> flash(r.why, true)
    }
    refreshUpdates()
}

/** The last checked catalog of stories, or the cached one if it still passes its check. */
private fun KidActivity.catalog(): Catalog? = PackSync.lastReport?.catalog
    ?: PackSync.store(this).cachedCatalog(runCatching { Packs.PUBLIC_KEYS.map(Packs::publicKey) }.getOrDefault(emptyList()))

/** The story library: what is on this player, then every story online with its chip. */
private fun KidActivity.libraryPage(col: LinearLayout, isNew: Set<String>) {
    val store = PackSync.store(this)
    val s = store.state()
    val c = catalog()
    val onWifi = PackSync.onWifi(this)
    col.addView(text(LibraryRows.checkedLine(onWifi, s.checkedAt, c != null, AppUpdater.freeBytes(this), System.currentTimeMillis()),
        14f, 0xFF4A4A4A.toInt()), lp(12))
    val report = if (PackSync.busy) "Checking for stories" else PackSync.lastReport?.message
    report?.let { col.addView(text(it, 14f, 0xFF034D33.toInt(), Typeface.BOLD), lp(4)) }

    heading(col, "On this player")
    val mine = LibraryRows.onPlayer(c, s) { id ->
        LibraryRows.fromManifest(s.installed()[id]?.let { store.manifest(store.dir(id, it)) })
    }
    col.addView(text(LibraryRows.homeStatus(LibraryRows.hears(emptyList(), 0, mine.map { LibraryRows.needsWifi(it, s) })),
        14f, 0xFF4A4A4A.toInt()), lp(4))
    for (p in mine) {
        packRow(col, p, LibraryRows.hearsLine(p), "Remove") {
            store.remove(p.id)
            storyteller.packsChanged()
            redraw()
        }
    }

    heading(col, "Stories online")
    for (p in LibraryRows.storyPacks(c)) {
        val progress = PackSync.progress[p.id]
        val chip = LibraryRows.chipText(LibraryRows.chip(p, s, progress != null, p.id in isNew), onWifi)
        val box = packRow(col, p, LibraryRows.libraryLine(p), if (LibraryRows.switchOn(p, s)) null else "Add") {
            store.edit { if (p.id !in it.chosen()) it.chosen().add(p.id) }
            PackSync.check("${p.title} chosen")
            redraw()
        }
        if (chip.isNotEmpty()) box.addView(text(chip, 13f, 0xFF034D33.toInt(), Typeface.BOLD).apply {
            background = rounded(0xFFFFDA02.toInt(), 10)
            setPadding(dp(8), dp(2), dp(8), dp(2))
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) })
        progress?.let { (done, total) -> box.addView(text(LibraryRows.downloading(done, total), 13f, 0xFF4A4A4A.toInt()), lp(2)) }
        LibraryRows.problem(p, s.installed()[p.id], s.problem()[p.id])?.let {
            box.addView(text(it.text, 13f, 0xFF4A4A4A.toInt()), lp(2))
        }
    }
}

/** One pack: its title and [line], with one button ([action]) when given. */
private fun KidActivity.packRow(col: LinearLayout, p: CatalogPack, line: String, action: String?, onTap: () -> Unit): LinearLayout {
    val box = vertical().apply {
        background = rounded(0xFFE8F5EE.toInt(), 12)
        setPadding(dp(14), dp(10), dp(14), dp(10))
    }
    val top = horizontal()
    top.addView(text(p.title, 16f, 0xFF034D33.toInt(), Typeface.BOLD), LinearLayout.LayoutParams(0, -2, 1f))
    action?.let { top.addView(pill(it, 0, 0xFF034D33.toInt(), 0xFFFFFFFF.toInt(), 14f, 0, 0, 14, onTap).apply {
        contentDescription = "$it ${p.title}"
    }, LinearLayout.LayoutParams(-2, dp(36))) }
    box.addView(top, lp())
    box.addView(text(line, 13f, 0xFF4A4A4A.toInt()), lp(2))
    col.addView(box, lp(8))
    return box
}

/** The partners' audio collections installed on this player, for the kid. */
fun KidActivity.partnerSection(col: LinearLayout) {
    val list = Partners.collections(PartnerSync.store(this).installedPacks(), gson)
    if (list.isEmpty()) return
    col.addView(text("Audio collections", 18f, 0xFF034D33.toInt(), Typeface.BOLD), lp(18))
    for (c in list) {
        col.addView(vertical().apply {
            background = rounded(KidSections.softColor(c.title), 14)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            addView(text(c.title, 17f, 0xFF034D33.toInt(), Typeface.BOLD))
            addView(text(listOfNotNull(c.partner, c.ages, "${c.tracks.size} tracks").joinToString(" · "), 13f, 0xFF4A4A4A.toInt()))
            setOnClickListener {
                // The tracks play in order on the activity's player.
                if (!playStoryParts(c.title, SourceKind.FILE.prefix + c.id, c.tracks.size,
                        { i, mp -> mp.setDataSource(c.tracks[i].path) }, { redraw() }, { storyEnded(false) })) hint("This does not play.")
                redraw()
            }
        }, lp(8))
    }
}
