// Stand-in for the Kakao SDK's ShareClient (com.kakao:v2-share), which Maven Central does not serve.
// Sharing through KakaoTalk: available when the package manager knows com.kakao.talk. shareDefault
// builds, on the device and without Kakao's template server, the kakaolink:// intent for KakaoTalk
// carrying the app key and the template as JSON; it checks the template's URLs and reports bad ones in
// warningMsg. The result arrives on the main looper.
package com.kakao.sdk.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.share.model.SharingResult
import com.kakao.sdk.template.model.FeedTemplate

class ShareClient private constructor() {

    companion object {
        @JvmStatic
        val instance: ShareClient by lazy { ShareClient() }
    }

    fun isKakaoTalkSharingAvailable(context: Context): Boolean = KakaoSdk.isKakaoTalkInstalled(context)

    /**
     * Takes only a FeedTemplate and no serverCallbackArgs, unlike the real shareDefault, which
     * takes any DefaultTemplate and optional server callback arguments.
     */
    fun shareDefault(
        context: Context,
        defaultTemplate: FeedTemplate,
        callback: (sharingResult: SharingResult?, error: Throwable?) -> Unit
    ) {
        val main = Handler(Looper.getMainLooper())
        if (!isKakaoTalkSharingAvailable(context)) {
            main.post { callback(null, ClientError(ClientErrorCause.NotSupported, "KakaoTalk is not installed")) }
            return
        }
        val warnings = LinkedHashMap<String, String>()
        val content = defaultTemplate.content
        if (!isWebUrl(content.imageUrl)) warnings["content.image_url"] = "not an http(s) URL: ${content.imageUrl}"
        defaultTemplate.buttons?.forEachIndexed { i, b ->
            if (b.link.webUrl == null && b.link.mobileWebUrl == null && b.link.androidExecutionParams == null) {
                warnings["buttons[$i].link"] = "no target"
            }
        }
        val uri = Uri.Builder().scheme("kakaolink").authority("send")
            .appendQueryParameter("appkey", KakaoSdk.appKey)
            .appendQueryParameter("appver", appVersion(context))
            .appendQueryParameter("linkver", "4.0")
            .appendQueryParameter("template_json", defaultTemplate.toJson().toString())
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(KakaoSdk.KAKAOTALK_PACKAGE)
        val result = SharingResult(intent, warnings, emptyMap())
        main.post { callback(result, null) }
    }

    private fun isWebUrl(url: String): Boolean = url.startsWith("http://") || url.startsWith("https://")

    private fun appVersion(context: Context): String =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
}
