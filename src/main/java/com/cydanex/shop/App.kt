/*
 * Sets up app-wide notification channels and tracks whether any of the app's activities is on
 * screen. The companion's `wrap` builds a context whose resources use the language saved in the
 * "cydanex" preferences. The `channels` method uses `wrap` so that channel names and descriptions
 * appear in that language, and `prefs` opens the same preferences file. The lifecycle callbacks
 * set `foreground` on the main thread; because it is volatile, other threads see the latest value.
 */
package com.cydanex.shop

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.app.Activity
import java.util.Locale

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        channels(this)

        // Track whether any activity of the app is resumed.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { foreground = true }
            // The outgoing activity is paused before the incoming one resumes, so the flag briefly
            // reads false while the app switches between its own activities.
            override fun onActivityPaused(a: Activity) { foreground = false }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    companion object {
        /**
         * Only these codes are applied by `wrap`; any other saved value falls back to the system
         * language.
         */
        val LANGS = setOf("en", "ta", "si")

        // Resources resolved in the language saved under "lang" rather than the OS language.
        fun wrap(base: Context): Context {
            val lang = base.getSharedPreferences("cydanex", Context.MODE_PRIVATE).getString("lang", null)
            // A missing value, or an unsupported one such as "fr", returns the base context
            // unchanged.
            if (lang == null || lang !in LANGS) return base
            // The current configuration is copied so that only the locale changes and every other
            // setting is kept.
            val cfg = Configuration(base.resources.configuration)
            cfg.setLocale(Locale(lang))
            return base.createConfigurationContext(cfg)
        }

        const val CH_LISTEN = "listen"
        const val CH_ORDERS = "orders"
        const val CH_ALARM = "alarm"
        const val CH_ALERTS = "alerts"

        // True while an activity of the app is resumed.
        @Volatile var foreground = false

        fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("cydanex", Context.MODE_PRIVATE)

        /**
         * Channels only exist from API 26, so older devices skip this step entirely.
         */
        fun channels(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            // The wrapped context is used only for strings, while the system service comes from
            // the original context.
            val c = wrap(ctx)
            val nm = ctx.getSystemService(NotificationManager::class.java)

            nm.createNotificationChannel(NotificationChannel(
                CH_LISTEN, c.getString(R.string.ch_listen), NotificationManager.IMPORTANCE_LOW).apply {
                description = c.getString(R.string.ch_listen_desc)
                setShowBadge(false)
            })
            nm.createNotificationChannel(NotificationChannel(
                CH_ORDERS, c.getString(R.string.ch_orders), NotificationManager.IMPORTANCE_HIGH).apply {
                description = c.getString(R.string.ch_orders_desc)
                enableVibration(true)
            })
            // This channel has high importance with no sound or vibration, and its notifications
            // stay fully visible on the lock screen.
            nm.createNotificationChannel(NotificationChannel(
                CH_ALARM, c.getString(R.string.ch_alarm), NotificationManager.IMPORTANCE_HIGH).apply {
                description = c.getString(R.string.ch_alarm_desc)
                setSound(null, null)          // no channel sound
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            nm.createNotificationChannel(NotificationChannel(
                CH_ALERTS, c.getString(R.string.ch_alerts), NotificationManager.IMPORTANCE_HIGH).apply {
                description = c.getString(R.string.ch_alerts_desc)
                setSound(null, null)          // no channel sound
                enableVibration(true)
            })
        }
    }
}
