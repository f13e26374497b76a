package camera

import android.media.Image

// One camera frame for analysis: the YUV image and how far it is rotated from upright.
class ImageFrame(image: Image?, rotationDegrees: Int) {
    @JvmField val imageInfo = Info(rotationDegrees)
    @JvmField val proxy = Proxy(image)

    fun close() {
        proxy.mediaImage()?.close()
    }

    class Info(private val rotationDegrees: Int) {
        fun rotationDegrees() = rotationDegrees
    }

    class Proxy(private val image: Image?) {
        fun mediaImage(): Image? = image
    }
}
