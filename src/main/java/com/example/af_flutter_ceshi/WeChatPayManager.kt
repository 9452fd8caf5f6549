/*
 * Bridges a Flutter MethodChannel call to the WeChat Open SDK payment flow and answers that call
 * later, once WeChat reports back. sendPayRequest checks the arguments, stores the channel Result
 * and order number in this singleton, then sends a PayReq. The answer arrives through
 * handlePayResponse or failPendingRequest, which clear that state and pass a status map to the
 * stored Result on the main thread. Only one payment can be pending at a time, so a second request
 * is rejected while the first is still waiting.
 */
package com.example.af_flutter_ceshi

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.MethodChannel

object WeChatPayManager {
    /**
     * Results go through this handler so that success is called on the main thread even if the
     * WeChat callback arrives on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var wxApi: IWXAPI? = null

    /**
     * This is non-null only between a successful send and its answer, and sendPayRequest uses it
     * as the single-payment lock.
     */
    private var pendingResult: MethodChannel.Result? = null

    private var pendingOrderNo: String? = null

    /**
     * WXPayEntryActivity reads this to build its own API for the same app id, and only ensureApi
     * assigns it.
     */
    var currentAppId: String? = null
        private set

    fun isWeChatInstalled(context: Context, appId: String): Boolean {
        // A blank id returns false without creating or registering an API instance.
        if (appId.isBlank()) {
            return false
        }
        return ensureApi(context, appId).isWXAppInstalled
    }

    fun sendPayRequest(
        activity: Activity,
        arguments: Map<String, Any>,
        result: MethodChannel.Result,
    ) {
        // Each value goes through toString, so a numeric argument such as 123 becomes "123", and a
        // missing key becomes an empty string.
        val appId = arguments["appId"]?.toString().orEmpty()
        val partnerId = arguments["partnerId"]?.toString().orEmpty()
        val prepayId = arguments["prepayId"]?.toString().orEmpty()
        val packageValue = arguments["packageValue"]?.toString().orEmpty()
        val nonceStr = arguments["nonceStr"]?.toString().orEmpty()
        val timeStamp = arguments["timeStamp"]?.toString().orEmpty()
        val sign = arguments["sign"]?.toString().orEmpty()
        // orderNo is optional and stays null when absent, and it is only echoed back in the final
        // payload.
        val orderNo = arguments["orderNo"]?.toString()

        // A blank required field is answered at once with a failed status, and nothing is stored
        // as pending.
        if (appId.isBlank() || partnerId.isBlank() || prepayId.isBlank() || packageValue.isBlank() ||
            nonceStr.isBlank() || timeStamp.isBlank() || sign.isBlank()
        ) {
            result.success(
                mapOf(
                    "success" to false,
                    "status" to "failed",
                    "message" to "微信支付参数不完整",
                ),
            )
            return
        }

        // A second call is rejected here because it would overwrite the earlier Result, which
        // would then never be answered.
        if (pendingResult != null) {
            result.success(
                mapOf(
                    "success" to false,
                    "status" to "failed",
                    "message" to "已有一笔微信支付正在处理中",
                ),
            )
            return
        }

        // The cached API is reused when the app id matches, and otherwise a new one is created and
        // registered.
        val api = ensureApi(activity, appId)
        if (!api.isWXAppInstalled) {
            result.success(
                mapOf(
                    "success" to false,
                    "status" to "not_installed",
                    "message" to "请先安装微信客户端",
                ),
            )
            return
        }

        val request = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = packageValue
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }

        // These are stored before sendReq so that the later callback can find the Result it must
        // answer.
        pendingResult = result
        pendingOrderNo = orderNo

        val sent = api.sendReq(request)
        // When WeChat cannot be launched, no callback will follow, so the pending state is cleared
        // and the caller is answered here.
        if (!sent) {
            clearPendingResult()
            result.success(
                mapOf(
                    "success" to false,
                    "status" to "failed",
                    "message" to "调起微信支付失败",
                ),
            )
        }
    }

    /**
     * ERR_OK maps to success and ERR_USER_CANCEL maps to cancelled. Any other code maps to failed,
     * carrying the SDK errStr (or a default message) and the numeric errorCode.
     */
    fun handlePayResponse(response: BaseResp?) {
        if (response == null) {
            failPendingRequest("微信支付返回无效结果")
            return
        }

        val payload = when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> mapOf(
                "success" to true,
                "status" to "success",
                "message" to "支付成功",
                "orderNo" to pendingOrderNo,
            )

            BaseResp.ErrCode.ERR_USER_CANCEL -> mapOf(
                "success" to false,
                "status" to "cancelled",
                "message" to "支付已取消",
                "orderNo" to pendingOrderNo,
            )

            else -> mapOf(
                "success" to false,
                "status" to "failed",
                "message" to (response.errStr ?: "微信支付失败"),
                "errorCode" to response.errCode,
                "orderNo" to pendingOrderNo,
            )
        }

        finishWithResult(payload)
    }

    /**
     * This is used when a callback cannot be decoded, and it does nothing if no payment is
     * pending.
     */
    fun failPendingRequest(message: String) {
        finishWithResult(
            mapOf(
                "success" to false,
                "status" to "failed",
                "message" to message,
                "orderNo" to pendingOrderNo,
            ),
        )
    }

    private fun ensureApi(context: Context, appId: String): IWXAPI {
        val existing = wxApi
        // registerApp is repeated even on reuse, and a different app id replaces both the cached
        // instance and currentAppId.
        if (existing != null && currentAppId == appId) {
            existing.registerApp(appId)
            return existing
        }

        // The application context is used so the cached instance does not hold a reference to the
        // calling activity.
        return WXAPIFactory.createWXAPI(context.applicationContext, appId, true).apply {
            registerApp(appId)
            wxApi = this
            currentAppId = appId
        }
    }

    /**
     * The pending state is captured and cleared before posting, so a second response for the same
     * payment finds no callback and is dropped.
     */
    private fun finishWithResult(result: Map<String, Any?>) {
        val callback = pendingResult
        clearPendingResult()
        if (callback != null) {
            mainHandler.post {
                callback.success(result)
            }
        }
    }

    private fun clearPendingResult() {
        pendingResult = null
        pendingOrderNo = null
    }
}
