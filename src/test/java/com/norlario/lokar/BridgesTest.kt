/*
 * Robolectric tests that fetch each bridge object the activity exposes to its WebView and call its
 * methods directly, as page script would. Effects are read back in three ways: from log lines
 * under each SDK's tag, from the last script handed to the page through call(), or from the URL
 * the WebView loaded. Arguments that carry several values come as one string with its fields split
 * on ^.
 */
package com.norlario.lokar

import android.app.Activity
import android.view.View
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.meltevel.lib.action.AnalAction
import com.meltevel.lib.action.AppleAction
import com.meltevel.lib.action.BillingAction
import com.meltevel.lib.action.CarvAction
import com.meltevel.lib.action.FacebookAction
import com.meltevel.lib.action.TrackerAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgesTest : AppTest() {

    @Test
    fun trackerSendsScreensEventsAndAttribution() {
        val tracker = bridge<TrackerAction>("tracker")
        tracker.view("shop")
        tracker.event("open")
        tracker.event("""purchase:{"product_id":"lok_pkg_3","costCode":3}""")
        tracker.event("""purchase:{"product_id":"lok_pkg_9","costCode":12}""")
        tracker.event("login")
        tracker.event("end_tutorial")
        tracker.property("vip", "2")
        tracker.id("u7")
        // The first expected line is written during activity setup, before any of this test's
        // calls.
        assertEquals(listOf("collection enabled: true", "screen: shop (shop)", "event: open {}",
            "event: purchase {costCode=3, product_id=lok_pkg_3}", "event: purchase {costCode=12, product_id=lok_pkg_9}",
            "event: login {}", "event: end_tutorial {}", "user property: vip=2", "user id: u7"), logs("FirebaseAnalytics"))
        // Only three of the calls above reach Adjust, and just one carries revenue, 9.99 USD; the
        // other two log null revenue and currency.
        assertEquals(listOf("event yuc99k revenue 9.99 USD", "event irvle5 revenue null null",
            "event e08b0k revenue null null"), logs("Adjust"))
    }

    @Test
    fun analSendsToAnalyticsAndAppEvents() {
        val anal = bridge<AnalAction>("anal")
        anal.view("map")
        // Parameters arrive as JSON; the number and text values are logged, but the array under
        // list is not.
        anal.send("level", """{"n":5,"name":"cave","score":1.5,"list":[1]}""")
        // Malformed JSON still logs the event, with no parameters, rather than failing.
        anal.send("broken", "{n:")
        anal.prop("guild", "red")
        anal.id("u8")
        // drop(1) skips the AppEventsLogger line written before this test's calls; after that,
        // both loggers get the same two events.
        assertEquals(listOf("event: level {n=5, name=cave, score=1.5}", "event: broken {}"), logs("AppEventsLogger").drop(1))
        assertEquals(listOf("screen: map (map)", "event: level {n=5, name=cave, score=1.5}", "event: broken {}",
            "user property: guild=red", "user id: u8"), logs("FirebaseAnalytics").takeLast(5))
    }

    @Test
    fun billingAnswersCancelErrorOrTokensAndChecksPurchases() {
        val billing = bridge<BillingAction>("billing")
        // The log shows acc1 passed as the account id and lok_pkg_2 as the sku. The purchase flow
        // then answers USER_CANCELED, which the page receives as cancel.
        billing.buy("acc1^x^lok_pkg_2")
        assertTrue(logs("Billing").contains("billing flow lok_pkg_2 for account acc1: unpaid"))
        assertEquals("cancel", called())
        // SERVICE_UNAVAILABLE and ITEM_ALREADY_OWNED both reach the page as error.
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE), null)
        assertEquals("error", called())
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals("error", called())
        // A paid purchase is recorded in the client and delivered with OK, as the store would
        // deliver it; the page gets its token alone.
        val bought = billing.client.recordPurchase("lok_pkg_4")
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(bought))
        assertEquals(bought.purchaseToken, called())
        // check queries the stored purchases and hands the page the sku and token joined by ^.
        billing.check()
        assertEquals("lok_pkg_4^${bought.purchaseToken}", called())
        // The logs must show this token consumed successfully and a query that found no purchases
        // left.
        billing.check()
        assertTrue(logs("Billing").contains("consume ${bought.purchaseToken}: true"))
        assertTrue(logs("Billing").contains("purchases inapp: 0"))
    }

    /**
     * Takes the screen the bridge started, checks that it is the Facebook login action, and
     * returns the given result code to the activity, which passes it on to listening actions.
     */
    private fun signIn(resultCode: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginManager.LOGIN_ACTION, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, resultCode, null)
    }

    @Test
    fun facebookSignsInCountsFriendsSharesAndSignsOut() {
        val facebook = bridge<FacebookAction>("facebook")
        facebook.login()
        signIn(Activity.RESULT_OK)
        val token = AccessToken.getCurrentAccessToken()!!.token
        // After a successful sign-in, the page gets the new access token itself.
        assertEquals(token, called())
        // friends() goes through a second sign-in before answering; the Graph API here lists no
        // friends, hence the count of 0.
        facebook.friends()
        signIn(Activity.RESULT_OK)
        assertEquals("onFacebookFriends(0)", called())
        facebook.logout()
        assertNull(AccessToken.getCurrentAccessToken())
        // After logout, a canceled sign-in hands the page nothing new, so its last call is still
        // the friends count.
        facebook.login()
        signIn(Activity.RESULT_CANCELED)
        assertEquals("onFacebookFriends(0)", called())
        // The ^-split fields become the share dialog's link, quote and hashtag.
        facebook.share("https://example.org/lok^Join me^#lok")
        assertEquals(listOf("share https://example.org/lok quote Join me hashtag #lok"), logs("ShareDialog"))
    }

    @Test
    fun appleAndCarvShowTheirSignInPages() {
        // The WebView is hidden first, so the next assertion proves that the Apple login shows it
        // again.
        activity.web.visibility = View.GONE
        bridge<AppleAction>("apple").login()
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals("https://play.game-host.example/apple/login.html", web.lastLoadedUrl)
        bridge<CarvAction>("carv").login()
        // Only the start of the Carv authorize URL is checked; its query is not.
        assertTrue(web.lastLoadedUrl.startsWith("https://auth.carv.io/auth/authorize?"))
    }
}
