package cameracore

import android.media.Image
import concurrent.PendingResult
import futures.Completer
import java.util.concurrent.Executor

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderSource)
}

fun interface ImageReaderSource {
    fun acquireLatestImage(): Image?
}

class CameraControlImpl {
    var zoomRatio = 1f
        private set

    fun setZoomRatio(ratio: Float) {
        zoomRatio = ratio
    }
}

// A bound camera. Releasing runs on the camera's executor; the returned future completes then.
class CameraInternal(private val executor: Executor) {
    private val control = CameraControlImpl()

    fun control(): CameraControlImpl? = control

    fun release(): PendingResult {
        val released = PendingResult()
        executor.execute { released.complete(null, null, false) }
        return released
    }
}

class CameraRepository {
    @JvmField val lock = Any()
    @JvmField val cameras = LinkedHashMap<String, CameraInternal>()
    @JvmField val releasingCameras = HashSet<CameraInternal>()
    @JvmField var deinitFuture: PendingResult? = null
    @JvmField var deinitCompleter: Completer? = null
}
