/*
 * Bridges a WebView's JavaScript and a Unity player to Android services: dialogs, clipboard,
 * sharing, links, toasts, install-referrer data, advertising id, permissions and picking or taking
 * photos. Most methods carry @JavascriptInterface, so page script calls them on a background
 * thread; those that touch views post to the UI thread first. Persistent values live in one
 * private SharedPreferences file, read and written through the prop helpers. Photo capture runs in
 * order: camera or gallery asks permission, permission results start the picker, onActivityResult
 * hands the image to sendPicture, which resizes, rotates and Base64-encodes it before passing it
 * to activity.call.
 */
package com.meltevel.lib.action

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.meltevel.lib.activity.CallActivity
import com.onesignal.OSDeviceState
import com.onesignal.OneSignal
import com.unity3d.player.UnityPlayer

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import kotlin.math.ceil
import kotlin.math.min
import kotlin.system.exitProcess

import org.json.JSONObject

@Suppress("unused")
class SystemAction (private val activity: CallActivity, private val web: WebView) : Action() , IPermissionListener, IActivityListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell
     * gallery results from camera results.
     */
    val GALLERY_CODE = 10001;
    val CAMERA_CODE = 10002;

    /**
     * Name of the private SharedPreferences file that every prop helper and request() open.
     */
    protected val PREFS_FILE = "lok.xml"
    protected val PROPERTY_UUID = "uuid"
    protected val PROPERTY_NOTIFY = "notify"
    protected val PROPERTY_BLOCK = "block"
    protected val PROPERTY_PUSH = "push"
    protected val PROPERTY_PUSH_CHANGE = "push_change"

    init {
        // getStringProp returns an empty string for a missing key, so the referrer lookup runs on
        // each construction until one lookup has stored a result.
        if (getStringProp("referrer") == "") {
            referrer()
        }
    }

    @JavascriptInterface
    fun start() {
    }

    @JavascriptInterface
    fun init() {
        // The !! throws if OneSignal has no device state yet. Unity receives three fields joined
        // by "^": platform, OneSignal user id and the stored referrer JSON.
        val device: OSDeviceState = OneSignal.getDeviceState()!!
        UnityPlayer.UnitySendMessage("App", "InitApp", "android" + "^" + device.userId + "^" + getStringProp("referrer"))
    }

    @JavascriptInterface
    fun update(param: String) {
        // Fields are "^"-separated and optional: title, message, link, button labels. Missing
        // trailing fields fall back to the defaults below, and the default link is the app's store
        // page.
        val list: List<String> = param.split("^")
        val title = list.getOrNull(0) ?: ""
        val content = list.getOrNull(1) ?: ""
        val link = list.getOrNull(2) ?: "https://play.google.com/store/apps/details?id=" + activity.packageName
        val update = list.getOrNull(3) ?: "Update"
        val close = list.getOrNull(4) ?: "Close"

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
            .setMessage(content)

        builder.setPositiveButton(update) { _: DialogInterface, _: Int -> run {
            link(link)
            // The delay leaves time for the opened link to start before this task is closed.
            Handler().postDelayed( {
                exit()
            }, 5000 )
        }
        }

        builder.setNegativeButton(close) { _: DialogInterface, _: Int -> run {
            exit()
        }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Reduces the path to its first four "/"-separated parts, then reads that volume's free bytes.
     * For example "/storage/emulated/0/Android/data" splits into 6 parts, len = min(3, 5) = 3, and
     * "/storage/emulated/0" is kept. An empty path yields Long.MAX_VALUE, so any requested size
     * counts as fitting.
     */
    fun getFreeSpace (path: String) :Long {
        if(path == "") return Long.MAX_VALUE
        var list = path.split("/")
        val len = Math.min(3, list.size - 1)
        list = list.slice(0 .. len)
        return File(list.joinToString("/")).freeSpace
    }

    @JavascriptInterface
    fun space(param: String) {
        val list: List<String> = param.split("^")
        val title = list.getOrNull(0) ?: ""
        val content = list.getOrNull(1) ?: ""
        val start = list.getOrNull(2) ?: "Continue"
        val close = list.getOrNull(3) ?: "Close"
        val value = list.getOrNull(4) ?: "0"
        val path = list.getOrNull(5) ?: ""

        // value is the required byte count; toLong throws if it is not numeric. When it fits, the
        // caller is answered at once and no dialog is shown; otherwise the user decides whether to
        // continue anyway or exit.
        if (value.toLong() < getFreeSpace(path)) {
            activity.call(value)
            return
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
            .setMessage(content)
            .setCancelable(false)

        builder.setPositiveButton(start) { _: DialogInterface, _: Int -> run {
            activity.call(value)
        }
        }

        builder.setNegativeButton(close) { _: DialogInterface, _: Int -> run {
            exit()
        }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    @JavascriptInterface
    fun prompt(param: String) {
        val list: List<String> = param.split("^")
        val title = list.getOrNull(0) ?: ""
        val content = list.getOrNull(1) ?: ""
        val start = list.getOrNull(2) ?: "Continue"
        val close = list.getOrNull(3) ?: "Close"
        val value = list.getOrNull(4) ?: "0"

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
            .setMessage(content)
            .setCancelable(false)

        builder.setPositiveButton(start) { _: DialogInterface, _: Int -> run {
            activity.call(value)
        }
        }

        builder.setNegativeButton(close) { _: DialogInterface, _: Int -> run {
            exit()
        }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    @JavascriptInterface
    fun terminate(param: String) {
        val list: List<String> = param.split("^")
        val title = list.getOrNull(0) ?: ""
        val content = list.getOrNull(1) ?: ""
        val close = list.getOrNull(2) ?: "Close"

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
            .setMessage(content)

        builder.setNegativeButton(close) { _: DialogInterface, _: Int -> run {
            exit()
        }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Asks the Play install-referrer service for the install's referrer string and stores it, as
     * JSON, under "referrer".
     */
    fun referrer() {
        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(activity).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    // Connection established.
                    val response: ReferrerDetails = referrerClient.installReferrer
                    val referrerUrl: String = response.installReferrer
                    // The referrer is read as a query string. For "a=1&b=2&c" the keys a and b are
                    // stored and "c" is dropped, since only pairs that split into exactly two
                    // parts are kept.
                    val params = referrerUrl.split("&")

                    val referrer = JSONObject()
                    for (pair in params) {
                        val list = pair.split("=")
                        if(list.size == 2) referrer.put(list[0], list[1])
                    }
                    // Click and install-begin times are stored in seconds next to the parsed
                    // pairs.
                    referrer.put("clicked", response.referrerClickTimestampSeconds)
                    referrer.put("installed", response.installBeginTimestampSeconds)
                    setStringProp("referrer", referrer.toString())
                }
            }
            // Runs for every response code. Only OK stores a value, so other codes leave
            // "referrer" empty.
            referrerClient.endConnection()
        }
        override fun onInstallReferrerServiceDisconnected() {
        }
    })
    }

    @JavascriptInterface
    fun copy(text: String) {
        val clipboard: ClipboardManager  = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun exit() {
        // Marks the result as cancelled for any caller waiting on this activity, then closes it
        // and removes its task from recents.
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finishAndRemoveTask()
    }

    @JavascriptInterface
    fun show(url: String) {
        // WebView calls must happen on the UI thread, while JavaScript bridge calls arrive on
        // another thread, so the work is posted.
        this.activity.runOnUiThread {
            web.visibility = View.VISIBLE
            web.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun webresponse(token: String) {
        this.activity.runOnUiThread {
            // Hides the WebView and passes the token to Unity's Core.Response; applecallback below
            // does exactly the same.
            web.visibility = View.GONE
            UnityPlayer.UnitySendMessage("Core", "Response", token)
        }
    }

    @JavascriptInterface
    fun applecallback(token: String) {
        this.activity.runOnUiThread {
            web.visibility = View.GONE
            UnityPlayer.UnitySendMessage("Core", "Response", token)
        }
    }

    @JavascriptInterface
    fun agree() {
        this.activity.runOnUiThread {
            web.visibility = View.GONE
            // Hides the WebView and tells Unity's panelTitle object to run AgreeAndStart with an
            // empty argument.
            UnityPlayer.UnitySendMessage("panelTitle", "AgreeAndStart", "")
        }
    }

    @JavascriptInterface
    fun link(url: String) {
        // Opens any URI with whichever app handles ACTION_VIEW; startActivity throws if no app can
        // handle it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun toast(msg: String) {
        this.activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun adid(): String {
        try {
            // getAdvertisingIdInfo blocks, so it runs here on the bridge thread. Any failure
            // yields an empty string, as does a null result.
            val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.applicationContext)
            if (idInfo != null) {
                return idInfo.id
            }
        } catch (e: Exception) {
        }

        return ""
    }

    @JavascriptInterface
    fun share(text: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, "Select")
        activity.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun setNotify(flag: Int) {
        // Stored as an int under "notify"; getNotify reads it back and returns 0 when it was never
        // set.
        setIntProp(PROPERTY_NOTIFY, flag)
    }

    @JavascriptInterface
    fun getNotify(): Int {
        return getIntProp(PROPERTY_NOTIFY)
    }

    @JavascriptInterface
    fun setBlock(flag: Int) {
        setIntProp(PROPERTY_BLOCK, flag)
    }

    @JavascriptInterface
    fun setIntProp(name: String, value: Int) {
        // apply() saves in the background, so a read straight afterwards in this process still
        // sees the new value from memory.
        activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .edit().putInt(name, value).apply()
    }

    @JavascriptInterface
    fun getIntProp(name: String): Int {
        return activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getInt(name, 0)
    }

    @JavascriptInterface
    fun setStringProp(name: String, value: String) {
        activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .edit().putString(name, value).apply()
    }

    @JavascriptInterface
    fun getStringProp(name: String): String {
        // A missing key returns the default "", so the !! does not fire for absent entries.
        return activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getString(name, "")!!
    }

    @JavascriptInterface
    fun preapp(): Int {
        // Builds a bitmask over the listed package names: bit i is set when package i is
        // installed. For example, if only entries 0 and 2 are installed, the result is 1 + 4 = 5.
        var value = 0
        var mask = 1
        val apps = "".split(",")
        val pm = activity.packageManager
        for(i in  0 .. apps.size - 1) {
            try {
                pm.getPackageInfo(apps[i], PackageManager.GET_ACTIVITIES)
                value = value + mask
            } catch (t: PackageManager.NameNotFoundException) {
            }
            mask *= 2
        }
        return value
    }

    /**
     * Index 0 holds an empty entry so that codes 1 and 2 map directly to CAMERA and
     * READ_EXTERNAL_STORAGE. request() drops it before asking.
     */
    private val PERMISSIONS = arrayOf("", Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)

    @JavascriptInterface
    fun request() {
        // Clears a false flag for each permission and resets "REQUEST" to 0 before asking. The
        // request uses code 0, which onRequestPermissionsResult ignores, so no picker opens
        // afterwards.
        val prefs: SharedPreferences =
            activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        for (per in PERMISSIONS) {
            prefs.edit().putBoolean(per, false).apply()
        }

        prefs.edit().putInt("REQUEST", 0).apply()

        ActivityCompat.requestPermissions(activity, PERMISSIONS.drop(1).toTypedArray(), 0)
    }

    @JavascriptInterface
    fun permission(code: Int) {
        // code must be 1 or 2 for a real permission; other values either index the empty entry or
        // throw out of bounds.
        val per = PERMISSIONS[code]
        val accept = ContextCompat.checkSelfPermission(
            activity,
            per
        ) == PackageManager.PERMISSION_GRANTED
        if (!accept) {
            ActivityCompat.requestPermissions(activity, arrayOf(per), code)
        }
        else {
            // If the permission is already granted, no dialog is shown and the picker is started
            // directly through the same routing a granted result would take.
            onRequestPermissionsResult(code, true)
        }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result array, as when the request is interrupted, counts as denied, as does any
        // single denial.
        onRequestPermissionsResult(code, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    /**
     * Only granted results do anything: code 1 opens the camera and code 2 the gallery. Denials
     * and other codes are ignored.
     */
    fun onRequestPermissionsResult(code: Int, accept: Boolean) {
        if (accept) {
            when (code) {
                1 -> {
                    processCamera()
                }
                2 -> {
                    processGallery()
                }
            }
        }
    }

    @JavascriptInterface
    fun camera() {
        permission(1)
    }

    @JavascriptInterface
    fun gallery() {
        permission(2)
    }

    @JavascriptInterface
    fun relaunch() {
        // Finishes every activity in the task, starts the launcher intent, then kills the process
        // so the app restarts from scratch.
        activity.finishAffinity();

        val i: Intent? = activity.packageManager
            .getLaunchIntentForPackage(activity.packageName)
        activity.startActivity(i)

        exitProcess(0)
    }

    private var cameraUri: Uri? = null

    @JavascriptInterface
    fun processCamera() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Photos go to the app's external files directory. The !! throws when that storage is
            // unavailable, and the catch below then drops the request silently.
            val cameraFolder: File = activity.getExternalFilesDir(null)!!

            if (!cameraFolder.exists()) cameraFolder.mkdirs()

            val tmp = File.createTempFile(
                "tmp_" + System.currentTimeMillis(),
                ".jpg", cameraFolder
            )

            // The authority must match a FileProvider declared under packageName + ".provider".
            // The camera app writes to this URI, and sendPicture falls back to it.
            cameraUri = FileProvider.getUriForFile(
                activity,
                activity.applicationContext.packageName + ".provider",
                tmp
            )

            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            activity.startActivityForResult(intent, CAMERA_CODE)
        } catch (e: Exception) {
        }
    }

    @JavascriptInterface
    fun processGallery() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // Results come back to onActivityResult under GALLERY_CODE; any failure to start the
            // picker is swallowed.
            activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_CODE)
        } catch (e: Exception) {
        }
    }

    @Throws(IOException::class)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed pickers send nothing back to the caller.
        if (resultCode != Activity.RESULT_OK) return;
        when (requestCode) {
            GALLERY_CODE -> {sendPicture(data)}
            CAMERA_CODE -> {sendPicture(data)}
        }
    }

    @Throws(IOException::class)
    private fun sendPicture(data: Intent?) {
        try {
            // The camera may return an intent without data; the photo is then at cameraUri
            val imgUri = data?.data ?: cameraUri!!;
            val imgStream = activity.contentResolver.openInputStream(imgUri)

            // A stream that cannot be decoded as an image gives null, and the method returns
            // without calling back.
            val img: Bitmap = imgStream.use { BitmapFactory.decodeStream(it) } ?: return
            // Order matters: scaling first makes the rotation and JPEG encoding work on the
            // smaller bitmap.
            val value = encode(rotate(resize(img), imgUri))

            activity.call(value.toString())
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * This method is responsible for solving the rotation issue if exist.
     *
     * @param img the image in bitmap format to correct any orientation.
     * @param selectedImage the uri image to extract the metadata.
     * @return the same bitmap with the correct orientation.
     */
    private fun rotate(img: Bitmap, selectedImage: Uri): Bitmap {
        var cursor: Cursor? = null
        return try {
            // Asks the content provider for the file path behind the URI so the EXIF orientation
            // can be read from the file itself.
            val imagePath: Array<String> = arrayOf(MediaStore.Images.Media.DATA)

            cursor = activity.contentResolver?.query(selectedImage, imagePath, null,null, null)
                ?: return img

            cursor.moveToFirst()

            var degree: Float

            val count = cursor.columnCount
            // With a column present, the EXIF tag picks 90, 180, 270 or 0 degrees. If the query
            // returns no columns, 90 degrees is assumed.
            if(count > 0) {
                val picturePath = cursor.getString(0)

                val exif = ExifInterface(picturePath!!)
                degree = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                    else -> 0F
                }
            }
            else
                degree = 90F

            // Any failure, such as a null path or an unreadable file, returns the bitmap
            // unrotated; the finally block closes the cursor in all cases.
            if(degree == 0F) img
            else {
                val m = Matrix()
                m.postRotate(degree)
                Bitmap.createBitmap(img, 0, 0, img.width, img.height, m, true)
            }
        } catch(e: Exception) {
            img
        } finally {
            cursor?.close()
        }
    }

    /**
     * Scales the bitmap down by a whole factor chosen from its smaller side and 1024 pixels.
     *
     * @param bm The bitmap instance to resize
     * @return The new scaled bitmap or the same bitmap if its size is the desired
     */
    private fun resize(bm: Bitmap): Bitmap {
        // Each side is divided by 1024 and rounded up, and the smaller factor is used for both, so
        // the aspect ratio is kept. For example, 3000x2000 gives ceil(2.93)=3 and ceil(1.95)=2;
        // scale 2 gives 1500x1000. Images up to 1024 on a side get scale 1 and keep their size.
        val scale = min(ceil(bm.width / 1024f), ceil(bm.height / 1024f)).toInt()
        return Bitmap.createScaledBitmap(bm, bm.width / scale, bm.height / scale, true)
    }

    /**
     * Convert bitmap to Base64 String
     *
     * @param bitmap source bitmap to convert
     *
     * @return bitmap as a Base64 String
     */
    private fun encode(bitmap: Bitmap): String? {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // JPEG quality 80; the data-URI prefix lets a web page use the string directly as an image
        // source. Base64.DEFAULT inserts line breaks into long output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT)
    }
}
