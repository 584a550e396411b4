package me.ixlavio.ringo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SessionTest : HostTest() {
    @Test
    fun launchesAndAnswersWithoutSession() {
        assertEquals(AndroidHost.Reply(null), host.call("getSessionCredentials"))
    }

    @Test
    fun storesRefreshesAndClearsTheSession() {
        signIn()
        assertEquals(mapOf("access_token" to "A1", "refresh_token" to "R1"), host.call("getSessionCredentials").value)
        val refreshed = host.call("refreshSession").value as Map<*, *>
        assertNotEquals("A1", refreshed["access_token"])
        assertEquals(refreshed - "expires_in", host.call("getSessionCredentials").value)
        assertEquals(AndroidHost.Reply(null), host.call("clearSession"))
        assertEquals(AndroidHost.Reply(null), host.call("getSessionCredentials"))
    }

    @Test
    fun refreshWithATokenTheServerNoLongerAcceptsAnswers401() {
        signIn()
        // Another client rotates the tokens first.
        AndroidHost.request(base, null, "POST", "/api/v1/auth/refresh/", JSONObject().put("refresh_token", "R1"))
        val reply = host.call("refreshSession")
        assertEquals("native_unavailable", reply.error)
        assertEquals(mapOf("status" to 401), reply.details)
    }

    @Test
    fun onlyBooleanTrueReplacesTheStoredTokensOfTheSameUser() {
        signIn()
        val next = mapOf("base_url" to base, "user_id" to 7, "access_token" to "A2", "refresh_token" to "R2")
        host.call("configureSession", next + ("replace_credentials" to "true"))
        assertEquals("A1", (host.call("getSessionCredentials").value as Map<*, *>)["access_token"])
        host.call("configureSession", next + ("replace_credentials" to true))
        assertEquals("A2", (host.call("getSessionCredentials").value as Map<*, *>)["access_token"])
    }
}
