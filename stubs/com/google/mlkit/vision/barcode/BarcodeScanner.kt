// Stand-in for ML Kit's barcode scanner, whose detector is native Android code that cannot load on a
// JVM. It hands the decoding on to ZXing: the luminance of the image is read and every barcode
// found is returned.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class Barcode(@JvmField val rawValue: String?)

class BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>> {
        return try {
            val bitmap = BinaryBitmap(HybridBinarizer(luminance(image)))
            val results = GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(bitmap, mapOf(DecodeHintType.TRY_HARDER to true))
            Tasks.forResult(results.map { Barcode(it.text) })
        } catch (e: NotFoundException) {
            Tasks.forResult(emptyList())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun luminance(image: InputImage): LuminanceSource {
        image.bitmap?.let { bitmap ->
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        }
        // A camera image in YUV: its first plane is the luminance.
        val media = image.mediaImage!!
        val plane = media.planes[0]
        val buffer = plane.buffer.duplicate()
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        return PlanarYUVLuminanceSource(bytes, plane.rowStride, media.height, 0, 0, media.width, media.height, false)
    }
}
