package com.norlario.lokar

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts CallWebActivity as the launcher does; a test takes the bridges from its WebView. */
abstract class AppTest {
    /**
     * Built once per test instance, so each test method starts with a fresh activity.
     */
    val activity: CallWebActivity = Robolectric.buildActivity(CallWebActivity::class.java).setup().get()
    val web = shadowOf(activity.web)

    /**
     * The cast is unchecked: a wrong bridge type fails where the result is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> bridge(name: String) = web.getJavascriptInterface(name) as T

    /** What the page was last handed through call(). */
    fun called(): String = web.lastLoadedUrl.removePrefix("javascript:")

    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
