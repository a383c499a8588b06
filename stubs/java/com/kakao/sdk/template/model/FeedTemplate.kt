// Stand-in for the Kakao SDK's FeedTemplate (com.kakao:v2-template): a feed message to share.
// toJson gives the template object that the share stand-ins put into the KakaoTalk link or sharer URL.
package com.kakao.sdk.template.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only content and buttons; the real FeedTemplate also takes itemContent, social and
 * buttonTitle.
 */
class FeedTemplate(val content: Content, val buttons: List<Button>? = null) {

    internal fun toJson(): JSONObject {
        val c = JSONObject()
            .put("title", content.title)
            .put("image_url", content.imageUrl)
            .put("link", linkJson(content.link))
        if (content.description != null) c.put("description", content.description)
        val o = JSONObject().put("object_type", "feed").put("content", c)
        if (buttons != null) {
            val arr = JSONArray()
            for (b in buttons) arr.put(JSONObject().put("title", b.title).put("link", linkJson(b.link)))
            o.put("buttons", arr)
        }
        return o
    }

    private fun linkJson(link: Link): JSONObject {
        val o = JSONObject()
        if (link.webUrl != null) o.put("web_url", link.webUrl)
        if (link.mobileWebUrl != null) o.put("mobile_web_url", link.mobileWebUrl)
        if (link.androidExecutionParams != null) o.put("android_execution_params", query(link.androidExecutionParams))
        if (link.iosExecutionParams != null) o.put("ios_execution_params", query(link.iosExecutionParams))
        return o
    }

    private fun query(params: Map<String, String>): String =
        params.entries.joinToString("&") { it.key + "=" + it.value }
}
