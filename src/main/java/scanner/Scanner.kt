package scanner

import android.graphics.Bitmap
import camera.ImageFrame
import cameracore.CameraInternal
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import detection.DetectionSpeed
import kotlin.jvm.internal.Ref

// The scanner plugin's state for one camera; the plugin hands in where results and errors go.
class CameraController(
    @JvmField val detectionSpeed: DetectionSpeed,
    @JvmField val detectionTimeoutMs: Long,
    @JvmField val invertImage: Boolean,
    @JvmField val barcodeScanner: BarcodeScanner?,
    @JvmField val onBarcodes: (List<Barcode>, InputImage) -> Unit,
    @JvmField val onError: (Exception) -> Unit,
) {
    @Volatile @JvmField var isProcessing = false
    @JvmField var camera: CameraInternal? = null
}

class CameraCallbacks(@JvmField var controller: CameraController?)

class CameraUnavailable : Exception("No camera is bound")

// Runs when the scan of a frame succeeded: reports the barcodes and frees the frame.
class ScanSuccess(
    private val controller: CameraController,
    private val frame: ImageFrame,
    private val inputImage: InputImage,
    private val bitmapRef: Ref.ObjectRef<Bitmap>,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(barcodes: Any?) {
        controller.onBarcodes(barcodes as List<Barcode>, inputImage)
        frame.close()
        bitmapRef.element?.recycle()
        controller.isProcessing = false
    }
}

// Runs when the scan of a frame failed: reports the error and frees the frame.
class ScanFailure(
    private val controller: CameraController,
    private val kind: Int,
    private val frame: ImageFrame,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        controller.onError(e)
        frame.close()
        controller.isProcessing = false
    }
}
