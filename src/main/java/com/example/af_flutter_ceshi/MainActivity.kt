/*
 * Registers the "wechat_pay" method channel on the engine and routes each Dart call by method name
 * to WeChatPayManager, answering notImplemented for any other name.
 */
package com.example.af_flutter_ceshi

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // A missing appId becomes an empty string and missing arguments an empty map, so
        // WeChatPayManager never gets null; sendPayRequest is handed result so it can answer
        // later.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "wechat_pay").setMethodCallHandler { call, result ->
            when (call.method) {
                "isWeChatInstalled" ->
                    result.success(WeChatPayManager.isWeChatInstalled(this, call.argument<String>("appId").orEmpty()))

                "sendPayRequest" ->
                    WeChatPayManager.sendPayRequest(this, call.arguments<Map<String, Any>>().orEmpty(), result)

                else -> result.notImplemented()
            }
        }
    }
}
