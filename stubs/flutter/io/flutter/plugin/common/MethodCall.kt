// Stand-in for the Flutter engine's MethodCall: a method name and its arguments as Dart sent them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> arguments(): T? = arguments as T?

    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
