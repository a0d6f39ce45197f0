/*
 * Runs InboxActivity under Robolectric with SenderProvider registered under the authority
 * "sender", and checks two things: shared files land in the inbox under sanitized names, and only
 * a launch, not a share, clears stale inbox files. Each test builds an intent, checks through the
 * package manager that the manifest routes it to InboxActivity, runs the activity's lifecycle,
 * then inspects the inbox directory directly.
 */
package app.inbox

import android.app.Application
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Stands for the sharing app: serves "content://sender/<display name>" with the bytes "sent <name>". */
class SenderProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each open writes a new temporary file in the cache directory holding "sent " plus the
        // name, which the tests compare with the inbox copy.
        val file = File.createTempFile("sent", null, context!!.cacheDir).apply { writeText("sent ${uri.lastPathSegment}") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "text/plain"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class InboxActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val inbox = InboxFiles.getInboxDir(app)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(SenderProvider::class.java, "sender")
    }

    /**
     * Uri.encode turns "/" into "%2F", so "../notes.txt" stays one path segment and reaches the
     * provider whole.
     */
    private fun sent(name: String) = Uri.parse("content://sender/" + Uri.encode(name))

    /** Starts InboxActivity the way Android does: the package manager resolves the intent to it. */
    private fun start(intent: Intent) {
        // Fails the test if the manifest's intent filters do not route this intent to
        // InboxActivity.
        assertEquals(InboxActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        Robolectric.buildActivity(InboxActivity::class.java, intent).setup()
    }

    @Test
    fun sharedFilesReachTheInbox() {
        // The first name tries to climb out of the inbox, and the test expects its slash replaced
        // so the copy stays inside.
        val uris = listOf(sent("../notes.txt"), sent("photo.jpg"))
        start(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            .apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } })

        // Set equality also requires that the import left no lock or temporary file in the inbox.
        assertEquals(setOf(".._notes.txt", "photo.jpg"), inbox.list()!!.toSet())
        assertEquals("sent ../notes.txt", File(inbox, ".._notes.txt").readText())
        assertEquals("sent photo.jpg", File(inbox, "photo.jpg").readText())
    }

    @Test
    fun launchCleansUpButAShareDoesNot() {
        val old = File(inbox, "old.txt").apply { writeText("old"); setLastModified(0L) }
        // A launcher intent is not a share, so starting the activity this way is expected to
        // remove the epoch-old file.
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertFalse(old.exists())

        // The janitor lock that the launch left is new too, so everything is made old again.
        old.writeText("old")
        inbox.listFiles()!!.forEach { it.setLastModified(0L) }
        // Even with every file stale, a share must leave the old file in place.
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, sent("new.txt")))
        assertTrue(old.exists())
    }
}
