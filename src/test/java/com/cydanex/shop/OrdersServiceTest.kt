/*
 * Runs OrdersService from the page's listen(true) against the test server, which pushes order,
 * shop and notify events to subscribed sockets. The tests read the posted notifications by id (the
 * listening one, 10 for new orders, 11 for orders waiting for a rider, per-tag ids for alerts) and
 * the players Fixture records. Timing waits go through await, which also advances the main
 * looper's clock.
 */
package com.cydanex.shop

import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/** Order listening as the page turns it on, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OrdersServiceTest : Fixture() {
    /**
     * Notification 10 is the new-order alarm; it is null when none is posted.
     */
    private val accept get() = shadowOf(nm).getNotification(10)

    /**
     * Order numbers and totals come from the id: id 1 gives "#101" and Rs 1,250, and id 514 gives
     * "#614" and Rs 642,500.
     */
    private fun order(id: Long, status: String = "new", state: String? = null, rider: String? = null) = JSONObject()
        .put("id", id).put("number", 100 + id).put("status", status).put("total_lkr", 1250 * id)
        .put("customer_name", "Kasun").put("items", JSONArray().put(JSONObject().put("qty", 2).put("name", "Kottu")))
        .put("commit", state?.let { JSONObject().put("state", it).put("rider", JSONObject().put("name", rider)) })

    /**
     * Waits until the server has both "orders" and "alerts" subscribed on an authenticated socket.
     */
    private fun subscribed() = await("subscribed") { server.subscriptions() == ShopServer.CHANNELS.toSet() }

    @Test fun listening() {
        val s = listen()
        // The foreground notification says "Connecting…" before the socket is up and changes once
        // subscribed.
        assertEquals("Connecting…", shadowOf(s.get()).lastForegroundNotification.text())
        subscribed()
        assertEquals("Listening for orders", shadowOf(nm).getNotification(OrdersService.NOTIF_ID).text())
        val state = Perms.state(app)
        assertTrue(state.getBoolean("listening") && state.getBoolean("connected"))
    }

    @Test fun stopsWhenSignedOutOrTheShopCloses() {
        // Without a session the service stops itself and removes its notification. A closed shop,
        // whether closed at the start or later through the "shop" event, also saves "listening" as
        // false.
        server.signOut()
        startListening()
        await("signed out") { !OrdersService.running }
        assertNull(shadowOf(nm).getNotification(OrdersService.NOTIF_ID))

        signIn()
        server.open = false
        startListening()
        await("closed") { !OrdersService.running }
        assertFalse(App.prefs(app).getBoolean("listening", true))

        server.open = true
        listen(); subscribed()
        server.open = false
        await("closed later") { !OrdersService.running }
        assertFalse(App.prefs(app).getBoolean("listening", true))
    }

    @Test fun aNewOrderRingsUntilItIsNoLongerNew() {
        listen(); subscribed()
        server.put(order(1))
        await("accept") { accept != null }
        // A new order posts on the "alarm" channel, with "customer: qty × name" as its text and a
        // Silence action, and rings order_alarm. Once its status leaves "new", both the sound and
        // the notification go.
        assertEquals("alarm", accept.channelId)
        assertEquals("New order #101 · Rs 1,250", accept.title())
        assertEquals("Kasun: 2 × Kottu", accept.text())
        assertEquals("Silence", accept.actions[0].title)
        assertEquals(listOf(sound(R.raw.order_alarm)), playing())

        server.put(order(1, "accepted"))
        await("quiet") { playing().isEmpty() && accept == null }
    }

    @Test fun theBoardCollapsesAndASearchingOrderChimes() {
        // Both orders are on the board before listening, so they are read at connect. Both have
        // the status "new", so the title names the first and counts the other, and its assigned
        // rider replaces the customer with "Rider" and the rider's first name.
        server.put(order(1, state = "assigned", rider = "Ruwan Perera"))
        server.put(order(2))
        listen()
        await("accept") { accept != null }
        assertEquals("New order #101 · Rs 1,250 (+1 more)", accept.title())
        assertEquals("Rider Ruwan: 2 × Kottu", accept.text())

        // The ring is stopped first, since a chime does not play over a ring.
        OrderAlarm.stop()
        server.put(order(3, state = "searching"))
        // A "searching" order posts notification 11 on "alerts" with the rider wait appended, and
        // chimes order_new.
        await("waiting") { shadowOf(nm).getNotification(11) != null }
        val n = shadowOf(nm).getNotification(11)
        assertEquals("alerts", n.channelId)
        assertEquals("Kasun: 2 × Kottu. Waiting for a rider", n.text())
        assertEquals(sound(R.raw.order_new), players.last().sourceUri.toString())
    }

    @Test fun onScreenOnlyAChime() {
        listen(); subscribed()
        // With the activity on screen, the order makes only an order_new chime. The info alert
        // makes no sound, and no notification besides the listening one is posted.
        launch()
        server.alert(JSONObject().put("kind", "info").put("tag", "t1").put("title", "Hello"))
        server.put(order(1))
        await("chime") { players.isNotEmpty() }
        assertEquals(listOf(sound(R.raw.order_new)), players.map { it.sourceUri.toString() })
        assertEquals(1, nm.activeNotifications.size)   // only the listening one
    }

    @Test fun seenOrdersDontRingAfterARestart() {
        (212L..511).forEach { server.put(order(it, "done")) }   // more orders than the 300 kept
        // Ids 212 to 511 are 300 done orders, and 512 chimes once as a searching order. After the
        // restart only 514 rings, so order_alarm plays twice (513 and 514) and order_new once.
        server.put(order(512, state = "searching"))
        val s = listen(); subscribed()
        server.put(order(513))
        await("ring") { accept != null }
        s.destroy(); OrderAlarm.stop()
        listen(); subscribed()
        server.put(order(514))
        await("second ring") { accept?.title() == "New order #614 · Rs 642,500" }
        assertEquals(2, players.count { it.sourceUri.toString() == sound(R.raw.order_alarm) })
        assertEquals(1, players.count { it.sourceUri.toString() == sound(R.raw.order_new) })
    }

    @Test fun alertsSoundByKindInTheSavedLanguage() {
        App.prefs(app).edit().putString("lang", "ta").commit()
        listen(); subscribed()
        // An alert's notification id is its tag's hash cut to 16 bits plus 100, so one tag always
        // maps to one id within 100..65635.
        val id = ("t4".hashCode() and 0xFFFF) + 100
        server.alert(JSONObject().put("kind", "money").put("tag", "t4").put("title", "Paid").put("body", "Rs 500"))
        await("chime") { shadowOf(nm).getNotification(id) != null }
        assertEquals("alerts", shadowOf(nm).getNotification(id).channelId)
        assertEquals(sound(R.raw.alert_money), players.last().sourceUri.toString())

        // The urgent alert with the same tag replaces the same notification and moves it to
        // "alarm". Its title comes from say.ta because the saved language is "ta", and the two
        // active notifications are this one and the listening one.
        server.alert(JSONObject().put("kind", "urgent").put("tag", "t4").put("title", "Table 4")
            .put("say", JSONObject().put("ta", JSONObject().put("title", "மேசை 4").put("body", "உதவி தேவை"))))
        await("ring") { shadowOf(nm).getNotification(id)?.title() == "மேசை 4" }
        assertEquals("alarm", shadowOf(nm).getNotification(id).channelId)
        assertEquals(sound(R.raw.alert_urgent), playing().last())
        assertEquals(2, nm.activeNotifications.size)
    }

    @Test fun silenceThenListenOff() {
        listen(); subscribed()
        server.put(order(1))
        await("ring") { accept != null }
        // The Silence action is a start request to the service, and runService delivers it: the
        // sound stops while the service keeps running.
        accept.actions[0].actionIntent.send()
        runService()
        assertTrue(playing().isEmpty() && OrdersService.running)

        // Turning listening off from a new activity stops the service and removes its
        // notification.
        bridge(launch().get()).listen(false)
        runService()
        assertFalse(OrdersService.running)
        assertNull(shadowOf(nm).getNotification(OrdersService.NOTIF_ID))
    }

    @Test fun turnedOffWhileSigningInStaysOff() {
        val a = launch().get()
        // On and then off at once hands the service both requests together. After it is destroyed,
        // the test waits for the "cydanex-service" worker thread to end and idles the looper so
        // that anything the worker posted has run.
        bridge(a).listen(true); bridge(a).listen(false)
        val s = runService()
        s.destroy()
        await("worker done") { Thread.getAllStackTraces().keys.none { it.name == "cydanex-service" } }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(nm).getNotification(OrdersService.NOTIF_ID))
        assertFalse(OrdersService.connected)
    }

    @Test fun renewsATokenNearExpiryBeforeConnecting() {
        // A 60-second token counts as near expiry, so the service fetches a second token and the
        // socket authenticates with that one.
        server.tokenTtlS = 60
        listen()
        assertEquals(server.issued[1], server.authed[0])
    }

    @Test fun reconnectsAfterAnAuthErrorAndADrop() {
        listen()
        // Revoked tokens make the reconnect fail with auth_invalid until a freshly issued token
        // authenticates.
        server.revokeTokens()
        server.drop()
        await("fresh token") { server.issued.size == 2 && server.issued[1] in server.authed }

        server.rtDown = true
        val before = server.rtAttempts.get()
        val dropped = SystemClock.uptimeMillis()
        server.drop()
        await("a try") { server.rtAttempts.get() > before }
        val first = SystemClock.uptimeMillis()
        await("another") { server.rtAttempts.get() > before + 1 }
        // While the endpoint answers 503, the gap between the second and third tries is longer
        // than the one between the drop and the second try, so the retry delay grows.
        assertTrue(SystemClock.uptimeMillis() - first > first - dropped)
    }
}
