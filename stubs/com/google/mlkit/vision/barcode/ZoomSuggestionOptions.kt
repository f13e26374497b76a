// Stand-in for ML Kit's ZoomSuggestionOptions: only the callback through which it asks for a zoom.
package com.google.mlkit.vision.barcode

class ZoomSuggestionOptions {
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
