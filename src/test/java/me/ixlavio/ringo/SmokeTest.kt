package me.ixlavio.ringo

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.telecom.TelecomService

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun smoke() {
        val server = ApiServer.start(0, "A1", "R1", "P1", null, 0, null)
        val host = AndroidHost()
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        println(host.call("configureSession", mapOf("base_url" to "http://localhost:${server.port()}", "user_id" to 7, "access_token" to "A1", "refresh_token" to "R1")))
        println(host.call("getSessionCredentials"))
        val conn = java.net.URL("http://localhost:${server.port()}/api/v1/calls/").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true; conn.setRequestProperty("Authorization", "Bearer P1")
        conn.outputStream.use { it.write("""{"call_type":"audio","display_name":"مامان"}""".toByteArray()) }
        val id = org.json.JSONObject(conn.inputStream.reader().readText()).getString("id")
        println(host.call("showIncoming", mapOf("call_id" to id)))
        println(shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.map { it.extras.getCharSequence("android.title") })
        println(host.call("prepareCall", mapOf("call_id" to id, "direction" to "incoming", "call_type" to "audio", "display_name" to "مامان")))
        println(host.call("getAudioRoutes"))
        println(host.call("setAudioRoute", mapOf("speaker" to true)))
        host.idle()
        TelecomService.hold()
        host.until { host.events.any { it.method == "nativeAction" && (it.arguments as Map<*, *>)["action"] == "end" } }
        host.until { host.service(RingoCallService::class.java.name) == null }
        Thread.sleep(300); host.idle()
        host.events.forEach { println("event ${it.method} ${it.arguments}") }
        println(host.call("getAudioRoutes"))
        server.stop()
    }
}
