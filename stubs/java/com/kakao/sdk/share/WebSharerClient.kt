// Stand-in for the Kakao SDK's WebSharerClient (com.kakao:v2-share): the web sharer URL used when
// KakaoTalk is missing. makeDefaultUrl puts the app key and the template (JSON) into the sharer's query.
package com.kakao.sdk.share

import android.net.Uri
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.template.model.FeedTemplate
import org.json.JSONObject

class WebSharerClient private constructor() {

    companion object {
        @JvmStatic
        val instance: WebSharerClient by lazy { WebSharerClient() }
    }

    /**
     * Has no serverCallbackArgs parameter, unlike the real makeDefaultUrl.
     */
    fun makeDefaultUrl(defaultTemplate: FeedTemplate): Uri {
        val params = JSONObject()
            .put("link_ver", "4.0")
            .put("template_object", defaultTemplate.toJson())
        return Uri.Builder().scheme("https").authority("sharer.kakao.com").path("picker/link")
            .appendQueryParameter("app_key", KakaoSdk.appKey)
            .appendQueryParameter("validation_action", "default")
            .appendQueryParameter("validation_params", params.toString())
            .build()
    }
}
