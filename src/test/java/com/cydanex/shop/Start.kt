package com.cydanex.shop

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here (`mvn -q test -Dtest=Start`, not a test): with
 * the stand-in shop server up and a staff member signed in, it launches the manifest's launcher
 * activity, turns listening on from the page's bridge and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start : Fixture() {
    @Test fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher)
            .setup().get() as MainActivity
        println("page: " + shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        println("state: " + bridge(a).state())
        bridge(a).listen(true)
        runService()
        await("connected") { OrdersService.connected }
        println("listening: " + shadowOf(nm).getNotification(OrdersService.NOTIF_ID).text())
        println("state: " + bridge(a).state())
    }
}
