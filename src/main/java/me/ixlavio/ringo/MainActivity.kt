/*
 * Hosts the Flutter UI and serves the "ringo/native" method channel, through which Dart drives
 * calls, sessions, push status and audio. Each incoming method runs in its own main-thread
 * coroutine, moves network and storage work to the IO dispatcher, and always answers its result
 * once, either with success or with a mapped error. Several pieces of state link the callbacks:
 * pending holds a verified notification action until Dart consumes it, and notificationResult
 * waits for the permission callback. The static foregroundActivity gates camera and tone requests,
 * and the static channel lets emit and stopMediaForSystem reach Dart until onDestroy clears it.
 */
package me.ixlavio.ringo

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * SupervisorJob keeps one failing handler from cancelling the others, and Main.immediate runs
     * handler code without a re-dispatch when it is already on the main thread. The scope is
     * cancelled in onDestroy, which abandons any handler still suspended.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set only by handleCallIntent after the nonce check, returned once by consumePendingAction
     * and then cleared; a newer verified intent overwrites it.
     */
    private var pending: Map<String, String>? = null
    /**
     * At most one notification permission request is outstanding; while this is non-null a second
     * request is rejected with permission_busy.
     */
    private var notificationResult: MethodChannel.Result? = null
    /**
     * Built on first access, which may be the stop call in onPause rather than a tone request.
     */
    private val callTones by lazy { CallTones(this) }
    /**
     * Created in configureFlutterEngine and nulled in onDestroy, so every ?. call on it does
     * nothing outside that window.
     */
    private var updateBridge: ApkUpdateBridge? = null
    /**
     * This instance's ringo/native channel, so onDestroy clears the shared one only while it is
     * still this instance's.
     */
    private var ownChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Removing the splash view as soon as the exit animation is offered ends the system
            // splash without an exit animation.
            splashScreen.setOnExitAnimationListener { animator -> animator.remove() }
        }
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Built before the handler is registered so that call-state changes from the first method
        // call can reach it.
        updateBridge = ApkUpdateBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // Notification channels are registered before any incoming-call notification can be
        // posted.
        CallNotifications.channels(this)
        FirebaseApp.initializeApp(this)
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "ringo/native")
        methodChannel.setMethodCallHandler { call, result ->
            val args = call.arguments as? Map<String, Any?> ?: emptyMap()
            // Every exit from the when branch or the catch must answer result exactly once; Errors
            // that are not Exceptions escape the catch.
            scope.launch {
                try {
                    when (call.method) {
                        "showIncoming" -> {
                            val callId = args.str("call_id")
                            // Rejects any call_id that is not a UUID before it is placed into the
                            // request path.
                            UUID.fromString(callId)
                            val snapshot = withContext(Dispatchers.IO) {
                                NativeApi.request(this@MainActivity, "/api/v1/calls/$callId/")
                            }
                            // The blocked flag follows the server's state: for example "ringing"
                            // blocks, while "ended" or a missing state unblocks.
                            updateBridge?.setCallBlocked(
                                snapshot.optString("state") in setOf("ringing", "connecting", "active")
                            )
                            // The notification is built from the fetched snapshot, not from the
                            // Dart arguments.
                            CallNotifications.show(this@MainActivity, snapshot)
                            result.success(null)
                        }
                        "consumePendingAction" -> { result.success(pending); pending = null }
                        "getSessionCredentials" -> {
                            val session = withContext(Dispatchers.IO) { SecureSession.load(this@MainActivity) }
                            // Answers null when no stored session exists, otherwise only the two
                            // tokens.
                            result.success(session?.let {
                                mapOf(
                                    "access_token" to it.optString("access_token"),
                                    "refresh_token" to it.optString("refresh_token")
                                )
                            })
                        }
                        "configureSession" -> {
                            val payload = JSONObject()
                            // Every argument, including replace_credentials itself, is copied into
                            // the payload.
                            args.forEach { (key, value) -> payload.put(key, value) }
                            // The update owner is read before and after configure; a failed first
                            // read counts as null, so going from null to an owner counts as a
                            // change and notifies the bridge. The second read is not inside
                            // runCatching, so a failure there reports an error after configure has
                            // run.
                            val ownerBefore = runCatching { NativeApi.updateOwner(this@MainActivity) }.getOrNull()
                            withContext(Dispatchers.IO) {
                                // Only a Boolean true replaces credentials; the string "true" does
                                // not.
                                NativeApi.configure(this@MainActivity, payload, args["replace_credentials"] == true)
                            }
                            if (ownerBefore != NativeApi.updateOwner(this@MainActivity)) {
                                updateBridge?.sessionChanged()
                            }
                            // Push auto-init is enabled only when a Firebase app is initialised.
                            if (FirebaseApp.getApps(this@MainActivity).isNotEmpty()) {
                                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                            }
                            result.success(null)
                        }
                        "refreshSession" -> {
                            // getString throws if either token is missing, which surfaces as
                            // native_unavailable; expires_in falls back to 900 when absent.
                            val refreshed = withContext(Dispatchers.IO) { NativeApi.refresh(this@MainActivity) }
                            result.success(
                                mapOf(
                                    "access_token" to refreshed.getString("access_token"),
                                    "refresh_token" to refreshed.getString("refresh_token"),
                                    "expires_in" to refreshed.optInt("expires_in", 900)
                                )
                            )
                        }
                        "updateCall" -> {
                            // Unlike showIncoming, the blocked flag here comes from the
                            // Dart-supplied state, with no server fetch.
                            updateBridge?.setCallBlocked(
                                args.str("state") in setOf("ringing", "connecting", "active")
                            )
                            // revision is converted to Long from any Number and is null otherwise;
                            // only call_type "video" selects video.
                            RingoCallService.update(
                                this@MainActivity,
                                args.str("call_id"),
                                args.str("state"),
                                args.str("display_name"),
                                (args["revision"] as? Number)?.toLong(),
                                args.str("call_type") == "video"
                            )
                            result.success(null)
                        }
                        "prepareCall" -> {
                            val callId = args.str("call_id")
                            UUID.fromString(callId)
                            // Checks run in order: id format, microphone, focus, server state,
                            // focus again, call type, camera, and only then does the service
                            // prepare.
                            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                                throw IllegalStateException("Microphone permission required")
                            if (!hasWindowFocus()) throw IllegalStateException("Open the app before answering")
                            val snapshot = withContext(Dispatchers.IO) {
                                NativeApi.request(this@MainActivity, "/api/v1/calls/$callId/")
                            }
                            if (snapshot.optString("state") !in setOf("ringing", "connecting", "active"))
                                throw IllegalStateException("Call no longer available")
                            // Focus is checked again because the activity may have lost focus or
                            // closed while the snapshot was fetched.
                            if (!hasWindowFocus() || isFinishing || isDestroyed)
                                throw IllegalStateException("Open the app before answering")
                            val video = snapshot.optString("call_type", "audio") == "video"
                            // An empty Dart call_type counts as audio: Dart "" with server "audio"
                            // passes, while Dart "audio" with server "video" fails.
                            if (args.str("call_type").ifEmpty { "audio" } != if (video) "video" else "audio")
                                throw IllegalStateException("Call type changed")
                            if (video && ContextCompat.checkSelfPermission(
                                    this@MainActivity, Manifest.permission.CAMERA
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                throw IllegalStateException("Camera permission required")
                            }
                            // Blocking is set before prepare is attempted and is not reset here if
                            // prepare fails.
                            updateBridge?.setCallBlocked(true)
                            val prepared = RingoCallService.prepare(
                                this@MainActivity, callId, args.str("display_name"),
                                args.str("direction"), video
                            )
                            if (!prepared) throw IllegalStateException("Telecom could not activate this call")
                            result.success(mapOf("ready" to true))
                        }
                        "setCameraActive" -> {
                            val callId = args.str("call_id")
                            UUID.fromString(callId)
                            // Only a Boolean true enables the camera; disabling skips every check
                            // below and goes straight to the service.
                            val enabled = args["enabled"] == true
                            if (enabled) {
                                // The window must have focus and this instance must be the one
                                // most recently resumed.
                                if (!hasWindowFocus() || foregroundActivity !== this@MainActivity || isFinishing || isDestroyed) {
                                    throw IllegalStateException("Open the app before enabling camera")
                                }
                                if (ContextCompat.checkSelfPermission(
                                        this@MainActivity, Manifest.permission.CAMERA
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    throw IllegalStateException("Camera permission required")
                                }
                                val snapshot = withContext(Dispatchers.IO) {
                                    NativeApi.request(this@MainActivity, "/api/v1/calls/$callId/")
                                }
                                // media_mode_ready defaults to true when absent, but
                                // is_selected_instance defaults to false, so a snapshot without it
                                // is refused.
                                if (
                                    snapshot.optString("state") !in setOf("connecting", "active") ||
                                    snapshot.optString("call_type") != "video" ||
                                    !snapshot.optBoolean("media_mode_ready", true) ||
                                    !snapshot.optBoolean("is_selected_instance")
                                ) {
                                    throw IllegalStateException("Video mode is not authorized")
                                }
                                // The activity may have lost focus while the call state was fetched.
                                if (!hasWindowFocus() || foregroundActivity !== this@MainActivity || isFinishing || isDestroyed) {
                                    throw IllegalStateException("Camera gesture is no longer foreground")
                                }
                            }
                            val active = RingoCallService.setCameraActive(
                                this@MainActivity, callId, enabled
                            )
                            // An enable that the service could not carry out is an error, while a
                            // disable just reports the service result as ready.
                            if (enabled && !active) throw IllegalStateException("Native camera execution is unavailable")
                            result.success(mapOf("ready" to active))
                        }
                        "endCall" -> {
                            // The update bridge is unblocked before the service finishes the call.
                            updateBridge?.setCallBlocked(false)
                            RingoCallService.finish(this@MainActivity, args.str("call_id"))
                            result.success(null)
                        }
                        "setCallTone" -> {
                            // When this activity is not in the foreground the mode is forced to
                            // "none", whatever Dart asked for.
                            val mode = if (foregroundActivity === this@MainActivity)
                                args.str("mode") else "none"
                            callTones.setMode(mode)
                            result.success(null)
                        }
                        "getAudioRoutes" -> result.success(RingoCallService.routes())
                        "setAudioRoute" -> {
                            // route_id is stringified if present, and speaker is null unless it is
                            // a Boolean.
                            val changed = RingoCallService.route(
                                args["route_id"]?.toString(), args["speaker"] as? Boolean
                            )
                            if (changed) result.success(true)
                            else result.error("route_unavailable", "Audio route unavailable", null)
                        }
                        "requestNotifications" -> {
                            // Only API 33 and above need the runtime grant; older releases, or an
                            // existing grant, answer with the status at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED
                            ) {
                                if (notificationResult != null) {
                                    result.error("permission_busy", "Permission request already active", null)
                                    return@launch
                                }
                                // Answered from onRequestPermissionsResult.
                                notificationResult = result
                                // Request code 700 is the one matched in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                    this@MainActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 700
                                )
                            } else pushStatus(result)
                        }
                        "getPushStatus" -> pushStatus(result)
                        "openFullScreenSettings" -> {
                            // Below API 34 nothing is opened, yet the call still succeeds.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                        Uri.parse("package:$packageName")
                                    )
                                )
                            }
                            result.success(null)
                        }
                        "clearSession" -> {
                            // Teardown order: stop tones, notify the bridge, clear stored session,
                            // cancel background work and notifications, stop the call service,
                            // turn off and unregister push, then wipe push_identity.
                            callTones.stop()
                            updateBridge?.sessionChanged()
                            withContext(Dispatchers.IO) { NativeApi.clear(this@MainActivity) }
                            WorkManager.getInstance(this@MainActivity).cancelAllWork()
                            NotificationManagerCompat.from(this@MainActivity).cancelAll()
                            stopService(Intent(this@MainActivity, RingoCallService::class.java))
                            if (FirebaseApp.getApps(this@MainActivity).isNotEmpty()) {
                                val messaging = FirebaseMessaging.getInstance()
                                messaging.isAutoInitEnabled = false
                                messaging.unregister()
                            }
                            // push_identity holds the fid that pushStatus reports.
                            getSharedPreferences("push_identity", MODE_PRIVATE).edit().clear().apply()
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (error: Exception) {
                    // ApiFailure errors carry their status in both the message and the details;
                    // any other exception gets a fixed localized message and null details.
                    result.error(
                        "native_unavailable",
                        if (error is ApiFailure) "Request denied (${error.status})"
                        else "این قابلیت اکنون در دسترس نیست؛ مجوزها و اتصال را بررسی کنید.",
                        if (error is ApiFailure) mapOf("status" to error.status) else null)
                }
            }
        }
        // The channel is published only after its handler is set, so emit and stopMediaForSystem
        // never reach a handler-less channel.
        MainActivity.channel = methodChannel
        ownChannel = methodChannel
        // The launching intent is handled here, once the channel exists to carry the nativeAction
        // event.
        handleCallIntent(intent)
    }

    /**
     * Missing or null keys read as "".
     */
    private fun Map<String, Any?>.str(key: String) = this[key]?.toString().orEmpty()

    /**
     * full_screen_intent is always true below API 34, where no separate permission check is made.
     */
    private fun pushStatus(result: MethodChannel.Result) {
        val configured = FirebaseApp.getApps(this).isNotEmpty()
        val playServices = GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        val status = mutableMapOf<String, Any?>(
            "configured" to configured,
            "play_services" to playServices,
            "permission" to NotificationManagerCompat.from(this).areNotificationsEnabled(),
            "full_screen_intent" to (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                    getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
                )
        )
        // Push registration runs only with Firebase configured, Play services available and a
        // stored session; the answer is then deferred until registration completes.
        if (configured && playServices && SecureSession.load(this) != null) {
            FirebaseMessaging.getInstance().register().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // On success the fid is read from push_identity and may still be null; on
                    // failure token_available is set to false.
                    status["fid"] = getSharedPreferences("push_identity", MODE_PRIVATE)
                        .getString("fid", null)
                } else {
                    status["token_available"] = false
                }
                result.success(status)
            }
            return
        }
        result.success(status)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The stored result is answered with the current status whether or not permission was
        // granted; nothing happens when no request is pending.
        if (requestCode == 700) {
            notificationResult?.let(::pushStatus)
            notificationResult = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads see the newest one.
        setIntent(intent)
        handleCallIntent(intent)
    }

    /**
     * Only a UUID call_id with action "answer" or "open" (the default when absent) and a matching
     * stored nonce becomes a pending action; everything else is silently ignored.
     */
    private fun handleCallIntent(intent: Intent?) {
        intent ?: return
        val callId = intent.getStringExtra("call_id") ?: return
        if (runCatching { UUID.fromString(callId) }.isFailure) return
        val action = intent.getStringExtra("call_action") ?: "open"
        if (action !in setOf("answer", "open")) return
        // Only accept intents carrying the one-time nonce stored for this call and action.
        val preferences = getSharedPreferences("notification_actions", MODE_PRIVATE)
        // For example "<uuid>:answer" and "<uuid>:open" hold separate nonces.
        val key = "$callId:$action"
        val storedNonce = preferences.getString(key, null)
        if (storedNonce == null ||
            intent.getStringExtra("intent_nonce") != storedNonce
        ) {
            return
        }
        // Removing the entry makes the nonce one-time, so replaying the same intent fails the
        // check.
        preferences.edit().remove(key).apply()
        pending = mapOf("action" to action, "call_id" to callId)
        // From API 27 the activity shows over the lock screen and turns the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // The action is pushed to Dart at once and also kept in pending, for when Dart was not
        // listening yet.
        emit("nativeAction", pending!!)
    }

    override fun onResume() {
        super.onResume()
        // Marks this instance as foreground, which isForeground, setCameraActive and setCallTone
        // rely on.
        foregroundActivity = this
        updateBridge?.onResume()
    }

    override fun onPause() {
        // Cleared only if still this instance, so an older instance pausing cannot clear a newer
        // one that has already resumed.
        if (foregroundActivity === this) foregroundActivity = null
        callTones.stop()
        super.onPause()
    }

    override fun onDestroy() {
        if (foregroundActivity === this) foregroundActivity = null
        // close rather than stop, since the instance is going away.
        callTones.close()
        updateBridge?.dispose()
        updateBridge = null
        // Once no instance holds the channel, emit drops events and stopMediaForSystem reports
        // true. A newer instance that has published its own channel keeps it.
        if (channel === ownChannel) channel = null
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile because isForeground can be read off the main thread.
         */
        @Volatile
        private var foregroundActivity: MainActivity? = null

        fun isForeground() = foregroundActivity != null

        private var channel: MethodChannel? = null

        /**
         * Posts to the main looper because invokeMethod must run there; with no channel the event
         * is dropped.
         */
        fun emit(name: String, data: Map<String, Any?>) {
            Handler(Looper.getMainLooper()).post {
                channel?.invokeMethod(name, data)
            }
        }

        // Asks the Flutter side to release media; true when no channel is attached, false on timeout or failure.
        suspend fun stopMediaForSystem(callId: String): Boolean = withContext(Dispatchers.Main.immediate) {
            // With no channel attached, there is no Flutter media to stop, so it counts as
            // success.
            val methodChannel = channel ?: return@withContext true
            // No answer within 3 s makes withTimeoutOrNull return null, which the elvis turns into
            // false.
            withTimeoutOrNull(3_000) {
                suspendCancellableCoroutine { continuation ->
                    fun finish(value: Boolean) {
                        // The isActive guard keeps a late reply, after a timeout or cancellation,
                        // from resuming the continuation.
                        if (continuation.isActive) continuation.resume(value)
                    }
                    methodChannel.invokeMethod(
                        "stopMediaForSystem", mapOf("call_id" to callId),
                        object : MethodChannel.Result {
                            // Only a literal true from Dart counts as media released.
                            override fun success(result: Any?) = finish(result == true)
                            override fun error(code: String, message: String?, details: Any?) =
                                finish(false)

                            override fun notImplemented() = finish(false)
                        }
                    )
                }
            } ?: false
        }
    }
}
