// Stand-in for the Flutter engine (a host program, not rebuilt here): it holds only the messenger
// that method channels register on; no Dart code runs.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
