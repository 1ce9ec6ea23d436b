package com.cydanex.shop

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.ShopServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper, and the clock that the app's delays go by, until [cond] holds. */
fun await(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
        Thread.sleep(20)
    }
}

fun sound(id: Int) = "android.resource://com.cydanex.shop/$id"

fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

/** The app with the stand-in server up and a staff member signed in on the page. */
abstract class Fixture {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)
    lateinit var server: ShopServer
    /** Every MediaPlayer the app made, in order. */
    val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
    private val services = ArrayList<ServiceController<OrdersService>>()

    @Before fun up() {
        server = ShopServer().apply { start() }
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, p -> players.add(p) }
    }

    @After fun down() {
        services.forEach { it.destroy() }
        OrderAlarm.stop()
        App.foreground = false
        server.close()
    }

    /** Leaves the sign-in cookie in the WebView's store, as the page does. */
    fun signIn() = CookieManager.getInstance().setCookie("https://shopapp.example", server.signIn("Nimal Silva"))

    /** The sound of the players still playing, newest last. */
    fun playing() = players.filter { it.state == ShadowMediaPlayer.State.STARTED }.map { it.sourceUri.toString() }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun bridge(a: MainActivity) =
        shadowOf(a.findViewById<WebView>(R.id.web)).getJavascriptInterface("ShopApp") as MainActivity.Bridge

    /** Hands the start requests that the app made to the service, creating it when it isn't running. */
    fun runService(): ServiceController<OrdersService> {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return services.last()
            val running = services.lastOrNull()?.takeIf { OrdersService.running }
            running?.withIntent(intent)?.startCommand(0, 2)
                ?: services.add(Robolectric.buildService(OrdersService::class.java, intent).create().startCommand(0, 1))
        }
    }

    /** Turns listening on from the page, then leaves the app. */
    fun startListening(): ServiceController<OrdersService> {
        launch().apply { bridge(get()).listen(true); pause().stop() }
        return runService()
    }

    fun listen() = startListening().also { await("connected") { OrdersService.connected } }
}
