/*
 * Exercises InboxFiles directly: copying into the inbox with numbered names on collision, the
 * rules for cleaning and replacing names, stale-file cleanup, the cases where cleanup backs off,
 * and which intents count as shares. Files are put into the inbox with chosen ages through
 * inboxFile, because cleanup in these tests turns on last-modified times. An hour old counts as
 * stale, a minute old as fresh, and a .lock just over ten minutes old as abandoned.
 */
package app.inbox

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InboxFilesTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val inbox = InboxFiles.getInboxDir(app)

    /** Writes a file into the inbox, an hour old unless given another age. */
    private fun inboxFile(name: String, ageMs: Long = 60 * 60_000L) = File(inbox, name).apply {
        writeText(name)
        setLastModified(System.currentTimeMillis() - ageMs)
    }

    // --- File Operations ---

    @Test
    fun copyToInboxKeepsTwoFilesOfTheSameName() {
        // Two sources with the same name in different folders force a collision in the inbox.
        val first = File(app.cacheDir, "a/report.pdf").apply { parentFile!!.mkdirs(); writeText("one") }
        val second = File(app.cacheDir, "b/report.pdf").apply { parentFile!!.mkdirs(); writeText("two") }

        assertEquals("report.pdf", InboxFiles.copyToInbox(app, first, "application/pdf").name)
        // The second copy gets "(1)" before the extension while the first keeps its name and
        // contents.
        assertEquals("report(1).pdf", InboxFiles.copyToInbox(app, second, "application/pdf").name)
        assertEquals("one", File(inbox, "report.pdf").readText())
        assertEquals("two", File(inbox, "report(1).pdf").readText())
        // No ".tmp" file may remain once both copies finish.
        assertTrue(inbox.list()!!.none { it.endsWith(".tmp") })
    }

    @Test
    fun namingRules() {
        // The outer spaces are trimmed, the slash becomes one underscore, the two backslashes
        // collapse into one underscore, and the control character is dropped.
        assertEquals("a_b_c.txt", InboxFiles.sanitizeFileName(" a/b\\\\c\u0001.txt "))
        // A 200-character name is cut to 128 characters.
        assertEquals(128, InboxFiles.sanitizeFileName("x".repeat(200)).length)
        // A name that is empty once trimmed and cleaned falls back to "import_" plus digits, with
        // no extension.
        assertTrue(InboxFiles.sanitizeFileName(" \u0007 ").matches(Regex("import_\\d+")))

        // ".." would point at the inbox's parent, so resolveSafeFile must throw
        // IllegalArgumentException.
        val escaped = runCatching { InboxFiles.resolveSafeFile(inbox, "..") }
        assertTrue(escaped.exceptionOrNull() is IllegalArgumentException)

        inboxFile(".bashrc")
        // A leading dot is not read as an extension, so the counter goes after the whole name.
        assertEquals(".bashrc(1)", InboxFiles.uniqueFile(inbox, ".bashrc").name)

        // The extension comes from the MIME type, and with no type there is none.
        assertTrue(InboxFiles.generateFallbackName("application/pdf").matches(Regex("import_\\d+\\.pdf")))
        assertTrue(InboxFiles.generateFallbackName(null).matches(Regex("import_\\d+")))
    }

    // --- Cleanup / Janitor ---

    @Test
    fun cleanupDeletesStaleFilesAndAnAbandonedLock() {
        val stale = inboxFile("old.txt")
        val janitor = inboxFile(".janitor.lock")
        // Just over ten minutes old, which the test expects to count as an abandoned lock and be
        // removed.
        val lock = inboxFile(".lock", 10 * 60_000L + 1_000L)

        InboxFiles.cleanup(app)

        assertFalse(stale.exists())
        assertFalse(lock.exists())
        // The janitor lock is kept even at an hour old.
        assertTrue(janitor.exists())
    }

    @Test
    fun cleanStaleFilesKeepsLocksAndFreshTmp() {
        // Both locks stay whatever their age, and a .tmp only a minute old is treated as a copy
        // still in progress.
        val kept = listOf(inboxFile(".lock"), inboxFile(".janitor.lock"), inboxFile("copy.tmp", 60_000L))
        val gone = listOf(inboxFile("old.tmp"), inboxFile("old.txt"))

        InboxFiles.cleanStaleFiles(inbox)

        assertTrue(kept.all { it.exists() })
        assertTrue(gone.none { it.exists() })
    }

    @Test
    fun cleanupBacksOffWhileAnImportMayBeRunning() {
        val stale = inboxFile("old.txt")

        // A fresh .lock means an import may be running, so the stale file must survive.
        inboxFile(".lock", 60_000L)
        InboxFiles.cleanup(app)
        assertTrue(stale.exists())
        File(inbox, ".lock").delete()

        // A fresh .tmp alone also makes cleanup back off.
        inboxFile("copy.tmp", 60_000L)
        InboxFiles.cleanup(app)
        assertTrue(stale.exists())
        File(inbox, "copy.tmp").delete()

        // So does any file written just now, even with no lock or .tmp present.
        inboxFile("new.txt", 0L)
        InboxFiles.cleanup(app)
        assertTrue(stale.exists())
        File(inbox, "new.txt").delete()

        // Holding a channel lock on the janitor lock file acts as another cleanup in progress, so
        // this call must skip its work.
        RandomAccessFile(inboxFile(".janitor.lock"), "rw").use { raf ->
            raf.channel.lock().use { InboxFiles.cleanup(app) }
        }
        assertTrue(stale.exists())
    }

    @Test
    fun isShareIntent() {
        val uri = Uri.parse("content://sender/file.txt")
        // A SEND intent counts only with a stream and SEND_MULTIPLE with clip data. VIEW counts
        // only with data, while MAIN and null never count.
        assertTrue(InboxFiles.isShareIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)))
        assertTrue(InboxFiles.isShareIntent(Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            clipData = ClipData.newRawUri(null, uri)
        }))
        assertFalse(InboxFiles.isShareIntent(Intent(Intent.ACTION_SEND)))
        assertTrue(InboxFiles.isShareIntent(Intent(Intent.ACTION_VIEW, uri)))
        assertFalse(InboxFiles.isShareIntent(Intent(Intent.ACTION_VIEW)))
        assertFalse(InboxFiles.isShareIntent(null))
        assertFalse(InboxFiles.isShareIntent(Intent(Intent.ACTION_MAIN, uri)))
    }
}
