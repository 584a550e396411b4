/*
 * Receives pushes and registrations from Firebase Cloud Messaging. An incoming-call push, while
 * the app is not in front, runs IncomingCallWorker with the push's call_id and expiry; a
 * registration stores the fid that getPushStatus reports.
 */
package me.ixlavio.ringo

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

class RingoMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val id = message.data["call_id"] ?: return
        if (runCatching { UUID.fromString(id) }.isFailure) return
        // In front, the Flutter UI shows the call itself.
        if (MainActivity.isForeground()) return
        val work = OneTimeWorkRequestBuilder<IncomingCallWorker>()
            .setInputData(
                Data.Builder()
                    .putString("call_id", id)
                    .putLong("expiry", message.data["expiry"]?.toLongOrNull() ?: 0)
                    .build()
            )
            .build()
        WorkManager.getInstance(this).enqueue(work)
    }

    override fun onRegistered(fid: String) {
        getSharedPreferences("push_identity", MODE_PRIVATE).edit().putString("fid", fid).apply()
    }
}
