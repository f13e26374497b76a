/*
 * Runs DispatchAdapter's camera and scanner entry points under Robolectric, using hand-built YUV
 * images that carry real QR codes. It checks decoded values, reported errors, frame closing, the
 * isProcessing flag, surfaces, zoom and shutdown futures. Scan outcomes and the posted timeout run
 * on the main looper, so assertions about them come after idling it. The helper classes at the end
 * build padded YUV_420_888 frames, planes that wrap byte arrays, and a surface producer that
 * records its size and cleanup callback.
 */
package camera

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.media.Image
import android.os.Looper
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import app.dispatch.DispatchAdapter
import cameracore.CameraInternal
import cameracore.CameraRepository
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import detection.DetectionSpeed
import futuresupport.FutureBuilder
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import outputs.SurfaceOutputHolder
import scanner.CameraCallbacks
import scanner.CameraController

// The camera pipeline's and the scanner plugin's calls into DispatchAdapter, on real frames.
@RunWith(RobolectricTestRunner::class)
class CameraAdapterTest {
    /**
     * Filled by the controller's callbacks: decoded raw values in found and reported exceptions in
     * errors.
     */
    private val found = ArrayList<String?>()
    private val errors = ArrayList<Exception>()
    /**
     * Runs tasks on the calling thread, so camera work has finished before the next test line.
     */
    private val direct = Executor { it.run() }

    /**
     * The 500 ms detection timeout matches the idleFor duration below. The success callback
     * appends each barcode's raw value to found.
     */
    private fun controller(invert: Boolean = false) =
        CameraController(DetectionSpeed.NORMAL, 500, invert, BarcodeScanner(), { b, _ -> b.mapTo(found) { it.rawValue } }, { errors.add(it) })

