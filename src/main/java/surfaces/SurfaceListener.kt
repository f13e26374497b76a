package surfaces

import android.view.Surface
import java.util.concurrent.ExecutorService

// Runs when the camera is done with the preview surface, which is then released; the executor it
// runs on serves this one request and is shut down after it.
class SurfaceListener(
    private val surface: Surface,
    private val kind: Int,
    private val executor: ExecutorService,
) : Runnable {
    override fun run() {
        surface.release()
        executor.shutdown()
    }
}
