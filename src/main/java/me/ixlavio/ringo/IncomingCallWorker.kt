/*
 * Fetches one call's details by call_id and passes them to CallNotifications.show, skipping calls
 * whose expiry time has passed. Any API failure cancels that call's notification. Status 500 and
 * above then retries, and other statuses end in success.
 */
package me.ixlavio.ringo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IncomingCallWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString("call_id") ?: return@withContext Result.failure()
        // A missing expiry reads as 0, so the call counts as already expired.
        if (System.currentTimeMillis() >= inputData.getLong("expiry", 0)) return@withContext Result.success()
        try {
            CallNotifications.show(
                applicationContext,
                NativeApi.request(applicationContext, "/api/v1/calls/$id/")
            )
            Result.success()
        } catch (error: ApiFailure) {
            CallNotifications.cancel(applicationContext, id)
            if (error.status >= 500) Result.retry() else Result.success()
        } catch (_: Exception) {
            // Exceptions other than ApiFailure ask WorkManager to retry.
            Result.retry()
        }
    }
}
