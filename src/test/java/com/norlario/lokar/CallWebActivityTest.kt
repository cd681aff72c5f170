/*
 * Robolectric tests for the activity's startup and key handling. After setup, the WebView must be
 * the content view with script and DOM storage on, must have loaded the start page, and must carry
 * all seven named bridges. Key-up events either reload the page, are swallowed, or are passed on.
 */
package com.norlario.lokar

import android.view.KeyEvent
import android.webkit.WebSettings
import com.meltevel.lib.action.AnalAction
import com.meltevel.lib.action.AppleAction
import com.meltevel.lib.action.BillingAction
import com.meltevel.lib.action.CarvAction
import com.meltevel.lib.action.FacebookAction
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallWebActivityTest {
    private val activity = Robolectric.buildActivity(CallWebActivity::class.java).setup().get()
    private val web = shadowOf(activity.web)

    @Test
    fun startShowsThePageWithEveryBridge() {
        // The WebView's parent is the window's content frame, so it was set as the whole content
        // view.
        assertSame(activity.findViewById(android.R.id.content), activity.web.parent)
        assertTrue(activity.web.settings.javaScriptEnabled)
        assertTrue(activity.web.settings.domStorageEnabled)
        // The start page is the base_url string resource plus /index.html, served from an https
        // localhost address.
        assertEquals(activity.getString(R.string.base_url) + "/index.html", web.lastLoadedUrl)
        assertTrue(web.lastLoadedUrl.startsWith("https://localhost"))
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.web.settings.mixedContentMode)
        mapOf("system" to SystemAction::class, "tracker" to TrackerAction::class, "anal" to AnalAction::class,
            "billing" to BillingAction::class, "facebook" to FacebookAction::class, "apple" to AppleAction::class,
            "carv" to CarvAction::class).forEach { (name, type) ->
            assertTrue(name, type.isInstance(web.getJavascriptInterface(name)))
        }
    }

    @Test
    fun keysReloadSwallowOrPassOn() {
        // Sends a key-up straight to the activity; the Boolean says whether the activity consumed
        // the key.
        fun up(code: Int) = activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        // Volume down reloads the page and is consumed.
        assertTrue(up(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(1, web.reloadInvocations)
        // D, F and J are consumed without a reload, while A and volume up are passed on; the
        // reload count stays at 1.
        assertTrue(up(KeyEvent.KEYCODE_D) && up(KeyEvent.KEYCODE_F) && up(KeyEvent.KEYCODE_J))
        assertFalse(up(KeyEvent.KEYCODE_A))
        assertFalse(up(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(1, web.reloadInvocations)
    }
}
