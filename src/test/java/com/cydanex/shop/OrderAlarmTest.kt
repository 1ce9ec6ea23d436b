/*
 * Tests OrderAlarm's sound and vibration through Fixture's record of every MediaPlayer created,
 * where playing() lists only those still started.
 */
package com.cydanex.shop

import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderAlarmTest : Fixture() {
    private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    @Test fun aRingWhoseSoundFailsFallsBackAndVibrates() {
        // Registering an IOException for the order_alarm source makes that player fail, so ring
        // falls back to the default alarm ringtone and still vibrates.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(sound(R.raw.order_alarm))), IOException("bad file"))
        OrderAlarm.ring(app)
        assertEquals(listOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()), playing())
        assertTrue(vibrator.isVibrating)

        // Advancing the main looper by MAX_S seconds ends the ring: no player is left started and
        // the vibration stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(OrderAlarm.MAX_S.toLong()))
        assertTrue(playing().isEmpty())
        assertFalse(vibrator.isVibrating)
    }

    @Test fun aChimeDoesntPlayOverARingAndStopClears() {
        OrderAlarm.ring(app, 30, R.raw.alert_table)
        OrderAlarm.chime(app, R.raw.order_new)
        // The chime made during the ring created no player at all; only the ring's alert_table
        // player exists.
        assertEquals(listOf(sound(R.raw.alert_table)), players.map { it.sourceUri.toString() })

        OrderAlarm.stop()
        assertTrue(playing().isEmpty())
        assertFalse(vibrator.isVibrating)
        // After stop() clears the ring, a chime plays again.
        OrderAlarm.chime(app, R.raw.order_new)
        assertEquals(listOf(sound(R.raw.order_new)), playing())
    }
}
