/*
 * Keeps the signed-in session (base_url, user_id and the two tokens) as one JSON object in
 * app-private storage. load answers null when no session is stored.
 */
package me.ixlavio.ringo

import android.content.Context
import org.json.JSONObject

object SecureSession {
    private fun preferences(context: Context) =
        context.getSharedPreferences("secure_session", Context.MODE_PRIVATE)

    fun load(context: Context): JSONObject? =
        preferences(context).getString("session", null)?.let(::JSONObject)

    fun save(context: Context, session: JSONObject) {
        preferences(context).edit().putString("session", session.toString()).commit()
    }

    fun clear(context: Context) {
        preferences(context).edit().clear().commit()
    }
}
