/*
 * Android's own part that Robolectric leaves to its host, shared by the start and the tests: the
 * process is named after the package and the startup provider runs (so WorkManager starts as on a
 * device), started services are created and given their start command, the media framework knows
 * the tone files, the window has focus, and the package manager reports the same signer for the
 * installed app and a release built with the same key. Dart's side goes through the Flutter
 * stand-in's messenger.
 */
package me.ixlavio.ringo

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.service.notification.StatusBarNotification
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowMediaPlayer

class AndroidHost {
    val app = RuntimeEnvironment.getApplication()
    val activity: ActivityController<MainActivity>
    val messenger: BinaryMessenger
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * What the app sent to Dart, in order; update events come as method "ringo/update_events".
     */
    val events = mutableListOf<MethodCall>()
    /**
     * Activities the app opened other than MainActivity, whose intents reach it as onNewIntent.
     */
    val opened = mutableListOf<Intent>()

    data class Reply(val value: Any?, val error: String? = null, val message: String? = null, val details: Any? = null)

    init {
        app.applicationInfo.processName = app.packageName
        // Static state outlives one app inside a sandbox; a new process has none.
        fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        WorkManagerImpl.setDelegate(null)
        static(WorkManagerImpl::class.java, "sDefaultInstance").set(null, null)
        static(AppInitializer::class.java, "sInstance").set(null, null)
        (static(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = SIGNER
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        messenger = activity.get().flutterEngine.dartExecutor.binaryMessenger
        // Dart releases its media when asked.
        messenger.dart = MethodChannel.MethodCallHandler { call, result ->
            events += call
            if (call.method == "stopMediaForSystem") result.success(true)
        }
        messenger.listen("ringo/update_events", null, EventChannel.EventSink { events += MethodCall("ringo/update_events", it) })
    }

    /**
     * Sends one of Dart's method calls and idles until it is answered.
     */
    fun call(method: String, args: Map<String, Any?>? = null, channel: String = "ringo/native"): Reply {
        var reply: Reply? = null
        send(method, args, channel) { reply = it }
        until(20_000) { reply != null }
        return reply!!
    }

    /**
     * Sends one of Dart's method calls without waiting; answered hands on its reply.
     */
    fun send(method: String, args: Map<String, Any?>?, channel: String, answered: (Reply) -> Unit) =
        messenger.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = answered(Reply(result))
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                answered(Reply(null, errorCode, errorMessage, errorDetails))
            override fun notImplemented() = answered(Reply(null, "not_implemented"))
        })

    /**
     * Runs the main looper and what Android starts or stops, until nothing is left to do.
     */
    fun idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (startServices() || stopServices() || startActivity())
    }

    /**
     * Moves the clock on, running what falls due.
     */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    fun notifications(): List<StatusBarNotification> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.toList()

    /**
     * Taps an action of the call's incoming notification, by its title.
     */
    fun tap(callId: String, title: String) {
        notifications().first { it.tag == "incoming_calls" && it.id == CallNotifications.id(callId) }
            .notification.actions.first { it.title == title }.actionIntent.send()
        idle()
    }

    /**
     * Idles until done() holds, letting background threads run, or fails after the timeout.
     */
    fun until(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun service(name: String): Service? = services[name]?.get()

    /**
     * Delivers a push or a registration to the push service, as FCM would.
     */
    fun push(data: Map<String, String>) =
        pushService().onMessageReceived(RemoteMessage.Builder("ringo@fcm.googleapis.com").setData(data).build())

    fun register(fid: String) = pushService().onRegistered(fid)

    private fun pushService() = Robolectric.buildService(RingoMessagingService::class.java).create().get()

    private fun startServices(): Boolean {
        val intent = shadowOf(app).nextStartedService ?: return false
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, services.size)
        return true
    }

    private fun startActivity(): Boolean {
        val intent = shadowOf(app).nextStartedActivity ?: return false
        if (intent.component?.className == MainActivity::class.java.name) activity.newIntent(intent) else opened += intent
        return true
    }

    private fun stopServices(): Boolean {
        val stopped = shadowOf(app).nextStoppedService?.component?.className
        val name = stopped ?: services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf }?.key ?: return false
        services.remove(name)?.destroy()
        return true
    }

    companion object {
        /**
         * One request to the stand-in server, as the other party of a call or as Dart: its status
         * and body.
         */
        fun request(base: String, token: String?, method: String, path: String, body: JSONObject? = null): Pair<Int, String> {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                connection.doOutput = true
                connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            val status = connection.responseCode
            return status to (if (status < 400) connection.inputStream else connection.errorStream).reader().readText()
        }

        val SIGNER = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("5152494e474f"))) }
    }
}

/**
 * Parses an update archive as Android does, and reports for it the app's own signer: the release
 * that aapt builds here is unsigned and stands for one built with the app's key.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SameKeyPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
            ?.apply { signingInfo = AndroidHost.SIGNER }
}
