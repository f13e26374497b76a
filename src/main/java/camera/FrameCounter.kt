package camera

import android.media.Image
import cameracore.ImageReaderSource

// Counts frames announced by the reader but not yet taken; each taken image goes to onFrame.
class FrameCounter(private val onFrame: (Image) -> Unit) {
    @JvmField val lock = Any()
    @JvmField var pendingFrames = 0

    fun handleImage(reader: ImageReaderSource) {
        val image = reader.acquireLatestImage()
        synchronized(lock) { pendingFrames-- }
        if (image != null) onFrame(image)
    }
}
