/*
 * Routes callbacks from several unrelated subsystems through a single class: each method casts
 * target to the type it expects and, where it switches on kind, picks the body for that kind. The
 * subsystems are camera frame scanning and zoom, camera shutdown futures, Flutter method-channel
 * calls for notifications, APK install and signing checks, gzipped JSON uploads, event-store
 * cleanup transactions, Firestore task continuations, and timeline segment handling. The adapter
 * holds no state of its own beyond target and kind, so a target of the wrong type for the chosen
 * path fails with a ClassCastException. Some paths build further adapters: analyze with kind 3
 * forwards to another adapter, and attachCompleter with kind 2 creates a kind-10 adapter for the
 * camera repository.
 */
package app.dispatch

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import appcheck.AppCheckSource

import appcheckcore.DefaultAppCheck

import auth.AppCheckTokenProvider
import auth.AuthCredentialsProvider

import authinternal.InternalAuth

import backend.BackendResponse
import backend.CctBackend

import builders.MetricsBuilder

import camera.CameraSession
import camera.FrameCounter
import camera.ImageFrame
import camera.SurfaceRequest
import camera.SurfaceRequestHandler

import cameracore.CameraRepository
import cameracore.ImageAvailableListener
import cameracore.ImageReaderSource

import cct.JsonUtils

import collectionutil.SigningCerts

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage

import common.BackendRequest
import common.PairTask
import common.TripleTask

import concurrent.PendingResult

import contexts.SendContext

import de.obvevo.campus.obvevo_campus.MainActivity

import detection.DetectionSpeed

import encoding.SegmentEncoder

import extractor.StreamMetadata
import extractor.TimestampConverter

import failures.EncodingFailure

import functions.ValueFunction

import futures.Completer
import futures.FutureResolver

import futuresupport.FutureBuilder

import futureutil.FuturePropagation
import futureutil.ImmediateFuture

import holders.SharedHolder

import inject.DeferredHandler
import inject.ValueProvider

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry.SurfaceProducer

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import json.EncoderConfig
import json.JsonEncoderContext

import kotlin.jvm.internal.Ref

import listeners.SuccessListenerAdapter

import media.MediaUtil
import media.ValueConsumer

import metrics.ClientMetrics
import metrics.DropReason

import model.DocumentRecord
import model.RecordVersion

import notifications.AlarmNotificationChannels

import outputs.PendingValue
import outputs.SurfaceOutputHolder

import proto.ResultSnapshot

import queries.QueryFunction

import remote.RemoteCaller

import runnables.TimeoutTask

import scanner.CameraCallbacks
import scanner.CameraController
import scanner.CameraUnavailable
import scanner.ScanFailure
import scanner.ScanSuccess

import scheduling.Uploader
import scheduling.WorkInitializer

import serialization.RemoteSerializer

import sinks.EventSink

import store.EventStore

import storefunctions.StoreFunction

import support.AppLog
import support.BitmapConverter
import support.Diagnostics
import support.ErrorReporter
import support.ImageProxyConverter
import support.LogTags
import support.MainExecutors
import support.NotificationHelper
import support.RingerProbe

import surfaces.SurfaceListener

import sync.CriticalSection

import timeline.TimelineEvent
import timeline.TimelineHolder
import timeline.TimelineSegment

import transactions.PendingTransaction
import transactions.SnapshotView

