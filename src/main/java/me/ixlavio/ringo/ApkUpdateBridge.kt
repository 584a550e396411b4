/*
 * Connects a Flutter screen to an in-app APK update flow. Commands arrive on the "ringo/update"
 * method channel, and after each state change a status map goes out on "ringo/update_events". The
 * mutable fields are changed on the main thread. A single worker thread does the server checks,
 * the download, the hashing and the file moves, and hands its results back through post. Every new
 * download, install or settings action, clear, call start and dispose bumps the generation
 * counter, which makes older work stop at its next check. A finished download stays in the cache
 * as a read-only APK next to a JSON record, and restore re-validates that pair when the bridge is
 * built.
 */
package me.ixlavio.ringo

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class ApkUpdateBridge(
    private val activity: FlutterActivity,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    /**
     * Main-looper handler that post uses, so worker results change the state fields on the main
     * thread only.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs tasks in submission order, so a queued file removal runs only after the
     * task it follows has finished or stopped.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Each operation captures the value it got from incrementAndGet; any later increment makes
     * checkActive throw and makes post drop that operation's results.
     */
    private val generation = AtomicLong()
    private val methods = MethodChannel(messenger, "ringo/update")
    private val events = EventChannel(messenger, "ringo/update_events")
    /**
     * The finished package and its record live under this cache folder; partial downloads are
     * written beside them as download-<operation>.part.
     */
    private val directory = File(activity.cacheDir, "apk-updates")
    private val readyDirectory = File(directory, "ready")
    private val readyFile = File(readyDirectory, "update.apk")
    private val recordFile = File(directory, "release.json")
    private val packageManager = activity.packageManager
    /**
     * Read once at construction; the version code and signer digests are the baseline that every
     * downloaded archive is compared against.
     */
    private val installed = packageInfo()
    private val currentBuild = versionCode(installed)
    private val installedSigners = signerDigests(installed)
    /**
     * Volatile because the worker thread reads it in checkActive and post.
     */
    @Volatile private var disposed = false
    /**
     * Set by track from the worker and disconnected from the main thread, which breaks a blocked
     * network read when work is cancelled.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var task: Future<*>? = null
    private var sink: EventChannel.EventSink? = null
    /**
     * Holds the Flutter reply of an install or settings request until its background checks
     * finish; while it is set, no second such request is accepted.
     */
    private var pendingInstall: MethodChannel.Result? = null
    /**
     * The validated package on disk, and the owner it was downloaded for; a download request for
     * the same release and owner is answered without fetching again.
     */
    private var readyRelease: Release? = null
    private var readyOwner: String? = null
    private var activeRelease: Release? = null
    /**
     * Takes the values "idle", "downloading", "downloaded", "installing" and "error".
     */
    private var state = "idle"
    private var receivedBytes = 0L
    private var totalBytes = 0L
    private var errorCode: String? = null
    /**
     * True from the moment the installer is started until the activity resumes; while it is set,
     * cancel and a new install are refused.
     */
    private var installerOpened = false
    private var callBlocked = false

    /**
     * Data-class equality compares all six fields, so any change in the server's metadata counts
     * as a different release.
     */
    private data class Release(
        val id: Long,
        val version: String,
        val build: Long,
        val sha: String,
        val bytes: Long,
        val path: String,
    ) {
        /**
         * Uses the same keys that release reads, so the record written after a download can be
         * parsed back by restore (together with the added owner key).
         */
        fun json() = JSONObject()
            .put("release_id", id)
            .put("version", version)
            .put("version_code", build)
            .put("sha256", sha)
            .put("size_bytes", bytes)
            .put("download_path", path)
    }

    init {
        methods.setMethodCallHandler(::handle)
        events.setStreamHandler(this)
        // Restore runs on the worker, so a package left in the cache from an earlier session is
        // checked without blocking construction.
        restore()
    }

    override fun onListen(arguments: Any?, listener: EventChannel.EventSink) {
        sink = listener
        // A new listener receives the current state at once instead of waiting for the next
        // change.
        emit()
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    /**
     * An exception thrown before an action goes to the worker becomes result.error, with the code
     * chosen by code(e); the worker paths reply later on their own.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "status" -> result.success(snapshot())
                "setCallActive" -> {
                    setCallBlocked(call.argument<Boolean>("active") == true)
                    result.success(snapshot())
                }
                "download" -> download(call, result)
                "openInstallSettings" -> openSettings(result)
                "install" -> install(result)
                "cancel" -> {
                    // Once the system installer has been opened, cancel is refused; clear is not.
                    if (installerOpened) throw UpdateFailure("install_in_progress")
                    clear()
                    result.success(snapshot())
                }
                "clear" -> {
                    clear()
                    result.success(snapshot())
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error(code(e), "Update action unavailable", null)
        }
    }

    private fun snapshot(): Map<String, Any?> {
        // During a download the ready release is null, so releaseId reports the release being
        // fetched.
        val target = readyRelease ?: activeRelease
        return mapOf(
            "supported" to true,
            "status" to state,
            "downloading" to (state == "downloading"),
            "downloaded" to (readyRelease != null),
            "canInstall" to canInstall(),
            "currentVersionCode" to currentBuild,
            "currentVersionName" to installed.versionName,
            "downloadedVersionCode" to readyRelease?.build,
            "releaseId" to target?.id,
            "receivedBytes" to receivedBytes,
            "totalBytes" to totalBytes,
            "progress" to if (totalBytes > 0) {
                // Example: 5,000,000 of 20,000,000 bytes gives 0.25; with a total of 0 the result
                // is 0.0, and the value is clamped to the range 0 to 1.
                receivedBytes.toDouble() / totalBytes
            } else {
                0.0
            }.coerceIn(0.0, 1.0),
            "errorCode" to errorCode,
        )
    }

    private fun emit() {
        // Does nothing when no listener is attached or after dispose.
        if (!disposed) sink?.success(snapshot())
    }

    private fun canInstall(): Boolean =
        runCatching { packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    /**
     * Throws app_not_active unless the activity is resumed, focused and not finishing; throws
     * call_in_progress when Flutter reported a call or RingoCallService.hasCall is set.
     */
    private fun interactive() {
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !activity.hasWindowFocus() ||
            activity.isFinishing ||
            activity.isDestroyed
        ) {
            throw UpdateFailure("app_not_active")
        }
        if (callBlocked || RingoCallService.hasCall) {
            throw UpdateFailure("call_in_progress")
        }
    }

    fun setCallBlocked(active: Boolean) {
        callBlocked = active
        // Only an install or settings request that is still waiting is aborted here; a running
        // download keeps going.
        if (active && pendingInstall != null) {
            // An install still waiting on its background checks cannot go ahead
            // during a call; abort it and keep the ready package.
            generation.incrementAndGet()
            task?.cancel(true)
            connection?.disconnect()
            connection = null
            pendingInstall?.error(
                "call_in_progress",
                "Finish the call before updating",
                null,
            )
            pendingInstall = null
            // The ready package is kept, so the state goes back to downloaded when one exists.
            state = if (readyRelease != null) "downloaded" else "idle"
            emit()
        }
    }

    /**
     * After the installer has been opened, the next resume ends the installing state.
     */
    fun onResume() {
        if (installerOpened) {
            installerOpened = false
            state = if (readyRelease != null) "downloaded" else "idle"
        }
        emit()
    }

    /**
     * A missing or null key makes getLong or getString throw, which code maps to download_failed;
     * the metadata policy also receives the installed build.
     */
    private fun release(json: JSONObject): Release {
        val value = Release(
            id = json.getLong("release_id"),
            version = json.getString("version"),
            build = json.getLong("version_code"),
            sha = json.getString("sha256"),
            bytes = json.getLong("size_bytes"),
            path = json.getString("download_path"),
        )
        UpdatePackagePolicy.validateMetadata(
            value.id, value.version, value.build, currentBuild,
            value.sha, value.bytes, value.path,
        )
        return value
    }

    /**
     * JSONObject.put with a null value removes the key, so a missing channel argument fails in
     * release rather than producing a partial Release.
     */
    private fun requested(call: MethodCall) = release(
        JSONObject()
            .put("release_id", call.argument<Number>("releaseId")?.toLong())
            .put("version_code", call.argument<Number>("versionCode")?.toLong())
            .put("version", call.argument<Any>("version"))
            .put("sha256", call.argument<Any>("sha256"))
            .put("size_bytes", call.argument<Number>("sizeBytes")?.toLong())
            .put("download_path", call.argument<Any>("downloadPath")),
    )

    /**
     * Asks the server which update belongs to the installed build. If the server reports no
     * update, or a release that differs in any field, this throws update_changed. The connection
     * is passed to track so it can be cancelled.
     */
    private fun policy(expected: Release, owner: String, operation: Long) {
        val json = NativeApi.requestForUpdate(
            activity,
            "/api/v1/android/update/?build=$currentBuild",
            owner,
        ) { track(operation, it) }
        if (!json.optBoolean("available") || release(json) != expected) {
            throw UpdateFailure("update_changed")
        }
    }

    private fun serverIdle(owner: String, operation: Long) {
        val call = NativeApi.requestForUpdate(activity, "/api/v1/calls/current/", owner) {
            track(operation, it)
        }.optJSONObject("call")
        // A response without a call object passes; only the states ringing, connecting and active
        // block the update.
        if (call != null && call.optString("state") in setOf("ringing", "connecting", "active")) {
            throw UpdateFailure("call_in_progress")
        }
    }

    private fun download(call: MethodCall, result: MethodChannel.Result) {
        interactive()
        // Validate the requested release before any state is changed.
        val release = requested(call)
        val owner = NativeApi.updateOwner(activity)
        // The release and owner are read first, so a bad request fails before any of the checks
        // below change state.
        if (state == "installing") throw UpdateFailure("install_in_progress")
        if (state == "downloading") {
            // Asking again for the release already downloading returns the current state; asking
            // for a different one is refused.
            if (activeRelease != release) throw UpdateFailure("download_in_progress")
            result.success(snapshot())
            return
        }
        // A ready package counts only if the release matches, the owner is the same and the file
        // still exists.
        if (readyRelease == release && readyOwner == owner && readyFile.isFile) {
            result.success(snapshot())
            return
        }
        // The new generation stops any earlier worker task at its next check, and its connection
        // is dropped.
        val operation = generation.incrementAndGet()
        task?.cancel(true)
        connection?.disconnect()
        readyRelease = null
        readyOwner = null
        activeRelease = release
        state = "downloading"
        receivedBytes = 0
        totalBytes = release.bytes
        errorCode = null
        emit()
        // Flutter gets its reply at once; progress and the outcome arrive as events.
        result.success(snapshot())
        task = worker.submit { transfer(operation, release, owner) }
    }

    private fun transfer(operation: Long, target: Release, owner: String) {
        // The operation number is part of the scratch name, so a stale task never writes into the
        // file of a newer one.
        val scratch = File(directory, "download-$operation.part")
        var opened: HttpURLConnection? = null
        try {
            checkActive(operation, owner)
            // The release is confirmed with the server and the call check passes before any bytes
            // are fetched.
            policy(target, owner, operation)
            // Refuse to download while the server still reports a call.
            serverIdle(owner, operation)
            checkActive(operation, owner)
            if (!readyDirectory.isDirectory && !readyDirectory.mkdirs()) {
                throw UpdateFailure("storage_error")
            }
            // The previous package and record are deleted before the new download starts.
            removeFiles()
            UpdatePackagePolicy.validateFreeSpace(directory.usableSpace, target.bytes)
            opened = NativeApi.openUpdateDownload(
                activity, target.path, owner, target.id, currentBuild,
            ) { track(operation, it) }
            // A missing Content-Length reads as -1 and fails too; the length must equal the
            // expected size exactly.
            if (opened.getHeaderFieldLong("Content-Length", -1) != target.bytes) {
                throw UpdateFailure("invalid_download")
            }
            val encoding = opened.getHeaderField("Content-Encoding")
            // Any content encoding other than identity is refused, so the stored bytes are exactly
            // the bytes the size and hash checks expect.
            if (encoding != null && encoding != "identity") {
                throw UpdateFailure("invalid_download")
            }
            if (opened.contentType?.substringBefore(';')?.trim() !=
                "application/vnd.android.package-archive"
            ) {
                throw UpdateFailure("invalid_download")
            }
            // Elapsed-realtime clock, so a change to the wall clock cannot stretch or cut the
            // 20-minute limit.
            val started = SystemClock.elapsedRealtime()
            var received = 0L
            var lastEmit = 0L
            opened.inputStream.use { input ->
                FileOutputStream(scratch).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // The cheap generation check runs before every read; the owner check and
                        // the free-space check run only when progress is sent.
                        checkActive(operation)
                        // Cap the total time spent reading the package body at 20 minutes.
                        val now = SystemClock.elapsedRealtime()
                        if (now - started > 20 * 60_000L) {
                            throw SocketTimeoutException()
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Example: with 10,000,000 expected bytes, 9,990,000 received and a
                        // 65,536-byte read, the total would pass the size, so the download fails
                        // before writing.
                        if (received + read > target.bytes) {
                            throw UpdateFailure("invalid_download")
                        }
                        output.write(buffer, 0, read)
                        received += read
                        // Progress is sent at most once every 200 ms.
                        if (now - lastEmit >= 200) {
                            checkActive(operation, owner)
                            // Only the bytes still missing need to fit on the storage.
                            UpdatePackagePolicy.validateFreeSpace(
                                directory.usableSpace,
                                target.bytes - received,
                            )
                            // A Kotlin lambda captures the var itself, so the value is copied to
                            // keep the number that was true when the event was queued.
                            val progress = received
                            post(operation) {
                                receivedBytes = progress
                                emit()
                            }
                            lastEmit = now
                        }
                    }
                    // Flushes the file to disk before it is hashed and renamed.
                    output.fd.sync()
                }
            }
            if (received != target.bytes) throw UpdateFailure("incomplete_download")
            checkActive(operation, owner)
            // The scratch file is fully validated before it takes the ready name, so readyFile
            // only ever holds a checked package.
            validateApk(scratch, target)
            checkActive(operation, owner)
            if (!scratch.renameTo(readyFile)) throw UpdateFailure("storage_error")
            readyFile.setReadOnly()
            // The owner is saved with the metadata so restore can refuse the package after the
            // signed-in owner changes.
            val record = target.json().put("owner", owner)
            FileOutputStream(recordFile).use { output ->
                output.write(record.toString().toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            checkActive(operation, owner)
            // The ready state is published only if this operation is still current when the main
            // thread runs it.
            post(operation) {
                readyRelease = target
                readyOwner = owner
                activeRelease = null
                state = "downloaded"
                receivedBytes = target.bytes
                totalBytes = target.bytes
                errorCode = null
                emit()
            }
        } catch (error: Exception) {
            // If a newer operation or dispose has taken over, the files belong to it and are left
            // alone.
            if (generation.get() == operation && !disposed) {
                removeFiles()
                post(operation) {
                    readyRelease = null
                    readyOwner = null
                    activeRelease = null
                    state = "error"
                    errorCode = code(error)
                    emit()
                }
            }
        } finally {
            opened?.disconnect()
            // Clears the shared field only if it still points to this transfer's connection, not
            // to a newer one.
            if (connection === opened) connection = null
            // After a successful rename the scratch path no longer exists, so this delete has no
            // effect.
            scratch.delete()
        }
    }

    private fun restore() {
        // The generation is read, not bumped, so any user action taken before restore finishes
        // makes it stand down.
        val operation = generation.get()
        task = worker.submit {
            try {
                directory.listFiles()
                    ?.filter { it.name.endsWith(".part") }
                    ?.forEach { it.delete() }
                // The package and its record are used only as a pair; if one is missing, both are
                // deleted.
                if (!readyFile.isFile || !recordFile.isFile) {
                    removeFiles()
                    return@submit
                }
                val record = JSONObject(recordFile.readText())
                val restoredOwner = record.getString("owner")
                val restored = release(record)
                // The owner saved in the record must still be the current owner, or the package is
                // dropped.
                checkActive(operation, restoredOwner)
                validateApk(readyFile, restored)
                checkActive(operation, restoredOwner)
                post(operation) {
                    readyRelease = restored
                    readyOwner = restoredOwner
                    state = "downloaded"
                    receivedBytes = restored.bytes
                    totalBytes = restored.bytes
                    emit()
                }
            } catch (_: Exception) {
                // A parse or validation failure deletes the files, unless a newer operation has
                // taken over.
                if (generation.get() == operation) removeFiles()
            }
        }
    }

    /**
     * If installs from this app are already allowed, this replies at once. Otherwise it repeats
     * the server checks on the worker and then opens the system page for this package. The reply
     * comes after the page is opened, with the state back at downloaded.
     */
    private fun openSettings(result: MethodChannel.Result) {
        interactive()
        if (pendingInstall != null || installerOpened) throw UpdateFailure("install_in_progress")
        if (canInstall()) {
            result.success(snapshot())
            return
        }
        val expected = readyRelease ?: throw UpdateFailure("not_ready")
        val owner = readyOwner ?: throw UpdateFailure("not_ready")
        val operation = generation.incrementAndGet()
        state = "installing"
        errorCode = null
        pendingInstall = result
        emit()
        task = worker.submit {
            try {
                checkActive(operation, owner)
                policy(expected, owner, operation)
                serverIdle(owner, operation)
                checkActive(operation, owner)
                post(operation) {
                    try {
                        // The activity and the owner are checked again on the main thread, because
                        // either may have changed while the worker was busy.
                        interactive()
                        if (NativeApi.updateOwner(activity) != owner) {
                            throw UpdateFailure("unauthenticated")
                        }
                        if (!canInstall()) {
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${activity.packageName}"),
                                ),
                            )
                        }
                        state = "downloaded"
                        pendingInstall?.success(snapshot())
                        pendingInstall = null
                        emit()
                    } catch (error: Exception) {
                        installFailed(error)
                    }
                }
            } catch (error: Exception) {
                post(operation) { installFailed(error) }
            }
        }
    }

    /**
     * Repeats the server checks and re-hashes the stored package before handing it to the system
     * installer. The state stays installing until onResume resets it.
     */
    private fun install(result: MethodChannel.Result) {
        interactive()
        if (pendingInstall != null || installerOpened) throw UpdateFailure("install_in_progress")
        val expected = readyRelease ?: throw UpdateFailure("not_ready")
        val owner = readyOwner ?: throw UpdateFailure("not_ready")
        if (!canInstall()) throw UpdateFailure("permission_required")
        val operation = generation.incrementAndGet()
        state = "installing"
        errorCode = null
        pendingInstall = result
        emit()
        task = worker.submit {
            try {
                checkActive(operation, owner)
                policy(expected, owner, operation)
                // The file is checked again here because it may have changed since it was
                // downloaded or restored.
                validateApk(readyFile, expected)
                serverIdle(owner, operation)
                checkActive(operation, owner)
                post(operation) {
                    try {
                        interactive()
                        if (NativeApi.updateOwner(activity) != owner) {
                            throw UpdateFailure("unauthenticated")
                        }
                        if (!canInstall()) throw UpdateFailure("permission_required")
                        val contentUri = FileProvider.getUriForFile(
                            activity, "${activity.packageName}.updates", readyFile,
                        )
                        // The file is shared through the FileProvider authority <package>.updates;
                        // the read grant and the clip data let the installer open the content URI.
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(
                                contentUri,
                                "application/vnd.android.package-archive",
                            )
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            clipData = ClipData.newRawUri("Ringo update", contentUri)
                        }
                        activity.startActivity(intent)
                        installerOpened = true
                        pendingInstall?.success(snapshot())
                        pendingInstall = null
                    } catch (error: Exception) {
                        installFailed(error)
                    }
                }
            } catch (error: Exception) {
                // These codes mean that the stored package or its release no longer matches, so
                // the files are deleted; network or call failures keep the package.
                if (error is UpdateFailure && error.code in setOf(
                        "update_changed",
                        "invalid_apk",
                        "hash_mismatch",
                        "signature_mismatch",
                        "version_mismatch",
                        "package_mismatch",
                    )
                ) {
                    removeFiles()
                }
                post(operation) { installFailed(error) }
            }
        }
    }

    /**
     * Keeps the package when its file still exists, and in that case the state returns to
     * downloaded; otherwise the state becomes error. Any waiting Flutter reply gets the error
     * code.
     */
    private fun installFailed(error: Exception) {
        if (!readyFile.isFile) {
            readyRelease = null
            readyOwner = null
        }
        state = if (readyRelease != null) "downloaded" else "error"
        errorCode = code(error)
        pendingInstall?.error(errorCode, "Update action unavailable", null)
        pendingInstall = null
        emit()
    }

    fun clear() {
        generation.incrementAndGet()
        task?.cancel(true)
        connection?.disconnect()
        connection = null
        pendingInstall?.error("cancelled", "Update cancelled", null)
        pendingInstall = null
        // Withdraws any read grant given to the installer; a failure to build the URI is ignored.
        runCatching {
            activity.revokeUriPermission(
                FileProvider.getUriForFile(
                    activity, "${activity.packageName}.updates", readyFile,
                ),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        readyRelease = null
        readyOwner = null
        activeRelease = null
        state = "idle"
        receivedBytes = 0
        totalBytes = 0
        errorCode = null
        installerOpened = false
        // The files are deleted on the worker, so the deletion runs after the cancelled task has
        // stopped, because the executor has only one thread.
        worker.submit {
            removeFiles()
            directory.listFiles()
                ?.filter { it.name.endsWith(".part") }
                ?.forEach { it.delete() }
        }
        emit()
    }

    /**
     * The call flag belongs to the old session, so it is reset along with everything else.
     */
    fun sessionChanged() {
        callBlocked = false
        clear()
    }

    private fun removeFiles() {
        readyFile.delete()
        recordFile.delete()
    }

    /**
     * Throws InterruptedIOException, which code reports as cancelled, after dispose, after a newer
     * operation starts, or when cancel(true) has interrupted the thread.
     */
    private fun checkActive(operation: Long) {
        if (
            disposed ||
            generation.get() != operation ||
            Thread.currentThread().isInterrupted
        ) {
            throw InterruptedIOException()
        }
    }

    private fun checkActive(operation: Long, owner: String) {
        checkActive(operation)
        if (NativeApi.updateOwner(activity) != owner) {
            throw UpdateFailure("unauthenticated")
        }
    }

    /**
     * Called with a connection as it opens. A stale operation disconnects it and rethrows, which
     * aborts the request. Otherwise the connection is stored so that clear or dispose can drop it.
     */
    private fun track(operation: Long, remote: HttpURLConnection?) {
        if (remote != null) {
            try {
                checkActive(operation)
            } catch (error: Exception) {
                remote.disconnect()
                throw error
            }
        }
        connection = remote
    }

    private fun post(operation: Long, action: () -> Unit) {
        main.post {
            // Work queued by an operation that has since been replaced, or queued before dispose,
            // is dropped.
            if (!disposed && generation.get() == operation) action()
        }
    }

    /**
     * The order matters: SocketTimeoutException is a subclass of InterruptedIOException, so it is
     * tested first. The 20-minute cap therefore reports timeout, not cancelled.
     */
    private fun code(error: Exception): String = when (error) {
        is UpdateFailure -> error.code
        is ApiFailure -> when (error.status) {
            401, 403 -> "unauthenticated"
            404 -> "update_changed"
            else -> "network"
        }
        is SocketTimeoutException -> "timeout"
        is InterruptedIOException -> "cancelled"
        else -> "download_failed"
    }

    private fun packageInfo(): PackageInfo =
        packageManager.getPackageInfo(activity.packageName, signingFlags())

    /**
     * Checks the size first, then the lowercase hex SHA-256 against the release hash. The parsed
     * archive is then passed to the package policy together with both signer sets, the build
     * numbers and the SDK levels.
     */
    private fun validateApk(file: File, target: Release) {
        if (!file.isFile || file.length() != target.bytes) {
            throw UpdateFailure("invalid_apk")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        if (hex(digest.digest()) != target.sha) throw UpdateFailure("hash_mismatch")
        val archive = packageManager.getPackageArchiveInfo(
            file.absolutePath, signingFlags(),
        ) ?: throw UpdateFailure("invalid_apk")
        UpdatePackagePolicy.validateArchive(
            activity.packageName,
            archive.packageName,
            currentBuild,
            versionCode(archive),
            target.build,
            installedSigners,
            signerDigests(archive),
            archive.applicationInfo?.minSdkVersion ?: 0,
            Build.VERSION.SDK_INT,
        )
    }

    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    /**
     * Each signer certificate is hashed with SHA-256 into hex; a package without signers gives an
     * empty set.
     */
    private fun signerDigests(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }.orEmpty()
        return signatures
            .map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
            .toSet()
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    /**
     * Two lowercase digits per byte; for example the byte -1 is masked to 0xff and gives "ff".
     */
    private fun hex(bytes: ByteArray) =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Marks the bridge disposed, so queued posts and emits are dropped. It then fails any waiting
     * reply, stops the worker with an interrupt and detaches both channels.
     */
    fun dispose() {
        disposed = true
        generation.incrementAndGet()
        task?.cancel(true)
        connection?.disconnect()
        connection = null
        pendingInstall?.error("cancelled", "Update view closed", null)
        pendingInstall = null
        worker.shutdownNow()
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        sink = null
    }
}
