package me.ixlavio.ringo

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class IncomingCallTest : HostTest() {
    private fun incoming(id: String) = host.notifications().firstOrNull { it.tag == "incoming_calls" && it.id == CallNotifications.id(id) }

    /**
     * While a call blocks updates, a download is refused before its arguments are read.
     */
    private fun updateBlocked() = host.call("download", null, "ringo/update").error == "call_in_progress"

    private fun push(id: String, expiry: Long = System.currentTimeMillis() + 60_000): WorkInfo {
        val before = work().map { it.id }
        host.push(mapOf("call_id" to id, "expiry" to expiry.toString()))
        var info: WorkInfo? = null
        host.until {
            info = work().firstOrNull { it.id !in before }
            info?.run { state.isFinished || state == WorkInfo.State.ENQUEUED && runAttemptCount > 0 } == true
        }
        return info!!
    }

    private fun work() = WorkManager.getInstance(host.app).getWorkInfosByTag(IncomingCallWorker::class.java.name).get()

    @Test
    fun showIncomingPostsTheRingingCallAndDropsItOnceOver() {
        signIn()
        val id = newCall()
        assertEquals(AndroidHost.Reply(null), host.call("showIncoming", mapOf("call_id" to id)))
        val notification = incoming(id)!!.notification
        assertEquals("مامان", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("تماس صوتی ورودی", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("پاسخ", "باز کردن"), notification.actions.map { it.title })
        assertNotNull(notification.fullScreenIntent)
        assertTrue(updateBlocked())
        peer("POST", "/api/v1/calls/$id/cancel/")
        host.call("showIncoming", mapOf("call_id" to id))
        assertNull(incoming(id))
        assertEquals(false, updateBlocked())
        assertEquals("native_unavailable", host.call("showIncoming", mapOf("call_id" to "../calls/current")).error)
    }

    @Test
    fun aPushWhileTheAppIsAwayPostsTheCall() {
        signIn()
        val id = newCall()
        host.push(mapOf("call_id" to id, "expiry" to (System.currentTimeMillis() + 60_000).toString()))
        host.idle()
        assertEquals(0, work().size)
        host.activity.pause()
        assertEquals(WorkInfo.State.SUCCEEDED, push(id).state)
        assertEquals("مامان", incoming(id)!!.notification.extras.getString(Notification.EXTRA_TITLE))
        val expired = newCall()
        assertEquals(WorkInfo.State.SUCCEEDED, push(expired, System.currentTimeMillis() - 1).state)
        assertNull(incoming(expired))
    }

    @Test
    fun workerCancelsOnClientErrorsAndRetriesOnServerErrors() {
        signIn()
        host.activity.pause()
        val unknown = UUID.randomUUID().toString()
        CallNotifications.show(host.app, JSONObject().put("id", unknown).put("state", "ringing"))
        assertEquals(WorkInfo.State.SUCCEEDED, push(unknown).state)
        assertNull(incoming(unknown))
        val failing = HttpServer.create(InetSocketAddress(0), 0).apply {
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        signIn("http://localhost:${failing.address.port}")
        val retried = push(UUID.randomUUID().toString())
        failing.stop(0)
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
    }

    /**
     * A ringing call whose incoming notification is posted.
     */
    private fun shown(): String {
        signIn()
        return newCall().also { host.call("showIncoming", mapOf("call_id" to it)) }
    }

    @Test
    fun aTappedActionReachesDartOnce() {
        val id = shown()
        host.tap(id, "پاسخ")
        val action = mapOf("action" to "answer", "call_id" to id)
        assertEquals(listOf(action), events("nativeAction"))
        assertEquals(action, host.call("consumePendingAction").value)
        assertNull(host.call("consumePendingAction").value)
    }

    @Test
    fun replayedOrForgedNoncesAreIgnored() {
        val id = shown()
        host.tap(id, "باز کردن")
        host.tap(id, "باز کردن")
        host.activity.newIntent(
            Intent().putExtra("call_id", id).putExtra("call_action", "answer").putExtra("intent_nonce", "forged")
        )
        host.idle()
        assertEquals(listOf(mapOf("action" to "open", "call_id" to id)), events("nativeAction"))
    }

    @Test
    fun pushStatusAndRegistration() {
        val status = mapOf("configured" to false, "play_services" to false, "permission" to true, "full_screen_intent" to false)
        assertEquals(status, host.call("getPushStatus").value)
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        var answer: AndroidHost.Reply? = null
        host.send("requestNotifications", null, "ringo/native") { answer = it }
        host.idle()
        assertEquals(700, shadowOf(host.activity.get()).lastRequestedPermission.requestCode)
        host.activity.get().onRequestPermissionsResult(
            700, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(AndroidHost.Reply(status + ("permission" to false)), answer)
        host.call("openFullScreenSettings")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, host.opened.last().action)
        host.register("fid-1")
        val identity = host.app.getSharedPreferences("push_identity", 0)
        assertEquals("fid-1", identity.getString("fid", null))
        host.call("clearSession")
        assertNull(identity.getString("fid", null))
    }
}
