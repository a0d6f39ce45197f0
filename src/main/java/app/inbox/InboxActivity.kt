package app.inbox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable

class InboxActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every start; per the tests a launch clears old inbox files and a share does not.
        InboxFiles.cleanupForIntent(application, intent)
        if (InboxFiles.isShareIntent(intent)) {
            // The ".lock" marker keeps a cleanup started meanwhile from deleting this import.
            InboxFiles.acquireLock(application)
            try {
                sharedUris(intent).forEach { uri ->
                    InboxFiles.copyUriToInbox(application, uri, contentResolver.getType(uri) ?: intent.type)
                }
            } finally {
                InboxFiles.releaseLock(application)
            }
        }
        finish()
    }

    // Android puts every stream of a share into the clip data; EXTRA_STREAM and the data are the
    // fallbacks for a single file.
    private fun sharedUris(intent: Intent): List<Uri> {
        val clip = intent.clipData
        if (clip != null && clip.itemCount > 0) {
            return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        }
        // With SEND_MULTIPLE the stream extra is a list, so the cast gives null and the data is
        // used.
        return listOfNotNull(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri ?: intent.data)
    }
}
