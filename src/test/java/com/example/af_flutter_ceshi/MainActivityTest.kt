/*
 * Drives MainActivity's "wechat_pay" channel as Dart would and plays WeChat's side through
 * WeChatApp, checking every answer each call gets. Calls and deliveries idle the main looper
 * before results are read. A pay request stays unanswered until WXPayEntryActivity receives
 * WeChat's reply. WeChat counts as absent until a test calls WeChatApp.install().
 */
package com.example.af_flutter_ceshi

import android.content.Intent
import android.os.Looper.getMainLooper
import com.example.af_flutter_ceshi.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wechat.WeChatApp

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** What Dart receives for one call: every success() value, or "notImplemented". */
    private class Answer : MethodChannel.Result {
        /**
         * Keeps answers in order, so single() on it proves a call was answered exactly once.
         */
        val values = mutableListOf<Any?>()

        override fun success(result: Any?) {
            values += result
        }

        override fun notImplemented() {
            values += "notImplemented"
        }
    }

    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun call(method: String, arguments: Any?) = Answer().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("wechat_pay", MethodCall(method, arguments), it)
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Starts from a complete parameter set, and the given pairs override or add keys; for example
     * "sign" to "" blanks the signature.
     */
    private fun pay(vararg fields: Pair<String, String>) = call(
        "sendPayRequest",
        mapOf(
            "appId" to "wx0123456789abcdef", "partnerId" to "1900000109", "prepayId" to "wx2026121620", "packageValue" to "Sign=WXPay",
            "nonceStr" to "5K8264ILTKCH16CQ", "timeStamp" to "1781613600", "sign" to "C380BEC2BFD727A4B6845133519F3AD6",
        ) + fields,
    )

    private fun deliver(intent: Intent) = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get().also {
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Reads one key of the only answer, which must be a map, and fails if there were none or
     * several.
     */
    private fun status(answer: Answer, key: String = "status") = (answer.values.single() as Map<*, *>)[key]

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(listOf("notImplemented"), call("openWeChat", null).values)
    }

    @Test
    fun isWeChatInstalled() {
        // Before install, both a blank and a real-looking appId answer false; only after install
        // does the same call answer true.
        assertEquals(listOf(false), call("isWeChatInstalled", mapOf("appId" to " ")).values)
        assertEquals(listOf(false), call("isWeChatInstalled", mapOf("appId" to "wx0123456789abcdef")).values)
        WeChatApp.install()
        assertEquals(listOf(true), call("isWeChatInstalled", mapOf("appId" to "wx0123456789abcdef")).values)
    }

    @Test
    fun payRequestFailsAtOnce() {
        // An empty sign makes the call answer a failed map at once instead of waiting for WeChat.
        assertEquals(
            listOf(mapOf("success" to false, "status" to "failed", "message" to "微信支付参数不完整")),
            pay("sign" to "").values,
        )
        assertEquals("not_installed", status(pay()))
    }

    @Test
    fun paymentSucceeds() {
        WeChatApp.install()
        val first = pay("orderNo" to "NO-1")
        // The first request stays pending while it waits for WeChat, and a second request made
        // meanwhile is turned away with a busy message.
        assertEquals(emptyList<Any?>(), first.values)
        val second = pay("orderNo" to "NO-2")
        assertEquals("已有一笔微信支付正在处理中", status(second, "message"))

        // peek leaves the started intent in place for WeChatApp.answer to consume; its extras are
        // the SDK pay request, with command type 5 and the prepayId and sign from the arguments.
        val request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().extras!!
        assertEquals(5, request.getInt("_wxapi_command_type"))
        assertEquals("wx2026121620", request.getString("_wxapi_payreq_prepayid"))
        assertEquals("C380BEC2BFD727A4B6845133519F3AD6", request.getString("_wxapi_payreq_sign"))

        val answer = WeChatApp.answer(BaseResp.ErrCode.ERR_OK)
        assertTrue(deliver(answer).isFinishing)
        assertEquals(
            listOf(mapOf("success" to true, "status" to "success", "message" to "支付成功", "orderNo" to "NO-1")),
            first.values,
        )
        // A repeated reply must not answer the already finished request a second time.
        deliver(answer)
        assertEquals(1, first.values.size)
    }

    @Test
    fun paymentCancelledOrFailed() {
        WeChatApp.install()
        val cancelled = pay()
        deliver(WeChatApp.answer())
        assertEquals("cancelled", status(cancelled))

        val failed = pay()
        // The error text from WeChat becomes the message and its code, -1 here, becomes errorCode;
        // orderNo is null because this request sent none.
        deliver(WeChatApp.answer(BaseResp.ErrCode.ERR_COMM, "签名错误"))
        assertEquals(
            mapOf("success" to false, "status" to "failed", "message" to "签名错误", "errorCode" to -1, "orderNo" to null),
            failed.values.single(),
        )
    }

    @Test
    fun badCallbackFailsPayment() {
        WeChatApp.install()
        val pending = pay()
        // An intent carrying only a command type is no usable reply, yet the entry activity still
        // finishes and the pending payment is failed instead of left waiting.
        val entry = deliver(Intent().putExtra("_wxapi_command_type", 5))
        assertTrue(entry.isFinishing)
        assertEquals(mapOf("success" to false, "status" to "failed", "message" to "处理微信支付回调失败", "orderNo" to null), pending.values.single())
    }
}
