/*
 * Checks that App.channels names the four notification channels from the saved "lang". They are
 * English by default and Tamil after "ta", and "fr", which has no names of its own here, gives
 * English again. commit() rather than apply() writes the preference before App.channels reads it.
 */
package com.cydanex.shop

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun channelsAreNamedInTheSavedLanguage() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        fun names() = listOf(App.CH_LISTEN, App.CH_ORDERS, App.CH_ALARM, App.CH_ALERTS)
            .map { nm.getNotificationChannel(it).name.toString() }
        val english = listOf("Order listening", "Orders", "New order alarm", "Shop alerts")
        assertEquals(english, names())

        App.prefs(app).edit().putString("lang", "ta").commit()
        App.channels(app)
        assertEquals(listOf("ஆர்டர் கேட்டல்", "ஆர்டர்கள்", "புதிய ஆர்டர் அலாரம்", "கடை அறிவிப்புகள்"), names())

        App.prefs(app).edit().putString("lang", "fr").commit()
        App.channels(app)
        assertEquals(english, names())
    }
}
