/*
 * Copies shared content or local files into a no-backup "inbox" directory and clears that
 * directory when no import appears to be running. Each copy is written to a ".tmp" file in the
 * inbox, then renamed to a sanitized name that no existing file uses. Importers mark activity with
 * a ".lock" file, and fresh ".tmp" files count as activity too; both make cleanup skip for ten
 * minutes. Cleanup also holds an OS lock on ".janitor.lock" through tryLock, so when another
 * holder has it the pass is skipped instead of waiting.
 */
package app.inbox

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

object InboxFiles {

    /**
     * The directory is created on every call, so callers always receive a path whose parent chain
     * exists; the mkdirs result is ignored.
     */
    fun getInboxDir(app: Application): File = File(app.noBackupFilesDir, "inbox").also { it.mkdirs() }

    // --- File Operations ---

    fun copyUriToInbox(app: Application, uri: Uri, mimeType: String?): File {
        val inbox = getInboxDir(app)
        val rawName = queryDisplayName(app, uri)
        val fileName = sanitizeFileName(rawName ?: generateFallbackName(mimeType))

        // The temporary file lives in the inbox itself, so the later rename stays on one
        // filesystem; its ".tmp" suffix also keeps cleanStaleFiles from deleting it for ten
        // minutes and makes hasPendingImports report true.
        val tmp = File(inbox, "$fileName.tmp")
        app.contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("InputStream is null for $uri")

        // The free name is chosen only after copying, so with "a.pdf" already present the result
        // is "a(1).pdf".
        val finalFile = uniqueFile(inbox, fileName)
        // When the rename fails, the data is copied and the temporary file removed, giving the
        // same final state by a slower route.
        if (!tmp.renameTo(finalFile)) {
            tmp.copyTo(finalFile, overwrite = true)
            tmp.delete()
        }
        return finalFile
    }

    fun queryDisplayName(app: Application, uri: Uri): String? {
        // Reads only the first row's first column; returns null when the provider gives no cursor
        // or an empty one.
        return app.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    @JvmStatic
    fun copyToInbox(app: Application, src: File, mime: String?): File {
        val inbox = getInboxDir(app)
        // A blank name, as for a filesystem root, falls back to a timestamped name.
        val rawName = if (src.name.isNotBlank()) src.name else generateFallbackName(mime)
        val fileName = sanitizeFileName(rawName)

        val tmp = File(inbox, "$fileName.tmp")
        src.inputStream().use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        }

        val finalFile = uniqueFile(inbox, fileName)
        if (!tmp.renameTo(finalFile)) {
            tmp.copyTo(finalFile, overwrite = true)
            tmp.delete()
        }
        return finalFile
    }

