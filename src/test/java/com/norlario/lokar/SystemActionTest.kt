/*
 * Robolectric tests for the system bridge. Each test calls a SystemAction method as page script
 * would, then checks what followed: dialogs, started intents, the clipboard, toasts, preferences,
 * permission requests, the script handed back through call(), or lines logged under the
 * UnityPlayer tag. Arguments arrive as one string with fields split on ^. The helpers read the
 * newest alert dialog, press its buttons and drain the main looper, so click handlers finish
 * before the assertions run.
 */
package com.norlario.lokar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS as REQUEST_PERMISSIONS
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.meltevel.lib.action.SystemAction
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemActionTest : AppTest() {
    private val system = bridge<SystemAction>("system")
    /**
     * This is a getter, not a stored value. Each read takes one started intent off the shadow's
     * record and gives null when none are left, so two reads in a row see different results.
     */
    private val started get() = shadowOf(activity).nextStartedActivity

    /**
     * The newest alert dialog, or null if none has been shown in this test.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun click(which: Int) {
        dialog()!!.getButton(which).performClick()
        // Click handlers may post work to the main looper; idling runs that work before the test
        // looks at the result.
        idle()
    }

    @Test
    fun updateDialogHasDefaultsAndOpensTheStoreThenExits() {
        // Only a title and message are given, so the buttons keep their defaults, Update and
        // Close.
        system.update("New^Get it")
        val shown = shadowOf(dialog())
        assertEquals("New", shown.title)
        assertEquals("Get it", shown.message)
        assertEquals("Update", dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Close", dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.norlario.lokar"), started.data)
        // The activity is not finishing right after the click, only once the main looper has been
        // advanced by five seconds.
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun spaceAnswersAtOnceWhenThereIsRoomAndAsksOtherwise() {
        val dir = activity.cacheDir.path
        // The fields after the texts are the bytes needed and the directory. 100 bytes fit, so the
        // page gets 100 at once and no dialog is shown.
        system.space("Room^Free some^Go^Quit^100^$dir")
        assertEquals("100", called())
        assertNull(dialog())
        // One byte more than the free space cannot fit; for example, 5001 needed with 5000 free. A
        // dialog asks first, the page keeps the earlier 100, and it gets the needed figure only
        // after Go is pressed.
        val needed = File(dir).freeSpace + 1
        system.space("Room^Free some^Go^Quit^$needed^$dir")
        assertEquals("Go", dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("100", called())
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("$needed", called())
    }

    @Test
    fun promptAnswersItsValueAndTerminateExits() {
        // The positive button hands the page the last field, 7.
        system.prompt("Sure?^Go on^Yes^No^7")
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("7", called())
        // terminate gets only a title and message, so its negative button defaults to Close, and
        // pressing it finishes the activity.
        system.terminate("Over^Bye")
        assertEquals("Close", dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        system.copy("invite-42")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("invite-42", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun exitFinishesTheActivity() {
        system.exit()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun webOverlayShowsThenHandsTheAnswerToTheEngine() {
        system.show("http://localhost:8000/dapp/pay.html")
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals("http://localhost:8000/dapp/pay.html", web.lastLoadedUrl)
        // Answers from the overlay, through webresponse or applecallback, hide the WebView and
        // reach the engine as Core.Response calls. agree sends panelTitle.AgreeAndStart() instead.
        system.webresponse("tok1")
        assertEquals(View.GONE, activity.web.visibility)
        system.show("http://localhost:8000/dapp/apple.html")
        system.applecallback("tok2")
        system.agree()
        assertEquals(View.GONE, activity.web.visibility)
        assertEquals(listOf("Core.Response(tok1)", "Core.Response(tok2)", "panelTitle.AgreeAndStart()"), logs("UnityPlayer"))
    }

    @Test
    fun linkShareAndToast() {
        system.link("https://example.org/news")
        val view = started
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.org/news"), view.data)
        // share wraps an ACTION_SEND intent, with the text in EXTRA_TEXT, inside a chooser.
        system.share("come play")
        val chooser = started
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("come play", send.getStringExtra(Intent.EXTRA_TEXT))
        system.toast("saved")
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedValuesAreKeptInLokPreferences() {
        // An unset notify reads 0, and an unset string prop reads an empty string.
        assertEquals(0, system.getNotify())
        system.setNotify(1)
        system.setBlock(3)
        system.setIntProp("level", 12)
        system.setStringProp("name", "ana")
        assertEquals(1, system.getNotify())
        assertEquals(12, system.getIntProp("level"))
        assertEquals("ana", system.getStringProp("name"))
        assertEquals("", system.getStringProp("missing"))
        // Values live in the preferences file lok.xml, where block and notify are stored as ints
        // under those keys.
        val prefs = activity.getSharedPreferences("lok.xml", 0)
        assertEquals(3, prefs.getInt("block", 0))
        assertEquals(1, prefs.getInt("notify", 0))
    }

    @Test
    fun preappSetsTheBitOfAListedPackageThatIsInstalled() {
        // With no matching package installed, the result is 0.
        assertEquals(0, system.preapp())
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "" })
        assertEquals(1, system.preapp())
    }

    @Test
    fun adidIsTheAdvertisingId() {
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity)!!.id, system.adid())
    }

    @Test
    fun initSendsPushIdAndReferrerToTheEngine() {
        // The referrer was stored during setup, before init runs. It holds the install referrer
        // client's source and medium, a click time of 0, and an install time.
        val referrer = JSONObject(system.getStringProp("referrer"))
        assertEquals("google-play", referrer.getString("utm_source"))
        assertEquals("organic", referrer.getString("utm_medium"))
        assertEquals(0, referrer.getLong("clicked"))
        assertTrue(referrer.has("installed"))
        system.init()
        // init logs exactly one engine call, App.InitApp, with three ^-separated fields: the
        // platform, an id and the stored referrer JSON.
        val sent = logs("UnityPlayer").single()
        val parts = sent.removePrefix("App.InitApp(").removeSuffix(")").split("^")
        assertEquals("android", parts[0])
        assertEquals(36, parts[1].length)
        assertEquals(referrer.toString(), parts[2])
    }

    @Test
    fun permissionsAreAskedAndAGrantedOneGoesOn() {
        // Code 2 asks only for READ_EXTERNAL_STORAGE. Robolectric records the request as one
        // started ACTION_REQUEST_PERMISSIONS intent, and nothing else has been started.
        system.permission(2)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions)
        assertEquals(REQUEST_PERMISSIONS, started.action)
        assertNull(started)
        // Results are fed through the activity, which forwards them to listening actions. A denial
        // starts nothing, while a grant opens a chooser.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(started)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        system.request()
        val all = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), all.requestedPermissions)
        // Once the permission is already granted, permission(2) asks nothing, as the unchanged
        // last request shows, and opens the chooser directly.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        system.permission(2)
        assertSame(all, shadowOf(activity).lastRequestedPermission)
        assertEquals(Intent.ACTION_CHOOSER, started.action)
    }

    private fun sentPicture(): Bitmap {
        // The page receives a JPEG data URI; the prefix is stripped and the Base64 body is decoded
        // back into a bitmap.
        val data = Base64.decode(called().removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    // The only test that asks the FileProvider for a uri: it keeps the first test's folders for good.
    @Test
    fun cameraPhotoIsScaledTurnedAndSent() {
        // Camera permission is granted up front, so camera() starts the capture at once instead of
        // asking.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        system.camera()
        val request = started
        @Suppress("DEPRECATION")
        val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.norlario.lokar.provider", uri.authority)
        activity.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(2100, 1100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // A canceled capture sends nothing, so the WebView still shows the start page.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("https://localhost:8000/dapp/index.html", web.lastLoadedUrl)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        val picture = sentPicture()
        // The 2100 by 1100 photo comes back as 550 by 1050: width and height are swapped, and each
        // side is halved.
        assertEquals(550, picture.width)
        assertEquals(1050, picture.height)
    }

    @Test
    fun galleryPictureIsSent() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        system.gallery()
        val request = started
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_PICK, request.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val file = File(activity.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picked file's uri comes back as the result data; the 40 by 20 PNG is sent at its own
        // size, as a JPEG.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val picture = sentPicture()
        assertEquals(40, picture.width)
        assertEquals(20, picture.height)
    }
}
