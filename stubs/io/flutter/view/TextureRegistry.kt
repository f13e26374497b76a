// Stand-in for Flutter's TextureRegistry: the engine hands a SurfaceProducer to the camera plugin.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    interface SurfaceProducer {
        val surface: Surface
        fun setSize(width: Int, height: Int)
        fun setCallback(callback: Callback?)

        // Told when the engine takes the surface away (the app went to the background).
        interface Callback {
            fun onSurfaceCleanup()
        }
    }
}
