package common

import cameracore.CameraInternal
import cameracore.CameraRepository
import futures.Completer

// Listeners of the camera shutdown. 24: (repository, camera) one camera finished releasing, and the
// last one completes the repository's deinit; 10: (session, completer) deinit is done, so the
// shutdown future completes.
class PairTask(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {
    override fun run() {
        when (kind) {
            24 -> {
                val repository = first as CameraRepository
                synchronized(repository.lock) {
                    repository.releasingCameras.remove(second as CameraInternal)
                    if (repository.releasingCameras.isEmpty()) {
                        repository.deinitCompleter?.set(null)
                        repository.deinitCompleter = null
                        repository.deinitFuture = null
                    }
                }
            }
            else -> (second as Completer).set(null)
        }
    }
}
