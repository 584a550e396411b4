/*
 * Plays one looping call tone at a time: a ringtone for incoming calls or a ringback for outgoing
 * ones. setMode picks the tone, builds a MediaPlayer and prepares it asynchronously, and stop
 * releases the player and resets mode. A broadcast receiver for ringer-mode changes stops the
 * incoming tone once the phone leaves normal ringer mode. close stops playback and unregisters
 * that receiver.
 */
package me.ixlavio.ringo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.core.content.ContextCompat

class CallTones(context: Context) {
    /**
     * Uses the application context, which outlives any Activity passed in, for the receiver and
     * the raw resources.
     */
    private val context = context.applicationContext
    private val audioManager = this.context.getSystemService(AudioManager::class.java)
    private var player: MediaPlayer? = null
    /**
     * Holds "none", "incoming" or "outgoing", and stop always resets it to "none" together with
     * player.
     */
    private var mode = "none"
    private val ringerChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (mode == "incoming" && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) stop()
        }
    }
    /**
     * True only if registration succeeded, so close never unregisters a receiver that was never
     * registered.
     */
    private val observingRinger = runCatching {
        ContextCompat.registerReceiver(
            this.context,
            ringerChanges,
            IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        true
    }.getOrDefault(false)

    fun setMode(requested: String) {
        // The incoming tone only plays while the ringer is in normal mode
        val next = when (requested) {
            "incoming" -> if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) "incoming" else "none"
            "outgoing" -> "outgoing"
            else -> "none"
        }
        // A repeat request keeps the current player: calling setMode("outgoing") twice does not
        // restart the ringback.
        if (mode == next && (next == "none" || player != null)) return
        stop()
        if (next == "none") return
        val instance = MediaPlayer()
        // Player and mode are set before preparing so the listeners can tell whether this instance
        // is still the current one.
        player = instance
        mode = next
        try {
            instance.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(
                        if (next == "incoming") {
                            AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                        } else {
                            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                        }
                    )
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            val resource = if (next == "incoming") R.raw.ringo_incoming else R.raw.ringo_ringback
            context.resources.openRawResourceFd(resource).use {
                instance.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            instance.isLooping = true
            instance.setOnPreparedListener {
                // Preparation can finish after stop or a newer setMode, and this check ignores
                // that stale player.
                if (player !== it || mode != next) return@setOnPreparedListener
                // The ringer mode may have changed while the player was preparing.
                if (next == "incoming" && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                    stop(); return@setOnPreparedListener
                }
                runCatching { it.start() }.onFailure { stop() }
            }
            // Returning true marks the error as handled, and only the current player causes a
            // stop.
            instance.setOnErrorListener { source, _, _ ->
                if (player === source) stop(); true
            }
            instance.prepareAsync()
        } catch (_: Exception) {
            // A failure during setup releases the player only if no newer request has replaced it.
            if (player === instance) stop()
        }
    }

    fun stop() {
        val instance = player
        player = null
        mode = "none"
        instance?.run {
            // Listeners are cleared before release so a released player cannot call back into this
            // object.
            setOnPreparedListener(null)
            setOnErrorListener(null)
            runCatching { release() }
        }
    }

    fun close() {
        stop()
        if (observingRinger) runCatching { context.unregisterReceiver(ringerChanges) }
    }
}
