/*
 * Hosts a WebView set up for a script-driven page and lets callers run JavaScript in it through
 * call. onCreate builds the view, so call must not run before onCreate or the lateinit web throws.
 */
package com.meltevel.lib.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

open class WebActivity : CallActivity() {

    lateinit var web: WebView;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        init(this);
    }

    /**
     * Runs script by loading a javascript: URL, so call("f(1)") loads javascript:f(1), posted to
     * the UI thread where WebView must be used.
     */
    override fun call(func: String) = runOnUiThread {
        web.loadUrl("javascript:$func")
    }

    fun init (context: Context) {
        web = WebView(context);
        web.webChromeClient = object : WebChromeClient() {};
        web.webViewClient = object : WebViewClient() {};

        web.settings.run {
            javaScriptEnabled = true;
            supportMultipleWindows();
            javaScriptCanOpenWindowsAutomatically = true;
            useWideViewPort = true;
            cacheMode = WebSettings.LOAD_NO_CACHE;
            domStorageEnabled = true;
            textZoom = 100;

            // Mixed content mode and third-party cookie acceptance exist only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;

                CookieManager.getInstance().run {
                    setAcceptCookie(true);
                    setAcceptThirdPartyCookies(web, true);
                }
            }
        }

    }
}
