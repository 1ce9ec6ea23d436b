/*
 * The shop's site in a WebView. Loads BASE_URL with the "hash" extra that the notifications set,
 * shows the offline panel when the page can't be reached, hands downloads to DownloadManager and
 * gives the page one JavaScript interface, "ShopApp": state(), listen(on), lang(code), print().
 */
package com.cydanex.shop

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.print.PrintManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var offline: View

    /**
     * Every resource the activity loads comes through the context that App.wrap returns, and the
     * recreate() in Bridge.lang runs this again to pick up a newly saved language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(App.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        offline = findViewById(R.id.offline)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The interface is added before the first loadUrl, so the first page load can already see
        // ShopApp.
        web.addJavascriptInterface(Bridge(), "ShopApp")
        web.webViewClient = object : WebViewClient() {
            // Called for main-frame errors only.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(v: WebView, code: Int, description: String?, url: String?) {
                // The offline panel stays up until the retry button hides it; nothing else in the
                // activity sets it back to GONE.
                offline.visibility = View.VISIBLE
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) {
                // The page gets the grant as it stands at this moment. When it is missing, the
                // system is asked and the page still gets false, so a grant only counts at the
                // next prompt; retain=false keeps the WebView from remembering either answer.
                val granted = Perms.location(this@MainActivity)
                if (!granted) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION), 2)
                cb.invoke(origin, granted, false)
            }
        }
        web.setDownloadListener { url, userAgent, disposition, mime, _ ->
            try {
                // The cookie is copied from the WebView's store so that DownloadManager, which
                // makes its own request, carries the sign-in session. Any exception, such as
                // DownloadManager.Request rejecting a non-HTTP URL like blob:, enqueues nothing
                // and shows the failure toast.
                getSystemService(DownloadManager::class.java).enqueue(
                    DownloadManager.Request(Uri.parse(url))
                        .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                        .addRequestHeader("User-Agent", userAgent)
                        .setMimeType(mime)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            URLUtil.guessFileName(url, disposition, mime)))
                Toast.makeText(this, R.string.dl_started, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, R.string.dl_failed, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<View>(R.id.retry).setOnClickListener {
            // The panel is hidden before the reload, and a failing reload raises it again through
            // onReceivedError.
            offline.visibility = View.GONE
            web.reload()
        }
        // The service saves false when the shop closes.
        if (App.prefs(this).getBoolean("listening", false)) OrdersService.start(this)
        load(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the notification's intent, so a later recreate()
        // reloads the same hash.
        setIntent(intent)
        load(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so returning to the app
        // also checks for an update.
        ShopUpdater.check(this)
    }

    private fun load(intent: Intent) {
        // The hash is appended as it stands: "#orders" gives BASE_URL + "#orders", and a missing
        // extra gives BASE_URL alone.
        web.loadUrl(BuildConfig.BASE_URL + (intent.getStringExtra("hash") ?: ""))
    }

    /** Called by the page's JavaScript on a background thread. */
    inner class Bridge {
        /**
         * The page receives Perms.state's JSON as a string; the tests read "notifications",
         * "listening", "battery", "connected" and "kind" from it.
         */
        @JavascriptInterface
        fun state(): String = Perms.state(this@MainActivity).toString()

        @JavascriptInterface
        fun listen(on: Boolean) {
            // The choice is saved first, so onCreate starts the service again on the next launch
            // while it is true.
            App.prefs(this@MainActivity).edit().putBoolean("listening", on).apply()
            // Turning off stops the service and returns before any permission request.
            if (!on) { OrdersService.stop(this@MainActivity); return }
            // The request is posted to the UI thread because this runs on a background thread. The
            // service starts without waiting for the answer.
            if (!Perms.notifications(this@MainActivity)) runOnUiThread {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
            OrdersService.start(this@MainActivity)
        }

        @JavascriptInterface
        fun lang(code: String) {
            // The language is saved, the channels are renamed from it, and only then is the
            // activity recreated on the UI thread to load its strings anew.
            App.prefs(this@MainActivity).edit().putString("lang", code).apply()
            App.channels(this@MainActivity)
            runOnUiThread { recreate() }
        }

        @JavascriptInterface
        fun print() = runOnUiThread {
            val name = getString(R.string.print_job)
            getSystemService(PrintManager::class.java)
                .print(name, web.createPrintDocumentAdapter(name), null)
        }
    }
}
