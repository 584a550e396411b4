/*
 * The start: Android (Robolectric) launches MainActivity, and this host plays Dart and the rest of
 * the device from a script of JSON lines (ringo.script), printing every reply, error and event and
 * what the app posts or opens. In a line, $server stands for the stand-in server (ringo.server)
 * and $name for the value of name in the server's answers so far ("$name" for the JSON value).
 * The clock runs with real time. See README.md for the commands and the lines.
 */
package me.ixlavio.ringo

import android.Manifest
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.telecom.TelecomService

@RunWith(RobolectricTestRunner::class)
class RingoStart {
    private val server = System.getProperty("ringo.server", "http://localhost:8765")
    private val peer = System.getProperty("ringo.peer", "P1")
    private val values = mutableMapOf<String, Any>("server" to server)

    @Test
    fun run() {
        val host = AndroidHost()
        shadowOf(host.app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
        )
        var seen = 0
        var shown = emptySet<String>()
        for (text in File(System.getProperty("ringo.script")).readLines()) {
            if (text.isBlank()) continue
            val line = JSONObject(values.entries.sortedByDescending { it.key.length }.fold(text) { line, (name, value) ->
                line.replace("\"\$$name\"", JSONObject.wrap(value).let { if (it is String) JSONObject.quote(it) else it.toString() })
                    .replace("\$$name", value.toString())
            })
            println("\n> $line")
            step(host, line)
            run(host, 300)
            host.events.drop(seen).forEach { println("event ${it.method} ${JSONObject.wrap(it.arguments)}") }
            seen = host.events.size
            host.opened.forEach { println("opened ${it.action} ${it.data ?: ""} ${it.type ?: ""}") }
            host.opened.clear()
            val now = host.notifications().map {
                val extras = it.notification.extras
                "${it.tag ?: "service"} ${extras.get("android.title")}: ${extras.get("android.text")}" +
                    it.notification.actions.orEmpty().joinToString("") { action -> " [${action.title}]" }
            }.toSet()
            (now - shown).forEach { println("notification posted: $it") }
            (shown - now).forEach { println("notification removed: $it") }
            shown = now
        }
    }

    private fun step(host: AndroidHost, line: JSONObject) {
        when {
            line.has("call") -> {
                val method = line.getString("call")
                val args = line.optJSONObject("args")?.let(::map)
                val reply = host.call(method, args, line.optString("channel", "ringo/native"))
                if (reply.error == null) println("< $method: ${JSONObject.wrap(reply.value)}")
                else println("< $method error ${reply.error}: ${reply.message} ${JSONObject.wrap(reply.details)}")
            }
            line.has("server") -> {
                // The other party of a call, or Dart itself with the credentials the app gives it.
                val token = if (line.optString("as") == "user") (host.call("getSessionCredentials").value as Map<*, *>)["access_token"] else peer
                val (status, answer) = AndroidHost.request(server, token?.toString(), line.getString("server"), line.getString("path"), line.optJSONObject("body"))
                println("server $status $answer")
                JSONObject(answer).let { json -> json.keys().forEach { values[it] = json.get(it) } }
            }
            line.has("push") -> {
                val data = map(line.getJSONObject("push")).mapValues { it.value.toString() } +
                    ("expiry" to (System.currentTimeMillis() + line.optLong("expires_in")).toString())
                host.push(data)
            }
            line.has("register") -> host.register(line.getString("register"))
            line.has("tap") -> host.tap(values["id"].toString(), line.getString("tap"))
            line.has("telecom") -> when (line.getString("telecom")) {
                "disconnect" -> TelecomService.disconnect()
                "hold" -> TelecomService.hold()
                else -> TelecomService.mute(line.getString("telecom") == "mute")
            }
            line.has("advance") -> host.advance(line.getLong("advance"))
            line.has("wait") -> run(host, line.getLong("wait"))
            line.has("activity") ->
                if (line.getString("activity") == "pause") host.activity.windowFocusChanged(false).pause()
                else host.activity.resume().windowFocusChanged(true)
            line.has("grant") -> grant(host, line.getString("grant"), true)
            line.has("deny") -> grant(host, line.getString("deny"), false)
        }
    }

    private fun map(json: JSONObject) = json.keys().asSequence().associateWith { json.get(it).takeUnless { v -> v == JSONObject.NULL } }

    private fun run(host: AndroidHost, millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { host.advance(10); Thread.sleep(10) }
    }

    /**
     * "install" is the user's switch for installing unknown apps; anything else a permission.
     */
    private fun grant(host: AndroidHost, permission: String, granted: Boolean) {
        when {
            permission == "install" -> shadowOf(host.app.packageManager).setCanRequestPackageInstalls(granted)
            granted -> shadowOf(host.app).grantPermissions(permission)
            else -> shadowOf(host.app).denyPermissions(permission)
        }
    }
}
