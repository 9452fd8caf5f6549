/*
 * Receives WeChat's payment callback intent and decodes it with a fresh SDK API built for the app
 * id that WeChatPayManager last registered. The decoded response goes to WeChatPayManager, and
 * then the activity closes. A null intent, a missing app id or an intent the SDK does not handle
 * is reported to WeChatPayManager as a failed payment.
 */
package com.example.af_flutter_ceshi.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.example.af_flutter_ceshi.WeChatPayManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    /**
     * Requests from WeChat are not acted on, and the activity simply closes.
     */
    override fun onReq(baseReq: BaseReq?) {
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        WeChatPayManager.handlePayResponse(baseResp)
        finish()
    }

    private fun handleWechatIntent(intent: Intent?) {
        val appId = WeChatPayManager.currentAppId
        // Without an app id the intent cannot be decoded, so the pending payment is failed
        // instead.
        if (intent == null || appId.isNullOrBlank()) {
            WeChatPayManager.failPendingRequest("未收到有效的微信支付回调")
            finish()
            return
        }

        wxApi = WXAPIFactory.createWXAPI(this, appId, true)?.apply {
            registerApp(appId)
        }

        // handleIntent decodes the intent and calls back onResp or onReq, and a false result or a
        // null API counts as failure.
        val handled = wxApi?.handleIntent(intent, this) ?: false
        if (!handled) {
            WeChatPayManager.failPendingRequest("处理微信支付回调失败")
            finish()
        }
    }
}
