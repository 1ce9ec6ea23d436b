/*
 * Drives MainActivity through the shadow of its WebView. It fires the WebViewClient,
 * WebChromeClient and download callbacks by hand, reads the loaded URL and the reload count, and
 * calls the ShopApp bridge object directly as the page's JavaScript would. Fixture provides the
 * test server, the sign-in cookie and the notification grant.
 */
package com.cydanex.shop

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Fixture() {
    private fun web(a: MainActivity) = shadowOf(a.findViewById<WebView>(R.id.web))

    @Test fun theLauncherOpensThePageAndANotificationItsHash() {
        // The launcher intent resolves to MainActivity. Without a hash it loads the bare base URL,
        // and a later intent with "#orders" loads that URL with the hash appended.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val c = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertEquals("https://shopapp.example", web(c.get()).lastLoadedUrl)
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("hash", "#orders"))
        assertEquals("https://shopapp.example#orders", web(c.get()).lastLoadedUrl)
    }

    @Test fun anErrorShowsOfflineUntilRetry() {
        val a = launch().get()
        val offline = a.findViewById<View>(R.id.offline)
        assertEquals(View.GONE, offline.visibility)
        // Calls the deprecated overload, since that is the one the activity overrides; -2 is only
        // an error code passed through.
        @Suppress("DEPRECATION")
        web(a).webViewClient.onReceivedError(a.findViewById(R.id.web), -2, "host lookup", "https://shopapp.example")
        assertEquals(View.VISIBLE, offline.visibility)
        a.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        // Retry hides the panel and reloads exactly once.
        assertEquals(1, web(a).reloadInvocations)
    }

    @Test fun downloadsCarryTheCookieAndARefusedOneSaysSo() {
        val a = launch().get()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        web(a).downloadListener.onDownloadStart("https://shopapp.example/r/7.pdf", "UA", "attachment; filename=r7.pdf", "application/pdf", 10)
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast())
        val headers = shadowOf(dm.getRequest(0)).requestHeaders.associate { it.first to it.second }
        // The Cookie header holds the "dsess" session that Fixture.signIn left in the store.
        assertTrue(headers["Cookie"]!!.startsWith("dsess="))
        // A blob: URL cannot be enqueued, so the request count stays at 1 and the latest toast
        // reports the failure.
        web(a).downloadListener.onDownloadStart("blob:https://shopapp.example/1", "UA", "", "text/csv", 10)
        assertEquals(1, dm.requestCount)
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test fun geolocationFollowsTheLocationGrant() {
        val a = launch().get()
        val answers = ArrayList<Boolean>()
        val cb = GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) }
        web(a).webChromeClient.onGeolocationPermissionsShowPrompt("https://shopapp.example", cb)
        // With no location grant the prompt asks for the fine permission first and answers false.
        // Once only the coarse permission is granted, the next prompt answers true, giving [false,
        // true].
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        web(a).webChromeClient.onGeolocationPermissionsShowPrompt("https://shopapp.example", cb)
        assertEquals(listOf(false, true), answers)
    }

    @Test fun theBridgeReportsListensAndSwitchesLanguage() {
        // Notifications are denied so that listen(true) has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = launch()
        val state = JSONObject(bridge(c.get()).state())
        assertFalse(state.getBoolean("notifications") || state.getBoolean("listening") || state.getBoolean("battery"))
        assertEquals("shop", state.getString("kind"))

        bridge(c.get()).listen(true)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(c.get()).lastRequestedPermission.requestedPermissions[0])
        assertEquals(OrdersService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A fresh launch finds "listening" saved as true and starts the service from onCreate.
        launch()   // a saved "listening" starts the service again
        assertEquals(OrdersService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        bridge(c.get()).listen(false)
        // listen(false) sends the service its stop action and saves false.
        assertEquals(OrdersService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertFalse(App.prefs(app).getBoolean("listening", true))

        bridge(c.get()).lang("ta")
        // lang("ta") recreates the activity through the UI thread. await idles the main looper
        // until the new instance has its views, whose label and channel names are then Tamil.
        await("recreated") { c.get().findViewById<View>(R.id.retry) != null }
        assertEquals("மீண்டும் முயல்", c.get().findViewById<Button>(R.id.retry).text)
        assertEquals("கடை அறிவிப்புகள்", nm.getNotificationChannel(App.CH_ALERTS).name)
    }
}
