package me.ixlavio.ringo

import android.Manifest
import java.nio.file.Path
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/**
 * Launches the app through AndroidHost beside a stand-in server on a free port.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var server: ApiServer
    lateinit var host: AndroidHost
    val base get() = "http://localhost:${server.port()}"

    open fun release(): Path? = null

    @Before
    fun launch() {
        server = ApiServer.start(0, "A1", "R1", "P1", release(), 26, "1.3.7")
        host = AndroidHost()
        shadowOf(host.app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
        )
    }

    @After
    fun stop() = server.stop()

    fun signIn(base: String = this.base) = assertNull(
        host.call("configureSession", mapOf("base_url" to base, "user_id" to 7, "access_token" to "A1", "refresh_token" to "R1")).error
    )

    /**
     * The other party's request to the server.
     */
    fun peer(method: String, path: String, body: JSONObject? = null) =
        JSONObject(AndroidHost.request(base, "P1", method, path, body).second)

    fun newCall(type: String = "audio") =
        peer("POST", "/api/v1/calls/", JSONObject().put("call_type", type).put("display_name", "مامان")).getString("id")

    fun events(method: String) = host.events.filter { it.method == method }.map { it.arguments }
}
