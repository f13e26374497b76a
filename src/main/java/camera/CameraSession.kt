package camera

import android.view.OrientationEventListener
import cameracore.CameraRepository
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

// What shutting the camera down (DispatchAdapter kind 2) takes apart.
class CameraSession(
    @JvmField val coordinator: ExecutorService,
    @JvmField val rotationState: Lazy<ProcessingState>,
    @JvmField val repository: CameraRepository,
    @JvmField val cameraExecutor: Executor,
)

// Rotation tracking: the orientation listener and who is told of a new rotation.
class ProcessingState(@JvmField val orientationListener: OrientationEventListener) {
    @JvmField val lock = Any()
    @JvmField val listeners = ArrayList<(Int) -> Unit>()
    @JvmField var lastRotation = -1
}
