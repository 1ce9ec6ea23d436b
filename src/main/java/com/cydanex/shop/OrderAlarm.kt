/*
 * Plays the new-order alert from a single process-wide object. ring() tries a bundled raw sound
 * first and falls back to the device alarm sound. It then starts a repeating vibration and
 * schedules stop() on the main looper after the given seconds. chime() plays one sound once
 * without looping. player and vibrator are shared state guarded by the object's monitor, and
 * stop() clears both so the next ring() starts from nothing.
 */
package com.cydanex.shop

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/** Plays the alert when a NEW order arrives.  Two modes: ring() loops until
 *  stop() or the given number of seconds (MAX_S by default); chime() plays the
 *  sound a single time.
 *
 *  The sound plays with alarm audio attributes.  The public methods are
 *  synchronized. */
object OrderAlarm {

    private const val TAG = "cydanex"

    /** Default length of a ring, in seconds. */
    const val MAX_S = 60

    /**
     * Holds only a ringing player; chime() does not store its player here, so a non-null value
     * means a ring is in progress.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending auto-stop before a new
     * one is posted.
     */
    private val stopper = Runnable { stop() }

    private val alarmAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Start looping playback (auto-stops after `seconds`).  `sound` lets the
     *  caller pick which sound plays; the phone's alarm sound is the fallback. */
    @Synchronized
    fun ring(ctx: Context, seconds: Int = MAX_S, sound: Int = R.raw.order_alarm) {
        // Releases any earlier player and vibration and cancels the previous auto-stop timer.
        stop()   // never two alarms at once

        val bundled = Uri.parse("android.resource://${ctx.packageName}/$sound")
        val phone = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Tries the bundled URI first, then the phone's alarm URI, and breaks on the first that
        // starts. If both fail, player stays null and only the vibration runs.
        for (uri in listOf(bundled, phone)) {
            val mp = MediaPlayer()
            try {
                player = mp.apply {
                    setAudioAttributes(alarmAttrs)
                    setDataSource(ctx, uri)
                    isLooping = true
                    prepare()
                    start()
                }
                break
            } catch (e: Exception) {
                Log.w(TAG, "alarm sound $uri: $e")
                mp.release()
                // player is left null after a failure, so chime() is not blocked by a ring that
                // never sounded.
                player = null
            }
        }

        vibrate(ctx)

        main.removeCallbacks(stopper)
        // The Long multiply avoids Int overflow; for example, 60 s becomes 60000 ms.
        main.postDelayed(stopper, seconds * 1000L)
        Log.i(TAG, "alarm: ringing for up to $seconds s")
    }

    /** Play the sound once and stop (no loop, no vibration). */
    @Synchronized
    fun chime(ctx: Context, sound: Int) {
        // Returns early while a ring holds player, so a one-shot sound is never layered over the
        // looping alarm.
        if (player != null) return      // an alarm is already ringing; don't stack
        val mp = MediaPlayer()
        try {
            mp.apply {
                setAudioAttributes(alarmAttrs)
                setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/$sound"))
                // No reference is kept, so the player releases itself when playback ends.
                setOnCompletionListener { it.release() }
                prepare()
                start()
            }
            Log.i(TAG, "alarm: one play")
        } catch (e: Exception) { Log.w(TAG, "chime: $e"); mp.release() }
    }

    /** Stop sound + vibration. Always safe to call. */
    @Synchronized
    fun stop() {
        main.removeCallbacks(stopper)
        // Errors are swallowed so stop() works whatever state the player is in.
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        player = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    private fun vibrate(ctx: Context) {
        // API 31+ reaches the vibrator through VibratorManager. If neither path yields a vibrator,
        // the method returns and the alarm is sound-only.
        val v = if (Build.VERSION.SDK_INT >= 31) {
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        } ?: return
        vibrator = v
        // Wait 0, on 600, off 400, on 600, off 1400 gives a 3000 ms cycle, which repeats until
        // cancel().
        val pattern = longArrayOf(0, 600, 400, 600, 1400)   // repeat index 0 = loop from the start
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0), alarmAttrs)
            } else {
                @Suppress("DEPRECATION") v.vibrate(pattern, 0)
            }
        } catch (e: Exception) { Log.w(TAG, "alarm vibration: $e") }
    }
}
