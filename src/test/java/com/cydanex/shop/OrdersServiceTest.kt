package com.cydanex.shop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrdersServiceTest : Fixture() {
    @Test fun listening() {
        listen()
        await("listening") { shadowOf(nm).getNotification(OrdersService.NOTIF_ID)?.text() == "Listening for orders" }
        await("subscribed") { server.subscriptions() == stubs.ShopServer.CHANNELS.toSet() }
        assertTrue(Perms.state(app).getBoolean("connected"))
    }
}
