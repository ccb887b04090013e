package org.velleren.kidsplayer.offlinetest

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import android.util.Log
import java.io.File

/**
 * Reads songs off the removable SD card: finds the mounted card and collects the
 * audio files on it.
 *
 * There are two ways to collect them, and they complement each other:
 *
 *  - MediaStore, which the system's scanner already built. It gives us the title and
 *    duration of each song it has indexed.
 *
 *  - A walk of the card itself, which also finds the files MediaStore doesn't list.
 *
 * So we read MediaStore first, walk the card second, and stitch them together
 * (see [SdText.merge]).
 *
 * The walk is capped: it takes at most [walk]'s limit of files, and only reads the
 * duration of the first ones.
 */
object SdCard {

    const val TAG = "PixSd"

    /** The runtime permission needed to read audio files on this Android version. */
    fun permission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            android.Manifest.permission.READ_MEDIA_AUDIO
        else android.Manifest.permission.READ_EXTERNAL_STORAGE

    /** Whether [permission] is already granted. */
    fun hasPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED

    /**
     * A read-only card still counts, since reading is all we need.
     */
    private val mountedStates = setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)

    /**
     * The card's mount point, or null when there isn't one. Tries three ways of
     * finding it, in order: the directory of a removable, mounted volume, then the
     * card root derived from the removable one of the app's external dirs, then
     * "/storage/<uuid>" of a removable, mounted volume when that is a directory.
     */
    fun findRoot(ctx: Context): String? {
        val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        // A missing StorageManager or a failing volume query both give an empty list.
        val volumes = runCatching { sm?.storageVolumes ?: emptyList<StorageVolume>() }.getOrDefault(emptyList())
        val ejectable = volumes.filter {
            runCatching { it.isRemovable && it.state in mountedStates }.getOrDefault(false)
        }

        // StorageVolume.directory exists only from Android 11 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ejectable.firstNotNullOfOrNull { runCatching { it.directory?.path }.getOrNull() }?.let { return it }
        }

        // getExternalFilesDirs may hold null entries for storage that is not available.
        runCatching { ctx.getExternalFilesDirs(null).filterNotNull() }.getOrDefault(emptyList()).firstOrNull {
            runCatching { Environment.isExternalStorageRemovable(it) && Environment.getExternalStorageState(it) in mountedStates }.getOrDefault(false)
        }?.let { file -> SdText.rootFromAppDir(file.path)?.let { return it } }

        ejectable.firstNotNullOfOrNull { v ->
            runCatching { v.uuid }.getOrNull()?.let { uuid -> File("/storage/$uuid").takeIf { it.isDirectory }?.path }
        }?.let { return it }

        return null
    }

    // ---- reading ---------------------------------------------------------------

    sealed class Result {
        data class Songs(val root: String, val tree: SdFolder) : Result()
        object NoCard : Result()
        object NoPermission : Result()
    }

    /**
     * Finds the card, checks we may read it, and reads what is on it. Runs on the
     * calling thread.
     */
    fun read(ctx: Context): Result {
        val root = findRoot(ctx) ?: run {
            log("no removable card mounted"); return Result.NoCard
        }
        // The card is looked for before the permission is checked, so a missing card reports
        // NoCard even without permission.
        if (!hasPermission(ctx)) return Result.NoPermission

        val media = fromMediaStore(ctx, root)
        // Reading MediaStore first lets the walk skip every path it already returned, so each song
        // appears once.
        val walked = walk(ctx, root, known = media.mapTo(HashSet()) { it.path })
        val songs = SdText.merge(media, walked)

        val tree = SdText.buildTree(root, songs)
        log("card $root: ${media.size} from MediaStore, ${walked.size} more by walking; " +
            "${tree.total} songs, ${tree.folderCount()} folders")
        return Result.Songs(root, tree)
    }

    /**
     * The audio that the Android media scanner already knows about on this card,
     * with its title and duration. A failed query is logged and yields what was read so far.
     */
    private fun fromMediaStore(ctx: Context, root: String): List<SdSong> {
        val result = mutableListOf<SdSong>()
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // The column indices read below (0 id, 1 title, 2 duration, 3 path, 4 display name) follow
        // this order; reordering breaks them.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
        )
        // A failure mid-cursor keeps the rows already added.
        runCatching {
            // Trimming then adding "/%" matches only paths inside the root folder, so "/storage/X"
            // does not also match "/storage/X-1".
            ctx.contentResolver.query(
                collection,
                projection,
                "(${MediaStore.Audio.Media.IS_MUSIC} != 0 OR ${MediaStore.Audio.Media.MIME_TYPE} LIKE 'audio/%') " +
                    "AND ${MediaStore.Audio.Media.DATA} LIKE ?",
                arrayOf("${root.trimEnd('/')}/%"), null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val path = c.getString(3) ?: continue
                    // Rows are also dropped when SdText.relPath cannot place the path under root.
                    if (SdText.relPath(root, path) == null) continue
                    val name = c.getString(4)?.takeIf { it.isNotBlank() } ?: path.substringAfterLast('/')
                    result += SdSong(
                        path = path,
                        title = c.getString(1)?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() }
                            ?: SdText.titleFromFile(name),
                        durationMs = c.getLong(2),
                        uri = ContentUris.withAppendedId(collection, c.getLong(0)).toString(),
                    )
                }
            }
        }.onFailure { log("MediaStore read failed: $it") }
        return result
    }

    /**
     * Walks the card for the audio files themselves. Skips hidden folders and files,
     * the top-level Android folder, and anything in [known] (so we don't carry two
     * copies of each song).
     *
     * Capped: we take [limit] files at most, walking at most 6 levels, and we only read
     * the duration of the first [metaCap] of those; the rest get 0.
     *
     * We also hand the new files to the MediaStore scanner.
     */
    private fun walk(
        ctx: Context,
        rootPath: String,
        known: Set<String>,
        limit: Int = 3000,
        metaCap: Int = 150,
    ): List<SdSong> {
        val root = File(rootPath)
        val files = runCatching {
            // An unreadable root gives an empty list rather than a failure.
            if (!root.canRead()) return@runCatching emptyList<String>()
            // The root is always entered, even if its name starts with "."; "Android" is skipped
            // only directly under the root, in any letter case.
            root.walkTopDown()
                .maxDepth(6)
                .onEnter { dir ->
                    dir == root || (!dir.name.startsWith(".") &&
                        !(dir.parentFile?.path == root.path && dir.name.equals("Android", ignoreCase = true)))
                }
                .filter { it.isFile && !it.name.startsWith(".") && SdText.isAudio(it.name) && it.path !in known }
                .take(limit)
                .map { it.path }
                .toList()
        }.getOrElse { log("walk failed: $it"); emptyList() }

        // With nothing new found, the scanner call is skipped.
        if (files.isEmpty()) return emptyList()

        // So a second read picks them up properly.
        runCatching {
            // A scanner failure is ignored, and the list is still returned.
            MediaScannerConnection.scanFile(ctx.applicationContext, files.toTypedArray(), null, null)
        }

        // Durations go by position: with 3000 files and metaCap 150, files 0 to 149 are read and
        // the other 2850 get 0.
        return files.mapIndexed { i, path ->
            SdSong(
                path = path,
                title = SdText.titleFromFile(path.substringAfterLast('/')),
                durationMs = if (i < metaCap) length(path) else 0L,
            )
        }
    }

    /** Reads just the duration. 0 instead of an error, because one unreadable file
     *  must not cost us the rest of the list. */
    private fun length(path: String): Long = runCatching {
            MediaMetadataRetriever().run {
                // The retriever is released even when setDataSource throws; the exception then
                // becomes 0.
                try {
                    setDataSource(path)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                }
                finally { release() }
            }
        }.getOrDefault(0L)

    internal fun log(s: String) { Log.i(TAG, s) }
}
