// Stand-in for the WeChat app (package com.tencent.mm), which cannot run here. It installs WeChat into
// Robolectric's package manager and answers the pay request that the SDK sent it, through the SDK's own
// channel. It never decides by itself that a payment went through: with no errCode it answers
// ERR_USER_CANCEL.
package wechat

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WeChatApp {
    private const val PACKAGE = "com.tencent.mm"

    fun install() {
        val constant = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        constant.isAccessible = true
        val info = PackageInfo().apply {
            packageName = PACKAGE
            signatures = arrayOf(Signature(constant.get(null) as String))
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply {
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "$PACKAGE.PayEntryUI")
                }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** Answers the pay request the SDK started toward WeChat; returns the intent sent back to the app. */
    fun answer(errCode: Int = BaseResp.ErrCode.ERR_USER_CANCEL, errStr: String? = null): Intent {
        val application = RuntimeEnvironment.getApplication()
        val request = shadowOf(application).nextStartedActivity.extras!!
        val response = PayResp().apply {
            this.errCode = errCode
            this.errStr = errStr
            prepayId = request.getString("_wxapi_payreq_prepayid")
            extData = request.getString("_wxapi_payreq_extdata")
        }
        val appPackage = request.getString("_mmessage_appPackage")
        val args = MMessageActV2.Args().apply {
            targetPkgName = appPackage
            targetClassName = "$appPackage.wxapi.WXPayEntryActivity"
            bundle = Bundle().also(response::toBundle).apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
        }
        MMessageActV2.send(object : ContextWrapper(application) {
            override fun getPackageName() = PACKAGE
        }, args)
        return shadowOf(application).nextStartedActivity
    }
}