    fun generateFallbackName(mimeType: String?): String {
        // A null type is looked up as an empty string; with no mapped extension the name has no
        // suffix, otherwise it looks like "import_<millis>.pdf".
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType ?: "") ?: ""
        return "import_${System.currentTimeMillis()}${if (ext.isNotEmpty()) ".$ext" else ""}"
    }

    /** Resolve a child file safely under the given root directory (prevents path traversal). */
    fun resolveSafeFile(root: File, childName: String): File {
        val sanitized = sanitizeFileName(childName)
        val target = File(root, sanitized)
        val canonicalRoot = root.canonicalFile
        val canonicalTarget = target.canonicalFile
        // The separator is appended so a sibling such as "inboxX" cannot pass the prefix test; a
        // name of ".." survives sanitizing, resolves to the parent and fails here.
        require(canonicalTarget.path.startsWith(canonicalRoot.path + File.separator)) {
            "Path traversal detected: $childName"
        }
        return target
    }

    /** Sanitize a filename: replace path separators, strip control characters and limit the length. */
    fun sanitizeFileName(name: String?): String {
        val trimmed = (name ?: "").trim()
        // Runs of slashes or backslashes become one underscore, so "a//b\\c" becomes "a_b_c".
        val withoutSeparators = trimmed.replace(Regex("[\\\\/]+"), "_")
        // The 128-character cut comes after removal and can drop a long name's extension.
        val withoutControl = withoutSeparators.replace(Regex("[\\p{Cntrl}]"), "").take(128)
        return if (withoutControl.isBlank()) "import_${System.currentTimeMillis()}" else withoutControl
    }

    fun uniqueFile(root: File, name: String): File {
        // Requiring dot > 0 treats a leading-dot name like ".hidden" as all base with no
        // extension.
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var idx = 0
        while (true) {
            val cand = if (idx == 0) "$base$ext" else "$base($idx)$ext"
            val f = resolveSafeFile(root, cand)
            if (!f.exists()) return f
            // Suffixes run from (1) to (9999); past that the loop throws.
            idx++
            if (idx > 9999) throw IllegalStateException("Too many name collisions")
        }
    }

    // --- Cleanup / Janitor ---

    fun cleanup(app: Application) {
        // An abandoned ".lock" older than ten minutes is deleted before the pending check runs.
        removeStaleLock(app)
        if (hasPendingImports(app) || hasRecentFiles(app)) {
            return
        }
        val inbox = getInboxDir(app)
        val janitor = getJanitorLockFile(app)
        // tryLock returns null when another process holds the lock, and throws
        // OverlappingFileLockException when this JVM already does; either way nothing is cleaned.
        RandomAccessFile(janitor, "rw").use { raf ->
            val lock: FileLock? = try {
                raf.channel.tryLock() // <-- nullable
            } catch (_: OverlappingFileLockException) {
                null
            }
            lock?.let {
                try {
                    cleanStaleFiles(inbox)
                } finally {
                    it.release()
                }
            }
        }
    }

    fun cleanupForIntent(app: Application, intent: Intent?) {
        removeStaleLock(app)
        // Unlike cleanup, this also skips while the given intent carries shared content.
        if (isShareIntent(intent) || hasPendingImports(app) || hasRecentFiles(app)) {
            return
        }
        val inbox = getInboxDir(app)
        val janitor = getJanitorLockFile(app)
        RandomAccessFile(janitor, "rw").use { raf ->
            val lock: FileLock? = try {
                raf.channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            }
            lock?.let {
                try {
                    cleanStaleFiles(inbox)
                } finally {
                    it.release()
                }
            }
        }
    }

    fun isShareIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val action = intent.action ?: return false
        return when (action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                // Require a stream or valid clipData to treat as a real share intent.
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) != null ||
                        (intent.clipData?.itemCount ?: 0) > 0
            }
            Intent.ACTION_VIEW -> intent.data != null
            else -> false
        }
    }

    fun getJanitorLockFile(app: Application): File = File(getInboxDir(app), ".janitor.lock")

    fun removeStaleLock(app: Application) {
        val now = System.currentTimeMillis()
        val lockFile = File(getInboxDir(app), ".lock")
        if (lockFile.exists() && now - lockFile.lastModified() >= 10 * 60_000L) {
            runCatching { lockFile.delete() }
        }
    }

    fun cleanStaleFiles(inbox: File) {
        val now = System.currentTimeMillis()
        inbox.listFiles()?.forEach { f ->
            when {
                !f.isFile -> Unit
                // Lock files and ".tmp" files under ten minutes old are kept; every other plain
                // file, including finished imports of any age, is deleted, and delete failures are
                // ignored.
                f.name == ".janitor.lock" || f.name == ".lock" -> Unit
                f.name.endsWith(".tmp") && now - f.lastModified() < 10 * 60_000L -> Unit
                else -> runCatching { f.delete() }
            }
        }
    }

    fun hasRecentFiles(app: Application): Boolean {
        val now = System.currentTimeMillis()
        val inbox = getInboxDir(app)
        return inbox.listFiles()?.any {
            // Any file modified within the last 500 ms counts as recent.
            it.isFile && now - it.lastModified() < 500
        } ?: false
    }

    // --- Locks for Importing ---

    fun hasPendingImports(app: Application): Boolean {
        val now = System.currentTimeMillis()
        val inbox = getInboxDir(app)
        return inbox.listFiles()?.any { f ->
            (f.isFile && f.name == ".lock" && now - f.lastModified() < 10 * 60_000L) ||
                    (f.isFile && f.name.endsWith(".tmp") && now - f.lastModified() < 10 * 60_000L)
        } ?: false
    }

    fun acquireLock(app: Application) {
        // This is a single marker, not a counter: one releaseLock removes it however many
        // acquireLock calls came before.
        File(getInboxDir(app), ".lock").createNewFile()
    }

    fun releaseLock(app: Application) {
        File(getInboxDir(app), ".lock").delete()
    }
}
