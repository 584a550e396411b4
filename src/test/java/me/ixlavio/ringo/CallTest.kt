package me.ixlavio.ringo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.telecom.TelecomService

class CallTest : HostTest() {
    private val service get() = host.service(RingoCallService::class.java.name)

    private fun prepare(id: String, direction: String = "incoming", type: String = "audio") =
        host.call("prepareCall", mapOf("call_id" to id, "direction" to direction, "call_type" to type, "display_name" to "مامان"))

    private fun call(type: String = "audio", direction: String = "incoming"): String {
        signIn()
        val id = newCall(type)
        assertEquals(mapOf("ready" to true), prepare(id, direction, type).value)
        return id
    }

    private fun ended(id: String) = host.until { mapOf("action" to "end", "call_id" to id) in events("nativeAction") && service == null }

    @Test
    fun preparesIncomingAndOutgoingCallsThroughTelecom() {
        val id = call()
        assertEquals("مامان", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        host.call("endCall", mapOf("call_id" to id))
        host.until { service == null }
        call(direction = "outgoing")
        assertNotNull(service)
    }

    @Test
    fun withoutTelecomTheServiceStillEntersTheForegroundBeforeItStops() {
        Shadow.extract<ShadowContextImpl>(host.app.baseContext).removeSystemService(Context.TELECOM_SERVICE)
        val service = Robolectric.buildService(RingoCallService::class.java, Intent().putExtra("call_id", "c1"))
            .create().startCommand(0, 1).get()
        assertEquals(CallNotifications.id("c1"), shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun anOlderScreenClosingLeavesTheNewerScreenItsEvents() {
        val id = call()
        val received = mutableListOf<MethodCall>()
        val newer = Robolectric.buildActivity(MainActivity::class.java).setup()
        newer.get().flutterEngine.dartExecutor.binaryMessenger.dart = MethodChannel.MethodCallHandler { call, _ -> received += call }
        host.activity.pause().stop().destroy()
        TelecomService.disconnect()
        host.until { service == null }
        assertEquals(mapOf("action" to "end", "call_id" to id), received.last { it.method == "nativeAction" }.arguments)
    }

    @Test
    fun prepareRefusals() {
        signIn()
        val id = newCall()
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("native_unavailable", prepare(id).error)
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("native_unavailable", prepare(id, type = "video").error)
        peer("POST", "/api/v1/calls/$id/cancel/")
        assertEquals("native_unavailable", prepare(id).error)
        assertEquals(mapOf("ready" to true), prepare(newCall()).value)
        assertEquals("native_unavailable", prepare(newCall()).error)
    }

    @Test
    fun updateKeepsTheOngoingNotificationAndEndCallStopsTheService() {
        signIn()
        val id = newCall()
        host.call("showIncoming", mapOf("call_id" to id))
        prepare(id)
        host.call("updateCall", mapOf("call_id" to id, "state" to "active", "display_name" to "مامان", "revision" to 2))
        assertEquals(listOf(null), host.notifications().map { it.tag })
        host.call("endCall", mapOf("call_id" to id))
        host.until { service == null && host.notifications().isEmpty() }
    }

    @Test
    fun thePollEndsACallTheOtherPartyEnded() {
        val id = call()
        peer("POST", "/api/v1/calls/$id/end/")
        host.advance(10_000)
        ended(id)
    }

    @Test
    fun telecomDisconnectEndsTheCallOnTheServer() {
        val id = call()
        TelecomService.disconnect()
        ended(id)
        host.until { peer("GET", "/api/v1/calls/$id/").getString("state") == "ended" }
    }

    @Test
    fun holdStopsDartMediaThenEnds() {
        val id = call()
        TelecomService.hold()
        ended(id)
        val methods = host.events.map { it.method }
        assertTrue(methods.indexOf("stopMediaForSystem") in 0 until methods.indexOf("nativeAction"))
    }

    @Test
    fun audioRoutesAndMute() {
        call()
        val routes = host.call("getAudioRoutes").value as Map<*, *>
        val ids = (routes["routes"] as List<*>).associate { (it as Map<*, *>)["type"] to it["id"] }
        assertEquals(ids[1], routes["selected_id"])
        assertEquals(true, host.call("setAudioRoute", mapOf("speaker" to true)).value)
        host.until { (events("audioRoutes").last() as Map<*, *>)["selected_id"] == ids[4] }
        assertEquals(true, host.call("setAudioRoute", mapOf("route_id" to ids[1])).value)
        host.until { (events("audioRoutes").last() as Map<*, *>)["selected_id"] == ids[1] }
        assertEquals("route_unavailable", host.call("setAudioRoute", mapOf("route_id" to "none")).error)
        TelecomService.mute(true)
        host.until { events("nativeMute").last() == mapOf("muted" to true) }
    }

    @Test
    fun cameraFollowsAVideoCall() {
        val id = call("video")
        peer("POST", "/api/v1/calls/$id/accept/")
        assertEquals(mapOf("ready" to true), host.call("setCameraActive", mapOf("call_id" to id, "enabled" to false)).value)
        assertEquals(0, service!!.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        assertEquals(mapOf("ready" to true), host.call("setCameraActive", mapOf("call_id" to id, "enabled" to true)).value)
        assertTrue(service!!.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0)
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        assertEquals("native_unavailable", host.call("setCameraActive", mapOf("call_id" to id, "enabled" to true)).error)
    }

    @Test
    fun cameraIsRefusedForAnAudioCall() {
        val id = call()
        peer("POST", "/api/v1/calls/$id/accept/")
        assertEquals("native_unavailable", host.call("setCameraActive", mapOf("call_id" to id, "enabled" to true)).error)
    }

    @Test
    fun tonesLoopUntilNoneOrPause() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        host.call("setCallTone", mapOf("mode" to "incoming"))
        host.call("setCallTone", mapOf("mode" to "incoming"))
        assertEquals(1, players.size)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[0]).state)
        assertTrue(players[0].isLooping)
        host.call("setCallTone", mapOf("mode" to "none"))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        host.call("setCallTone", mapOf("mode" to "outgoing"))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[1]).state)
        host.activity.pause()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
        ShadowMediaPlayer.setCreateListener(null)
    }
}
