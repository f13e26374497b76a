/*
 * Small platform helpers for the camera path: logging wrappers, a main-thread check, an executor
 * that runs tasks on the caller's thread, a YUV-frame-to-ARGB-bitmap conversion, and a
 * colour-inverting copy of a bitmap.
 */
package support

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Log
import camera.ImageFrame
import java.util.concurrent.Executor

object AppLog {
    fun debug(tag: String, msg: String) = Log.d(tag, msg)

    fun warn(tag: String, msg: String) = Log.w(tag, msg)
}

object Diagnostics {
    fun checkMainThread() {
        // Throws IllegalStateException when called on any thread other than the main looper's.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}

object MainExecutors {
    /**
     * Runs each task at once on the thread that calls execute, with no queue and no extra thread.
     */
    private val DIRECT = Executor { it.run() }

    fun directExecutor(): Executor = DIRECT
}

object ImageProxyConverter {
    // YUV_420_888 to ARGB, reading each plane through its row and pixel strides.
    fun toBitmap(frame: ImageFrame): Bitmap {
        // Throws if the frame carries no media image.
        val image = frame.proxy.mediaImage()!!
        // The destructuring needs at least three planes; a frame with fewer throws an
        // IndexOutOfBoundsException.
        val (yPlane, uPlane, vPlane) = image.planes
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff
                // Chroma is sampled at half resolution, so the pixel at row 3, column 5 reads U
                // and V at (1, 2); subtracting 128 centres them on zero.
                val u = (uPlane.buffer.get((row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride).toInt() and 0xff) - 128
                val v = (vPlane.buffer.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
                // Each channel is clamped to 0..255. Example: y 255 with u and v 0 gives white
                // (255, 255, 255).
                pixels[row * width + col] = Color.rgb(
                    (y + 1.402f * v).toInt().coerceIn(0, 255),
                    (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
                    (y + 1.772f * u).toInt().coerceIn(0, 255),
                )
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}

object BitmapConverter {
    // Light codes on a dark ground scan only once inverted.
    fun convert(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // XOR with 0x00FFFFFF flips red, green and blue and leaves alpha alone, so black becomes
        // white.
        for (i in pixels.indices) pixels[i] = pixels[i] xor 0x00FFFFFF
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }
}
