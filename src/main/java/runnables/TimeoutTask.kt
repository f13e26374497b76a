package runnables

import scanner.CameraController

// Lets the next frame through after the detection timeout, even if a scan never reported back.
class TimeoutTask(private val controller: CameraController, private val kind: Int) : Runnable {
    override fun run() {
        controller.isProcessing = false
    }
}