    // Scan results and failures are delivered on the main looper.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun analyzeScansTheFrameThenLetsTheNextIn() {
        val c = controller()
        val image = qrImage("scan me")
        // With kind 0 the frame is analysed directly, and isProcessing is already true before the
        // scan result is delivered.
        DispatchAdapter(c, 0).analyze(ImageFrame(image, 0))
        assertTrue(c.isProcessing)
        idle()
        assertEquals(listOf("scan me"), found)
        // The frame is closed once the scan has reported.
        assertTrue(image.closed)
        assertFalse(c.isProcessing)
        // The posted timeout frees the scanner even if a scan never reports back.
        c.isProcessing = true
        // idleFor advances the main looper's clock by the detection timeout, which runs the posted
        // task that clears the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(c.isProcessing)
    }

    @Test
    fun analyzeBranches() {
        // A light code on a dark ground decodes only through the inverted bitmap.
        DispatchAdapter(controller(invert = true), 0).analyze(ImageFrame(qrImage("inverted", inverted = true), 90))
        idle()
        // Only the inverted frame was scanned here, and the inverted copy made its code readable.
        assertEquals(listOf("inverted"), found)
        // Kind 3 forwards; while a frame is processing the next one is closed and dropped.
        val busy = controller().apply { isProcessing = true }
        val dropped = qrImage("dropped")
        // The scanner is busy, so nothing is scanned and found does not change.
        DispatchAdapter(DispatchAdapter(busy, 0), 3).analyze(ImageFrame(dropped, 0))
        assertTrue(dropped.closed)
        val c = controller()
        DispatchAdapter(c, 0).analyze(ImageFrame(null, 0))
        // A frame without an image never starts a scan, so isProcessing stays false.
        assertFalse(c.isProcessing)
        // A frame cut short fails the scan: the error is reported, the frame closed, the scanner freed.
        val short = YuvImage(120, arrayOf(Plane(ByteArray(128 * 60), 128)))
        DispatchAdapter(c, 0).analyze(ImageFrame(short, 0))
        idle()
        assertTrue(errors.single() is IndexOutOfBoundsException)
        assertTrue(short.closed)
        assertFalse(c.isProcessing)
        // found still holds only the inverted result; the dropped and failed frames added nothing.
        assertEquals(listOf("inverted"), found)
    }

    @Test
    fun setZoomReachesTheBoundCamera() {
        val c = controller()
        val zoom = DispatchAdapter(CameraCallbacks(c), 0)
        // setZoom reports false while no camera is bound to the controller.
        assertFalse(zoom.setZoom(2f))
        c.camera = CameraInternal(direct)
        assertTrue(zoom.setZoom(2.5f))
        // The new ratio lands on the bound camera's control.
        assertEquals(2.5f, c.camera!!.control()!!.zoomRatio)
    }

    @Test
    fun imageAvailableCountsOrDiscardsTheImage() {
        val taken = ArrayList<Image>()
        val counter = FrameCounter { taken.add(it) }
        val image = qrImage("frame")
        // The count already includes the frame when the reader is asked for it.
        DispatchAdapter(counter, 4).onImageAvailable { assertEquals(1, counter.pendingFrames); image }
        // The image read from the reader reaches the counter's callback, and the pending count
        // falls back to 0 afterwards.
        assertEquals(listOf<Image>(image), taken)
        assertEquals(0, counter.pendingFrames)
        // Any other kind closes a stray image; no image or a reader that throws is no error.
        val stray = DispatchAdapter(null, 0)
        stray.onImageAvailable { image }
        assertTrue(image.closed)
        stray.onImageAvailable { null }
        // A reader that throws is absorbed; the test passes as long as nothing propagates.
        stray.onImageAvailable { throw IllegalStateException("maxImages acquired") }
    }

    @Test
    fun previewSurfaceComesFromTheProducerAndIsReleasedWhenDone() {
        val producer = Producer()
        val request = SurfaceRequest(Size(640, 480))
        DispatchAdapter(controller(), producer).onSurfaceRequested(request)
        // The producer is sized to the requested resolution, and its surface becomes the request's
        // surface.
        assertEquals(listOf(640, 480), producer.size)
        assertSame(producer.surface, request.surface)
        // The engine takes the surface away: the request is done and the surface released.
        producer.cleanup!!.onSurfaceCleanup()
        // The release runs on another thread, so the test polls for up to 5 seconds until the
        // surface is no longer valid.
        val end = System.currentTimeMillis() + 5000
        while (producer.surface.isValid && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(producer.surface.isValid)
    }

    @Test
    fun shutdownCompletesAfterTheLastCameraReleased() {
        val releases = ArrayList<Runnable>()
        val repository = CameraRepository()
        // Each camera gets an executor that stores its tasks in releases instead of running them,
        // so the test decides when each release finishes.
        repository.cameras["0"] = CameraInternal { releases.add(it) }
        repository.cameras["1"] = CameraInternal { releases.add(it) }
        var disabled = false
        val orientation = object : OrientationEventListener(RuntimeEnvironment.getApplication()) {
            override fun onOrientationChanged(orientation: Int) {}
            override fun disable() { disabled = true }
        }
        // A listener and rotation 90 are set beforehand so that the shutdown's resetting of both
        // can be seen.
        val state = ProcessingState(orientation).apply { listeners.add {}; lastRotation = 90 }
        val coordinator = Executors.newSingleThreadExecutor()
        // Kind 2 on a CameraSession starts shutdown, and FutureBuilder returns its future.
        val done = FutureBuilder.getFuture(DispatchAdapter(CameraSession(coordinator, lazyOf(state), repository, direct), 2))
        assertEquals("CameraX shutdownInternal", done.description)
        // The coordinator is shut down, orientation disabled, listeners cleared and cameras
        // removed before any release task has run.
        assertTrue(coordinator.isShutdown && disabled && state.listeners.isEmpty() && repository.cameras.isEmpty())
        assertEquals(-1, state.lastRotation)
        assertEquals(2, releases.size)
        releases[0].run()
        // One finished release of two is not enough; the future waits for every camera.
        assertFalse(done.isDone)
        releases[1].run()
        assertTrue(done.isDone)
        // Nothing left to release and no rotation state built: done at once, the state never read.
        val unbuilt = lazy<ProcessingState> { throw AssertionError("rotation state read") }
        assertTrue(FutureBuilder.getFuture(DispatchAdapter(CameraSession(coordinator, unbuilt, repository, direct), 2)).isDone)
    }

    @Test
    fun resolversKeepTheirCompleters() {
        val repository = CameraRepository()
        val output = SurfaceOutputHolder()
        // Kind 10 on a repository and kind 0 on an output holder each create a future and store
        // its completer back on the object.
        val deinit = FutureBuilder.getFuture(DispatchAdapter(repository, 10))
        val close = FutureBuilder.getFuture(DispatchAdapter(output, 0))
        assertEquals("CameraRepository-deinit", deinit.description)
        assertEquals("SurfaceOutputImpl close future complete", close.description)
        // assertSame shows the stored completer belongs to the very future that was returned.
        assertSame(deinit, repository.deinitCompleter!!.future)
        assertSame(close, output.closeCompleter!!.future)
    }

    // A YUV_420_888 frame as a camera delivers it (padded rows) showing a QR code.
    private fun qrImage(text: String, inverted: Boolean = false): YuvImage {
        val size = 120
        // Each row is padded with 8 bytes beyond its 120 pixels, which the row stride accounts
        // for.
        val stride = size + 8
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Byte 0 is black luma and -1 (0xFF) is white. Dark modules become black, and padding
        // bytes are white; inverted swaps modules and background.
        val y = ByteArray(stride * size) { i -> if (i % stride < size && m[i % stride, i / stride] != inverted) 0 else -1 }
        // The chroma planes are half width and half height and filled with -128 (0x80), so U and V
        // become 0 after centring and the image is greyscale.
        val chroma = { Plane(ByteArray(stride / 2 * size / 2) { -128 }, stride / 2) }
        return YuvImage(size, arrayOf(Plane(y, stride), chroma(), chroma()))
    }

    /**
     * The pixel stride is 1. getBuffer wraps the array anew on each call, so every caller starts
     * at position 0.
     */
    class Plane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    class YuvImage(private val size: Int, private val planes: Array<Image.Plane>) : Image() {
        /**
         * Set by close, so tests can check that the code under test released the frame.
         */
        var closed = false
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = size
        override fun getHeight() = size
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        // Like a real Image, a closed one refuses its planes.
        override fun getPlanes(): Array<Image.Plane> = check(!closed) { "Image is already closed" }.let { planes }
        override fun close() { closed = true }
    }

    /**
     * Records the requested size and the cleanup callback, so the test can check the sizing and
     * trigger cleanup itself.
     */
    class Producer : SurfaceProducer {
        override val surface = Surface(SurfaceTexture(0))
        var size = listOf<Int>()
        var cleanup: SurfaceProducer.Callback? = null
        override fun setSize(width: Int, height: Int) { size = listOf(width, height) }
        override fun setCallback(callback: SurfaceProducer.Callback?) { cleanup = callback }
    }
}