// Shared callback adapter; kind selects which callback body runs for the wrapped target.
class DispatchAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : TimestampConverter,
    FutureResolver,
    ImageAvailableListener,
    DeferredHandler,
    Continuation<Any?, Any?>,
    MethodChannel.MethodCallHandler,
    CriticalSection,
    SurfaceRequestHandler,
    ZoomSuggestionOptions.ZoomCallback,
    ValueFunction,
    ValueConsumer
{ constructor(controller: CameraController, producer: SurfaceProducer) : this(producer, 15)

    // --- DeferredHandler ---
    override fun handle(provider: ValueProvider) {
        // Kind 5 installs an App Check source; every other kind is treated as the auth path, so an
        // unexpected kind reaches the AuthCredentialsProvider cast.
        when (kind) {
            5 -> {
                val tokenProvider = target as AppCheckTokenProvider
                // The provider object itself is the lock, so code that also synchronizes on it
                // never sees appCheckSource assigned without its token listener attached.
                synchronized(tokenProvider) {
                    val source = provider.get() as AppCheckSource?
                    tokenProvider.appCheckSource = source
                    // When the provider yields null, appCheckSource is set to null and no token
                    // listener is registered.
                    if (source != null) {
                        (source as DefaultAppCheck).addTokenListener(tokenProvider.tokenListener)
                    }
                }
            }
            else -> {
                val credentials = target as AuthCredentialsProvider
                synchronized(credentials) {
                    // onIdTokenChanged runs after authSource is assigned and before the listener
                    // is added, so the current token state is taken from the new source first. The
                    // !! on the next line requires provider.get() to return a non-null
                    // InternalAuth here.
                    credentials.authSource = provider.get() as InternalAuth?
                    credentials.onIdTokenChanged()
                    credentials.authSource!!.addIdTokenListener(credentials.idTokenListener)
                }
            }
        }
    }

    // --- frame analysis ---
    fun analyze(frame: ImageFrame) {
        // Kind 3 forwards the frame to the wrapped adapter; any other kind runs barcode scanning
        // with the target as CameraController.
        when (kind) {
            3 -> (target as DispatchAdapter).analyze(frame)
            else -> {
                val info = frame.imageInfo
                val controller = target as CameraController
                val image = frame.proxy.mediaImage()
                // When the proxy has no media image, nothing happens: the frame is neither scanned
                // nor closed here.
                if (image != null) {
                    val speed = controller.detectionSpeed
                    // In NORMAL mode only one frame is in flight at a time. A frame that arrives
                    // while isProcessing is true is closed at once, which hands it back to the
                    // camera without scanning it.
                    if (speed == DetectionSpeed.NORMAL && controller.isProcessing) {
                        frame.close()
                    } else {
                        if (speed == DetectionSpeed.NORMAL) {
                            // The flag is set only in NORMAL mode, so other detection speeds never
                            // block later frames through this check.
                            controller.isProcessing = true
                        }
                        // holds the converted bitmap for the success handler
                        val bitmapRef = Ref.ObjectRef<Bitmap>()
                        val inputImage: InputImage
                        if (controller.invertImage) {
                            // With invertImage set, the frame is copied to a bitmap and passed
                            // through BitmapConverter. The converted copy goes into bitmapRef so
                            // the success handler can reach it.
                            val bitmap = ImageProxyConverter.toBitmap(frame)
                            bitmapRef.element = BitmapConverter.convert(bitmap)
                            // The intermediate bitmap is recycled right after conversion, because
                            // only the converted copy is used from here on.
                            bitmap.recycle()
                            inputImage = InputImage.fromBitmap(bitmapRef.element, info.rotationDegrees())
                        } else {
                            // Without inversion, the media image is handed to the scanner
                            // directly, and bitmapRef.element stays null.
                            inputImage = InputImage.fromMediaImage(image, info.rotationDegrees())
                        }
                        val scanner = controller.barcodeScanner
                        if (scanner != null) {
                            val task = scanner.process(inputImage)
                            // ScanSuccess receives the frame, the input image and bitmapRef.
                            // ScanFailure receives the controller and the frame, so they are left
                            // to whatever completion work follows the scan.
                            val onSuccess = ScanSuccess(controller, frame, inputImage, bitmapRef)
                            task.addOnSuccessListener(SuccessListenerAdapter(onSuccess, 4))
                                .addOnFailureListener(ScanFailure(controller, 0, frame))
                        }
                        // detectionSpeed is read again here rather than reusing speed, so the
                        // timeout is posted according to the value at this moment.
                        if (controller.detectionSpeed == DetectionSpeed.NORMAL) {
                            // The timeout task runs on the main looper after detectionTimeoutMs
                            // milliseconds, and only in NORMAL mode, the same mode that set
                            // isProcessing above.
                            Handler(Looper.getMainLooper()).postDelayed(TimeoutTask(controller, 21), controller.detectionTimeoutMs)
                        }
                    }
                }
            }
        }
    }

    // --- ZoomCallback ---
    override fun setZoom(zoomRatio: Float): Boolean {
        // Returns false only when the controller has no camera (CameraUnavailable). A null
        // controller throws from the !! and is not caught here.
        val callbacks = target as CameraCallbacks
        return try {
            val controller = callbacks.controller!!
            val camera = controller.camera ?: throw CameraUnavailable()
            val control = camera.control()
            // When the camera exposes no control, the zoom ratio is silently skipped and the
            // method still returns true.
            if (control != null) {
                control.setZoomRatio(zoomRatio)
            }
            true
        } catch (e: CameraUnavailable) {
            false
        }
    }

    // --- TimestampConverter ---
    override fun toTargetTime(timeUs: Long): Long {
        val metadata = target as StreamMetadata
        // Converts microseconds to a sample index by multiplying by sampleRate and dividing by one
        // million, then bounds the result to 0 and totalSamples - 1. Example: timeUs 2,500,000 at
        // sampleRate 48,000 gives 120,000. If totalSamples is 100,000, the upper bound 99,999 is
        // passed instead.
        return MediaUtil.clamp(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    // --- MethodChannel.MethodCallHandler ---
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Every branch answers through result exactly once: success, error with a branch-specific
        // code, or notImplemented for unknown methods. Most branches catch exceptions and report
        // them as errors rather than throwing back into the channel.
        val activity = target as MainActivity
        fun canInstallApk(): Boolean {
            // Below API 26 there is no per-app install permission, so installs are reported as
            // allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
            return activity.packageManager.canRequestPackageInstalls()
        }

        when (call.method) {
            "isNotificationPolicyAccessGranted" -> {
                try {
                    val nm = activity.getSystemService(NotificationManager::class.java)
                    // A missing NotificationManager reports false rather than an error.
                    result.success(nm != null && nm.isNotificationPolicyAccessGranted)
                } catch (e: Exception) {
                    result.error("DND_POLICY", e.message, null)
                }
            }
            "openNotificationPolicyAccessSettings" -> {
                try {
                    // First tries an explicit settings activity by class name. If starting it
                    // throws, the standard notification-policy settings action is used instead,
                    // and only a failure of that fallback becomes a DND_SETTINGS error.
                    val zen =
                        Intent().setClassName(
                            "com.android.settings",
                            "com.android.settings.Settings\$ZenAccessSettingsActivity",
                        )
                    // NEW_TASK is added to both intents so they can start outside the activity's
                    // own task stack.
                    zen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        activity.startActivity(zen)
                    } catch (e: Exception) {
                        activity.startActivity(
                            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            },
                        )
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("DND_SETTINGS", e.message, null)
                }
            }
            "refreshAlarmChannelBypassDnd" -> {
                try {
                    AlarmNotificationChannels.refreshBypassDndFromUi(activity, null)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("DND_BYPASS", e.message, null)
                }
            }
            "probeRingerSilentRestore" -> {
                try {
                    result.success(RingerProbe.probe(activity))
                } catch (e: Exception) {
                    result.error("RINGER_PROBE", e.message, null)
                }
            }
            "getInstalledSigningCertSha256" -> {
                try {
                    // Returns whatever SigningCerts.firstOf picks from the set of installed
                    // signing-certificate digests.
                    result.success(SigningCerts.firstOf(activity.installedSigningCertSha256s()))
                } catch (e: Exception) {
                    result.error("SIGNING", e.message, null)
                }
            }
            "matchesInstalledSigningCert" -> {
                // The expected digest is trimmed and lowercased with Locale.ROOT, so the
                // comparison does not depend on the device language. A missing argument becomes an
                // empty string.
                val expected =
                    call.argument<String>("expectedSigningCertSha256")
                        ?.trim()
                        ?.lowercase(Locale.ROOT) ?: ""
                // An empty or absent expected digest counts as a match, so callers that pass
                // nothing always get true.
                if (expected.isEmpty()) {
                    result.success(true)
                    return
                }
                try {
                    result.success(activity.installedSigningCertSha256s().contains(expected))
                } catch (e: Exception) {
                    result.error("SIGNING", e.message, null)
                }
            }
            "getVersionCode" -> {
                try {
                    val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    val code =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // From API 28, longVersionCode holds versionCodeMajor in its upper 32
                            // bits. toInt keeps only the lower 32 bits, which equal the classic
                            // versionCode.
                            pInfo.longVersionCode.toInt()
                        } else {
                            pInfo.versionCode
                        }
                    result.success(code)
                } catch (e: Exception) {
                    result.error("VERSION", e.message, null)
                }
            }
            "getDeviceBadgeInfo" -> {
                try {
                    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    // Resolves the default HOME activity to find the launcher package. When
                    // nothing resolves, launcher is reported as an empty string.
                    val ri = activity.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
                    val launcherPackage = ri?.activityInfo?.packageName ?: ""
                    result.success(
                        mapOf(
                            "launcher" to launcherPackage,
                            "manufacturer" to (Build.MANUFACTURER ?: ""),
                            "brand" to (Build.BRAND ?: ""),
                            "model" to (Build.MODEL ?: ""),
                        ),
                    )
                } catch (e: Exception) {
                    result.error("DEVICE_INFO", e.message, null)
                }
            }
            "verifyApkForUpdate" -> {
                // A blank path is a caller error (INVALID), while a path that names no file is a
                // normal result with reason "missing".
                val path = call.argument<String>("path")?.trim() ?: ""
                if (path.isEmpty()) {
                    result.error("INVALID", "path missing", null)
                    return
                }
                try {
                    val file = File(path)
                    if (!file.exists()) {
                        result.success(mapOf("ok" to false, "reason" to "missing"))
                        return
                    }
                    // Both expected digests are optional and are normalized the same way as in
                    // matchesInstalledSigningCert.
                    val expectedSha =
                        call.argument<String>("expectedSha256")
                            ?.trim()
                            ?.lowercase(Locale.ROOT) ?: ""
                    val expectedSigningCert =
                        call.argument<String>("expectedSigningCertSha256")
                            ?.trim()
                            ?.lowercase(Locale.ROOT) ?: ""
                    // Decision order: a supplied SHA-256 that differs gives "sha256". A supplied
                    // SHA-256 that matches, together with an expected signing cert found among the
                    // installed ones, gives "sha256_trusted" and skips signer verification. Every
                    // other case falls through to verifyApkSigner. For example, with a matching
                    // hash but no expected cert, the signer check still decides between
                    // "signature" and "ok".
                    if (expectedSha.isNotEmpty()) {
                        val actual = MainActivity.sha256Of(file)
                        if (actual != expectedSha) {
                            Log.w(
                                "AlertApp.MainActivity",
                                "APK SHA-256 mismatch (expected set, file differs)",
                            )
                            result.success(mapOf("ok" to false, "reason" to "sha256"))
                            return
                        }
                        // The expected cert is consulted only inside the hash branch. Without an
                        // expected SHA-256 it is ignored and the signer check alone decides.
                        if (expectedSigningCert.isNotEmpty()) {
                            val trusted = activity.installedSigningCertSha256s()
                            if (trusted.contains(expectedSigningCert)) {
                                result.success(mapOf("ok" to true, "reason" to "sha256_trusted"))
                                return
                            }
                        }
                    }
                    // Runs for all APKs that reached this point, including those with no expected
                    // SHA-256 at all.
                    if (!activity.verifyApkSigner(file.absolutePath)) {
                        Log.w(
                            "AlertApp.MainActivity",
                            "APK signer mismatch after sha256 ok (archive parse fallback failed)",
                        )
                        result.success(mapOf("ok" to false, "reason" to "signature"))
                        return
                    }
                    result.success(mapOf("ok" to true, "reason" to "ok"))
                } catch (e: Exception) {
                    result.error("VERIFY", e.message, null)
                }
            }
            "canInstallApk" -> result.success(canInstallApk())
            "openInstallUnknownAppsSettings" -> {
                try {
                    // Below API 26 no settings screen is opened and the call reports false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val intent =
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                data = Uri.parse("package:${activity.packageName}")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        activity.startActivity(intent)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (e: Exception) {
                    result.error("SETTINGS", e.message, null)
                }
            }
            "dismissChatNotifications" -> {
                val chatId =
                    call.argument<String>("chatId")?.trim() ?: ""
                // clearAll is true only when the argument is the boolean true. Any other value,
                // including the string "true", leaves it false.
                val clearAll = call.argument<Any>("clearAll") == true
                val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (chatId.isNotEmpty()) {
                    // A chat notification is cancelled under two keys: no tag with
                    // chatId.hashCode() as the id, and chatId as the tag with id 0. This covers
                    // either way it may have been posted.
                    nm.cancel(null, chatId.hashCode())
                    nm.cancel(chatId, 0)
                }
                if (clearAll) {
                    for (sbn in nm.activeNotifications.orEmpty()) {
                        val cid =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                sbn.notification.channelId
                            } else {
                                null
                            }
                        // Only active notifications on the channel "chat_messages_v3" are
                        // cancelled, each with its own tag and id.
                        if (cid == "chat_messages_v3") {
                            nm.cancel(sbn.tag, sbn.id)
                        }
                    }
                }
                result.success(true)
            }
            "installApk" -> {
                // Checks run in order: blank path (error), missing file, then install permission
                // on API 26+. Only after all pass is work handed to the UI thread.
                val path = call.argument<String>("path")?.trim() ?: ""
                if (path.isEmpty()) {
                    result.error("INVALID", "path missing", null)
                    return
                }
                val file = File(path)
                if (!file.exists()) {
                    result.success(mapOf("ok" to false, "reason" to "missing"))
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                    result.success(mapOf("ok" to false, "reason" to "need_install_permission"))
                    return
                }
                // TripleTask receives result, so that task is responsible for answering the
                // channel call once the install attempt is made.
                activity.runOnUiThread(TripleTask(result, activity, file, 8))
            }
            "launchCampusAlarmFullScreen" -> {
                // Missing arguments fall back to id 0 and fixed default texts. The remaining
                // string fields are trimmed and default to empty.
                val notificationId = call.argument<Int>("notificationId") ?: 0
                val title = call.argument<String>("title") ?: "Alarmierung"
                val message = call.argument<String>("message") ?: "Neuer Einsatz"
                val companyId = call.argument<String>("companyId")?.trim() ?: ""
                val einsatzId = call.argument<String>("einsatzId")?.trim() ?: ""
                val einsatzIndikation = call.argument<String>("einsatzIndikation")?.trim() ?: ""
                val notfallort = call.argument<String>("notfallort")?.trim() ?: ""
                NotificationHelper.launchAlarmFullScreen(
                    activity,
                    notificationId,
                    title,
                    message,
                    companyId,
                    einsatzId,
                    einsatzIndikation,
                    notfallort,
                )
                result.success(true)
            }
            "clearScheduledApkInstall" -> { activity.scheduledApkInstall = null; result.success(true) }
            "launchCachedApkInstall" -> {
                // Unlike installApk, a blank path here is a normal result with reason "missing",
                // and file existence is not checked before the task runs.
                val path = call.argument<String>("path")?.trim() ?: ""
                if (path.isEmpty()) {
                    result.success(mapOf("ok" to false, "reason" to "missing"))
                    return
                }
                // The same API 26+ install-permission check as installApk, giving reason
                // "need_install_permission".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                    result.success(mapOf("ok" to false, "reason" to "need_install_permission"))
                    return
                }
                // The arguments go to TripleTask in a different order than in installApk
                // (activity, path, result) with kind 9, and that task answers result.
                activity.runOnUiThread(TripleTask(activity, path, result, 9))
            }
            else -> result.notImplemented()
        }
    }

    // --- ImageAvailableListener ---
    override fun onImageAvailable(reader: ImageReaderSource) {
        // Kind 4 counts frames for a FrameCounter. Any other kind drains and discards whatever
        // image is available.
        when (kind) {
            4 -> {
                val counter = target as FrameCounter
                // pendingFrames is incremented under counter.lock before handleImage runs, so code
                // that reads the count under the same lock already sees this frame.
                synchronized(counter.lock) { counter.pendingFrames++ }
                counter.handleImage(reader)
            }
            else -> {
                try {
                    // The latest image is acquired only so it can be closed. Leaving it open would
                    // keep one of the reader's image slots occupied.
                    val image = reader.acquireLatestImage()
                    AppLog.debug(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (image == null),
                    )
                    if (image != null) {
                        Diagnostics.checkMainThread()
                        AppLog.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        // An IllegalStateException from acquiring or closing is swallowed, and the
                        // frame is simply dropped.
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                }
            }
        }
    }

    // --- SurfaceRequestHandler ---
    override fun onSurfaceRequested(request: SurfaceRequest) {
        // No kind check is made here. The secondary constructor stores the producer as target with
        // kind 15, and that producer is what this handler uses.
        val producer = target as SurfaceProducer
        // The callback is set and the size fixed before the surface is read, so the surface
        // matches the requested resolution. Each request gets a new single-thread executor, which
        // the listener shuts down once it has released the surface.
        producer.setCallback(SharedHolder(request, 15))
        val size = request.resolution
        producer.setSize(size.width, size.height)
        val surface = producer.surface
        val executor = Executors.newSingleThreadExecutor()
        // The surface, its executor and a listener holding both are passed together, so the
        // listener runs on the same executor it is given.
        request.provideSurface(
            surface,
            executor,
            SurfaceListener(surface, 1, executor),
        )
    }

    // --- backend upload ---
    @Throws(IOException::class)
    fun send(request: BackendRequest): BackendResponse {
        // Posts the request body as gzipped JSON and maps the outcome to a BackendResponse holding
        // a status code, an optional redirect URL and a next-request delay in milliseconds.
        val backend = target as CctBackend
        val url = request.url
        val tag = LogTags.getTag("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // Connecting may take up to 30 seconds, while the read timeout comes from the backend
        // configuration.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Automatic redirect following is off, so 301, 302 and 307 answers reach the redirect
        // check below instead of being followed silently.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The API key header is added only when the request carries a key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // ConnectException and UnknownHostException are subclasses of IOException, so their
        // catches must come before the IOException catch. Otherwise a connection failure would be
        // reported as 400 instead of 500.
        try {
            connection.outputStream.use { output ->
                GZIPOutputStream(output).use { gzip ->
                    val body = request.body
                    val writer = BufferedWriter(OutputStreamWriter(gzip))
                    // The encoder is built from the backend's stored EncoderConfig, so the object
                    // encoders, value encoders, fallback encoder and null handling come from that
                    // config.
                    val config = backend.dataEncoder.payload as EncoderConfig
                    val encoder =
                        JsonEncoderContext(
                            writer,
                            config.objectEncoders,
                            config.valueEncoders,
                            config.fallbackEncoder,
                            config.ignoreNullValues,
                        )
                    encoder.add(body)
                    encoder.finishNesting()
                    // The encoder's writer is flushed inside the gzip use block, before the gzip
                    // stream closes and writes its trailer. Text still sitting in a buffer at that
                    // point would never reach the compressed body.
                    encoder.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            LogTags.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            LogTags.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            LogTags.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            LogTags.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return BackendResponse(400, null, 0L)
        }
        // Reading responseCode happens outside the try, so an IOException here propagates to the
        // caller as declared by @Throws.
        val responseCode = connection.responseCode
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Status Code: %d", responseCode))
        }
        LogTags.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        LogTags.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // For a redirect, the Location header becomes the response URL. For example, a 307 yields
        // BackendResponse(307, URL(location), 0).
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return BackendResponse(responseCode, URL(location), 0L)
        }
        // Any other non-200 status returns just the code, with no URL and a delay of 0.
        if (responseCode != 200) {
            return BackendResponse(responseCode, null, 0L)
        }
        return connection.inputStream.use { input ->
            val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(input) else input
            stream.use {
                // Only nextRequestMillis is taken from the parsed JSON response and returned with
                // the 200 status.
                val nextRequestMillis = JsonUtils.parseResponse(BufferedReader(InputStreamReader(it))).nextRequestMillis
                BackendResponse(responseCode, null, nextRequestMillis)
            }
        }
    }

    // --- ValueConsumer ---
    override fun accept(value: Any?) {
        // Kind 23 turns timeline events into segments for a TimelineHolder. Any other kind passes
        // the event unchanged to an EventSink.
        when (kind) {
            23 -> {
                val holder = target as TimelineHolder
                val event = value as TimelineEvent
                // The segment keeps the event's start time and stores the cues encoded together
                // with the event's duration.
                val segment = TimelineSegment(event.startTimeUs, SegmentEncoder.encode(event.cues, event.durationUs))
                // Every segment is stored, but only some are written out at once.
                holder.segments.add(segment)
                val seekTimeUs = holder.seekTimeUs
                // -9223372036854775807L marks an unset seek position
                if (seekTimeUs == -9223372036854775807L || event.startTimeUs >= seekTimeUs) {
                    // Example: with seekTimeUs 5,000,000, an event starting at 4,000,000 is stored
                    // but not written, while one starting at 6,000,000 is written immediately.
                    holder.writeSegment(segment)
                }
            }
            else -> (target as EventSink).onValue(value as TimelineEvent)
        }
    }

    // --- ValueFunction ---
    override fun apply(input: Any?): Any? = input as mapping.MapperResult

    // --- CriticalSection ---
    override fun execute(): Any? {
        // Kinds 11 to 13 each run one database transaction and commit only when no exception is
        // thrown before setTransactionSuccessful. Any other kind schedules pending work for a
        // WorkInitializer.
        return when (kind) {
            11 -> {
                val store = target as EventStore
                // The builder starts empty (no window, no global metrics, empty namespace and
                // source list) and is filled by StoreFunction from the dropped-event rows.
                val builder = MetricsBuilder(14, false)
                builder.window = null
                builder.logSourceMetrics = ArrayList()
                builder.globalMetrics = null
                builder.appNamespace = ""
                // droppedBySource is shared between this call and StoreFunction, which uses it
                // while walking the cursor.
                val droppedBySource = HashMap<Any?, Any?>()
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    val loaded =
                        EventStore.tryWithCursor(
                            database.rawQuery(
                                "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                arrayOf<String>(),
                            ),
                            StoreFunction(store, droppedBySource, builder, 3),
                        ) as ClientMetrics
                    // The ClientMetrics built from the cursor is the value of the try block and is
                    // returned after the transaction ends.
                    database.setTransactionSuccessful()
                    loaded
                } finally {
                    database.endTransaction()
                }
            }
            12 -> {
                val store = target as EventStore
                // Example: a clock time of 1,000,000 ms and a cleanup age of 600,000 ms give a
                // cutoff of 400,000. Events with a timestamp below that are old enough to remove.
                val cutoffMs = store.clock.getTime() - store.config.eventCleanUpAgeMs
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    val args = arrayOf(cutoffMs.toString())
                    val cursor =
                        database.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            args,
                        )
                    try {
                        // Old events are counted per transport and recorded as MESSAGE_TOO_OLD
                        // before the delete. Both steps share the same cutoff argument inside one
                        // transaction.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The number of deleted rows is the result for kind 12.
                    val rows = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    rows
                } finally {
                    database.endTransaction()
                }
            }
            13 -> {
                // Clearing the dropped-event counts and stamping last_metrics_upload_ms share one
                // transaction, so after a failure neither change is kept.
                val store = (target as Uploader).metricsStore
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                null
            }
            else -> {
                val initializer = target as WorkInitializer
                // Loads the send contexts inside the store's transaction helper using
                // QueryFunction(19), then schedules each one with the fixed arguments 1 and false.
                for (context in initializer.store.inTransaction(QueryFunction(19)) as Iterable<SendContext>) {
                    initializer.workScheduler.schedule(context, 1, false)
                }
                null
            }
        }
    }

    // --- Continuation ---
    override fun then(task: Task<Any?>): Any? {
        // Each kind turns a finished Firestore task into the value the next stage expects: the
        // task itself, a document list, a DocumentSnapshot or a QuerySnapshot.
        return when (kind) {
            7 -> {
                val transaction = target as PendingTransaction
                if (task.isSuccessful) {
                    // For a successful read, each document's version is recorded under its key, so
                    // that later reads of the same key within the transaction can be compared
                    // against it.
                    for (document in task.result as List<DocumentRecord>) {
                        val readVersions = transaction.readVersions
                        val key = document.key
                        val version: RecordVersion
                        if (document.isFoundDocument()) {
                            version = document.version
                        } else {
                            // A record that is neither a found document nor a no-document is
                            // reported and then ends the loop with an exception.
                            if (!document.isNoDocument()) {
                                ErrorReporter.fail("Unexpected document type in transaction: $document")
                                throw NullPointerException()
                            }
                            version = RecordVersion.NONE
                        }
                        // A key read a second time must carry the same version as the first read.
                        // Otherwise the transaction fails with ABORTED, and a matching repeat read
                        // leaves the stored version unchanged.
                        if (readVersions.containsKey(key)) {
                            if ((readVersions[key] as RecordVersion) != document.version) {
                                throw FirebaseFirestoreException(
                                    "Document version changed between two reads.",
                                    FirebaseFirestoreException.Code.ABORTED,
                                )
                            }
                            continue
                        }
                        readVersions[key] = version
                    }
                }
                // The task itself is returned, so a failed task passes through unchanged and a
                // successful one continues with its versions recorded.
                task
            }
            19 -> {
                val caller = target as RemoteCaller
                if (!task.isSuccessful) {
                    val exception = task.exception
                    if (exception is FirebaseFirestoreException &&
                        exception.code == FirebaseFirestoreException.Code.UNAUTHENTICATED
                    ) {
                        // On UNAUTHENTICATED the cached token is invalidated before the exception
                        // is rethrown, so a later attempt has to obtain fresh credentials.
                        caller.credentialsProvider.invalidateToken()
                    }
                    throw task.exception!!
                }
                val snapshot = task.result as ResultSnapshot
                // All documents in the response are decoded against the single read time of the
                // snapshot, and a count of 0 gives an empty list.
                val readTime = RemoteSerializer.decodeVersion(snapshot.readTime())
                val count = snapshot.resultCount()
                val documents = ArrayList<Any?>(count)
                for (i in 0 until count) {
                    documents.add(RemoteSerializer.decodeDocument(snapshot.resultAt(i), readTime))
                }
                documents
            }
            28 -> {
                val reference = target as DocumentReference
                val document = task.result as DocumentRecord?
                val hasPendingWrites = document != null && document.hasLocalMutations()
                // A null result gives a snapshot with no document and no pending writes. The
                // fourth argument is always true on this path.
                DocumentSnapshot(reference.firestore, reference.key, document, true, hasPendingWrites)
            }
            else -> {
                val query = target as Query
                val firestore: FirebaseFirestore = query.firestore
                // The QuerySnapshot pairs a fresh Query over the same query and Firestore instance
                // with the task's SnapshotView.
                QuerySnapshot(
                    Query(query.query, firestore),
                    task.result as SnapshotView,
                    firestore,
                )
            }
        }
    }

    // --- FutureResolver ---
    override fun attachCompleter(completer: Completer): Any {
        // Each branch keeps or links the completer and returns a text label for the future it
        // belongs to.
        return when (kind) {
            2 -> {
                val session = target as CameraSession
                // Shutdown order: stop the coordinator, reset the rotation state, release all
                // cameras, then complete the caller's completer on cameraExecutor once
                // deinitialization finishes.
                session.coordinator.shutdown()
                // The rotation state is touched only when it is already initialized, so shutdown
                // never creates it just to disable it.
                if (session.rotationState.isInitialized()) {
                    val state = session.rotationState.value
                    synchronized(state.lock) {
                        state.orientationListener.disable()
                        state.listeners.clear()
                        state.lastRotation = -1
                    }
                }
                val repository = session.repository
                val deinitFuture =
                    synchronized(repository.lock) {
                        // With no cameras left, an existing deinit future is reused, or an already
                        // completed empty future is used.
                        if (repository.cameras.isEmpty()) {
                            repository.deinitFuture ?: ImmediateFuture.EMPTY
                        } else {
                            var future = repository.deinitFuture
                            if (future == null) {
                                // The deinit future is created at most once and kept in
                                // deinitFuture, so repeated shutdowns share it. Its kind-10
                                // adapter stores the completer under repository.lock. Java
                                // monitors are reentrant, so taking that lock while it is already
                                // held here does not block.
                                future = FutureBuilder.getFuture(DispatchAdapter(repository, 10))
                                repository.deinitFuture = future
                            }
                            // Cameras move into releasingCameras before each release starts. Each
                            // release future gets a PairTask on the direct executor, and the map
                            // is cleared afterwards so later calls find no cameras.
                            repository.releasingCameras.addAll(repository.cameras.values)
                            for (camera in repository.cameras.values) {
                                val released = camera.release()
                                released.addListener(MainExecutors.directExecutor(), PairTask(24, repository, camera))
                            }
                            repository.cameras.clear()
                            future
                        }
                    }
                // PairTask kind 10 runs on cameraExecutor once the deinit future finishes, with
                // both the session and the caller's completer.
                deinitFuture.addListener(session.cameraExecutor, PairTask(10, session, completer))
                "CameraX shutdownInternal"
            }
            10 -> {
                val repository = target as CameraRepository
                synchronized(repository.lock) {
                    // The completer is stored under repository.lock so that it can later be
                    // completed by code that reads deinitCompleter under the same lock.
                    repository.deinitCompleter = completer
                }
                "CameraRepository-deinit"
            }
            22 -> {
                val future = target as PendingResult
                // Links the pending result to the completer on the direct executor, with false as
                // the first argument.
                FuturePropagation.propagate(false, future, completer, MainExecutors.directExecutor())
                "nonCancellationPropagating[$future]"
            }
            26 -> {
                val pending = target as PendingValue
                // The completer is kept on the PendingValue. The label includes its hashCode so
                // separate pending values can be told apart.
                pending.completer = completer
                "SettableFuture hashCode: " + pending.hashCode()
            }
            else -> {
                (target as SurfaceOutputHolder).closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }
        }
    }
}
