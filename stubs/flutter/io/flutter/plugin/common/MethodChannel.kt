// Stand-in for the Flutter engine's MethodChannel (no registry serves the engine): it registers its
// handler with the BinaryMessenger, which delivers the calls that Dart would send.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setHandler(name, handler)
    }
}
