package me.ixlavio.ringo

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.nio.file.Path
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : HostTest() {
    private val ready get() = File(host.app.cacheDir, "apk-updates/ready/update.apk")

    override fun release(): Path = Path.of("target/update.apk")

    private fun update(method: String, args: Map<String, Any?>? = null) = host.call(method, args, "ringo/update")

    private fun status() = update("status").value as Map<*, *>

    /**
     * The release the server offers, as Dart passes it on.
     */
    private fun offered(): Map<String, Any?> {
        val json = JSONObject(AndroidHost.request(base, "A1", "GET", "/api/v1/android/update/?build=25").second)
        return mapOf(
            "releaseId" to json.getLong("release_id"), "versionCode" to json.getLong("version_code"),
            "version" to json.getString("version"), "sha256" to json.getString("sha256"),
            "sizeBytes" to json.getLong("size_bytes"), "downloadPath" to json.getString("download_path"),
        )
    }

    /**
     * Downloads and answers the error code the download ended with.
     */
    private fun download(release: Map<String, Any?> = offered()): Any? {
        assertEquals("downloading", (update("download", release).value as Map<*, *>)["status"])
        host.until { status()["status"] != "downloading" }
        return status()["errorCode"]
    }

    @Test
    fun downloadsThenInstalls() {
        signIn()
        host.advance(1_000)
        assertNull(download())
        assertTrue(events("ringo/update_events").any { (it as Map<*, *>)["status"] == "downloading" && it["receivedBytes"] as Long > 0 })
        assertEquals(26L, status()["downloadedVersionCode"])
        assertEquals("downloaded", (update("download", offered()).value as Map<*, *>)["status"])
        assertEquals("permission_required", update("install").error)
        update("openInstallSettings")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.opened.last().action)
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("installing", (update("install").value as Map<*, *>)["status"])
        assertEquals(Intent.ACTION_VIEW, host.opened.last().action)
        assertEquals("content://me.ixlavio.ringo.updates/updates/update.apk", host.opened.last().data.toString())
    }

    @Test
    fun downloadRefusals() {
        signIn()
        val release = offered()
        assertNull(download(release))
        // The stored package is checked again before it is installed, and discarded once altered.
        ready.setWritable(true)
        ready.writeBytes(ready.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("hash_mismatch", update("install").error)
        assertFalse(ready.exists())
        assertEquals("update_changed", download(release + ("releaseId" to 2L)))
        update("setCallActive", mapOf("active" to true))
        assertEquals("call_in_progress", update("download", release).error)
        update("setCallActive", mapOf("active" to false))
        newCall()
        assertEquals("call_in_progress", download(release))
        peer("POST", "/api/v1/calls/${JSONObject(AndroidHost.request(base, "A1", "GET", "/api/v1/calls/current/").second).getJSONObject("call").getString("id")}/end/")
        host.activity.pause()
        assertEquals("app_not_active", update("download", release).error)
        host.activity.resume()
        host.call("clearSession")
        assertEquals("unauthenticated", update("download", release).error)
    }

    @Test
    fun cancelDropsThePackageAndANewLaunchRestoresIt() {
        signIn()
        assertNull(download())
        update("cancel")
        host.until { !ready.exists() }
        assertNull(download())
        host.activity.pause().stop().destroy()
        host = AndroidHost()
        host.until { status()["status"] == "downloaded" }
        update("clear")
        host.until { !ready.exists() }
    }
}
