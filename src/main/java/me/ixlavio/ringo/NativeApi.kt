/*
 * Talks to the app's server with the stored session: JSON requests carry the access token as a
 * Bearer header, and any status outside 200..299 throws ApiFailure. configure, refresh and clear
 * keep SecureSession up to date; the update owner names the server and user a download belongs to.
 */
package me.ixlavio.ringo

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ApiFailure(val status: Int) : Exception("Request failed ($status)")

object NativeApi {
    fun configure(context: Context, payload: JSONObject, replace: Boolean) = synchronized(this) {
        val stored = SecureSession.load(context)
        val session = JSONObject()
            .put("base_url", payload.getString("base_url").trimEnd('/'))
            .put("user_id", payload.get("user_id").toString())
        // Tokens already stored for the same server and user are kept unless replace is asked.
        val keep = !replace && stored != null && owner(stored) == owner(session)
        val source = if (keep) stored!! else payload
        session.put("access_token", source.getString("access_token"))
            .put("refresh_token", source.getString("refresh_token"))
        SecureSession.save(context, session)
    }

    fun clear(context: Context) = synchronized(this) { SecureSession.clear(context) }

    /**
     * Throws when no session is stored.
     */
    fun updateOwner(context: Context): String =
        owner(SecureSession.load(context) ?: throw UpdateFailure("unauthenticated"))

    /**
     * Renews both tokens and stores them, unless the session changed while the server answered.
     */
    fun refresh(context: Context): JSONObject {
        val session = SecureSession.load(context) ?: throw IllegalStateException("No session")
        val connection = open(session, "/api/v1/auth/refresh/", authorized = false)
        val refreshed = send(connection, JSONObject().put("refresh_token", session.getString("refresh_token")))
        synchronized(this) {
            val current = SecureSession.load(context)
            if (current == null || current.getString("refresh_token") != session.getString("refresh_token")) {
                throw IllegalStateException("Session changed")
            }
            SecureSession.save(
                context,
                current.put("access_token", refreshed.getString("access_token"))
                    .put("refresh_token", refreshed.getString("refresh_token"))
            )
        }
        return refreshed
    }

    /**
     * GET, or POST when a body is given.
     */
    fun request(context: Context, path: String, body: JSONObject? = null): JSONObject {
        val session = SecureSession.load(context) ?: throw IllegalStateException("No session")
        return send(open(session, path), body)
    }

    fun requestForUpdate(
        context: Context,
        path: String,
        owner: String,
        track: (HttpURLConnection?) -> Unit,
    ): JSONObject {
        val connection = open(ownedSession(context, owner), path)
        track(connection)
        try {
            return send(connection, null)
        } finally {
            track(null)
        }
    }

    /**
     * Answers the open connection of a 2xx download; the caller reads and disconnects it.
     */
    fun openUpdateDownload(
        context: Context,
        path: String,
        owner: String,
        releaseId: Long,
        currentBuild: Long,
        track: (HttpURLConnection?) -> Unit,
    ): HttpURLConnection {
        val connection = open(ownedSession(context, owner), "$path?release_id=$releaseId&build=$currentBuild")
        track(connection)
        val status = connection.responseCode
        if (status !in 200..299) {
            connection.disconnect()
            throw ApiFailure(status)
        }
        return connection
    }

    private fun owner(session: JSONObject) = "${session.getString("base_url")}#${session.getString("user_id")}"

    private fun ownedSession(context: Context, owner: String): JSONObject {
        val session = SecureSession.load(context)
        if (session == null || owner(session) != owner) throw UpdateFailure("unauthenticated")
        return session
    }

    private fun open(session: JSONObject, path: String, authorized: Boolean = true): HttpURLConnection =
        (URL(session.getString("base_url") + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (authorized) setRequestProperty("Authorization", "Bearer ${session.getString("access_token")}")
        }

    private fun send(connection: HttpURLConnection, body: JSONObject?): JSONObject {
        try {
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw ApiFailure(status)
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
