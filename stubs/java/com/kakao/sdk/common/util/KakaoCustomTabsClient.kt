// Stand-in for the Kakao SDK's KakaoCustomTabsClient (com.kakao:v2-common): opens a URL in a Custom Tab.
// androidx.browser is not used; the intent carries the Custom Tabs extras itself.
// openWithDefault picks a browser that offers the Custom Tabs service and throws
// UnsupportedOperationException when none does; open starts the Custom Tab intent with any browser and
// throws ActivityNotFoundException when nothing can view the URL.
package com.kakao.sdk.common.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object KakaoCustomTabsClient {
    private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"

    fun openWithDefault(context: Context, uri: Uri) {
        val services = context.packageManager.queryIntentServices(Intent(ACTION_CUSTOM_TABS_CONNECTION), 0)
        val browser = services.firstOrNull()?.serviceInfo?.packageName
            ?: throw UnsupportedOperationException("No browser supports Custom Tabs")
        start(context, customTab(uri).setPackage(browser))
    }

    fun open(context: Context, uri: Uri) {
        val intent = customTab(uri)
        if (intent.resolveActivity(context.packageManager) == null) {
            throw ActivityNotFoundException("No activity to view $uri")
        }
        start(context, intent)
    }

    private fun customTab(uri: Uri): Intent {
        val extras = Bundle()
        extras.putBinder(EXTRA_SESSION, null)
        return Intent(Intent.ACTION_VIEW, uri).putExtras(extras)
    }

    private fun start(context: Context, intent: Intent) {
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
