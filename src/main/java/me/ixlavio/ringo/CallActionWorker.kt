/*
 * Tells the server about a call action (for example "end") by call_id. Status 500 and above, or
 * any failure other than ApiFailure, retries; other statuses end in success.
 */
package me.ixlavio.ringo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CallActionWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString("call_id") ?: return@withContext Result.failure()
        val action = inputData.getString("action") ?: return@withContext Result.failure()
        try {
            NativeApi.request(applicationContext, "/api/v1/calls/$id/$action/", JSONObject())
            Result.success()
        } catch (error: ApiFailure) {
            if (error.status >= 500) Result.retry() else Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
