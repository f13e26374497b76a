package camera

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

fun interface SurfaceRequestHandler {
    fun onSurfaceRequested(request: SurfaceRequest)
}

// The camera's request for a preview surface of a given size. Once the camera is done with the
// surface (close), the listener handed in with it runs on its executor.
class SurfaceRequest(@JvmField val resolution: Size) {
    var surface: Surface? = null
        private set
    private var onDone: Pair<Executor, Runnable>? = null

    fun provideSurface(surface: Surface, executor: Executor, listener: Runnable) {
        this.surface = surface
        onDone = executor to listener
    }

    fun close() {
        val (executor, listener) = onDone ?: return
        onDone = null
        executor.execute(listener)
    }
}
