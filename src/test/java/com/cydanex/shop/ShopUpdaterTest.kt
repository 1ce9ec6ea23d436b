/*
 * Runs ShopUpdater.check, through launch's onResume or directly, against the version the test
 * server publishes, and reads the resulting dialog through ShadowAlertDialog. Code 5 counts as the
 * build that is already installed.
 */
package com.cydanex.shop

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The update check that MainActivity runs on resume, against the stand-in's published version. */
@RunWith(RobolectricTestRunner::class)
class ShopUpdaterTest : Fixture() {
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun publish(code: Int, name: String) {
        server.published = JSONObject().put("shop_code", code).put("shop_version", name)
    }

    /** Lets the next check past the ten-minute throttle, as the time passing would. */
    @Before fun unthrottle() {
        // checkedAt is static, so setting it to 0 through reflection clears the throttle for this
        // and every later check.
        ShopUpdater::class.java.getDeclaredField("checkedAt").apply { isAccessible = true }.setLong(null, 0)
    }

    /** Runs a check and waits until its answer has reached the UI thread. */
    private fun check(a: MainActivity) {
        unthrottle()
        val before = server.requests
        ShopUpdater.check(a)
        // The fetch is answered off the main thread, so after the request count rises the test
        // sleeps to let the answer post, then idles the looper to show any dialog.
        await("fetched") { server.requests > before }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aNewerBuildIsOfferedAndDownloads() {
        publish(6, "1.2.0")
        val a = launch().get()
        await("offer") { dialog != null }
        assertEquals("Update available", shadowOf(dialog).title)
        assertEquals("Version 1.2.0 of the app is ready to download.", shadowOf(dialog).message)
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The positive button opens the APK URL with the published code as "v".
        assertEquals("https://shopapp.example/apk/shop-app.apk?v=6", view.dataString)
    }

    @Test fun laterQuietsThatCodeOnly() {
        publish(6, "1.2.0")
        val a = launch().get()
        await("offer") { dialog != null }
        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.reset()
        // "Later" quiets code 6 only: the next check with 6 shows nothing, while code 7 is offered
        // again.
        check(a)
        assertNull(dialog)
        publish(7, "1.3.0")
        check(a)
        assertEquals("Version 1.3.0 of the app is ready to download.", shadowOf(dialog).message)
        dialog!!.dismiss()
    }

    @Test fun theSameBuildShowsNothingAndAFailureRetriesAtOnce() {
        publish(5, "1.1.3")
        val a = launch().get()
        check(a)
        assertNull(dialog)
        // A 404 leaves no dialog, and because the following check passes the throttle without
        // unthrottle(), a failed check does not start the ten minutes.
        server.published = null
        check(a)
        publish(6, "1.2.0")
        val before = server.requests
        ShopUpdater.check(a)
        await("retried") { server.requests > before && dialog != null }
        dialog!!.dismiss()
    }
}
