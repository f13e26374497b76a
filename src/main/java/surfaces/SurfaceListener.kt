package surfaces

import android.view.Surface

// Runs when the camera is done with the preview surface, which is then released.
class SurfaceListener(private val surface: Surface, private val kind: Int) : Runnable {
    override fun run() = surface.release()
}
