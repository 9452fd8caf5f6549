// Stand-in for the Flutter engine's BinaryMessenger: it keeps each channel's handler, and send()
// delivers a call to it the way a call from Dart arrives.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers.getValue(channel).onMethodCall(call, result)
    }
}
