package com.norlario.lokar

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in Robolectric and prints what it loaded; not part of the plain test run (see README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Asserts nothing; it only prints the page and each bridge that is registered.
     */
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(CallWebActivity::class.java).setup().get()
        val web = shadowOf(activity.web)
        println("page: ${web.lastLoadedUrl}")
        for (name in listOf("system", "tracker", "anal", "billing", "facebook", "apple", "carv")) {
            // ?.let skips a name with no bridge instead of failing.
            web.getJavascriptInterface(name)?.let { println("bridge: window.$name = ${it.javaClass.name}") }
        }
    }
}
