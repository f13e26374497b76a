package holders

import camera.SurfaceRequest
import io.flutter.view.TextureRegistry

// The producer's callback for one surface request: when Flutter takes the surface away the camera
// is done with it, so the request is closed.
class SharedHolder(private val request: SurfaceRequest, private val kind: Int) : TextureRegistry.SurfaceProducer.Callback {
    override fun onSurfaceCleanup() = request.close()
}
