/*
 * Keeps a foreground service alive to listen for orders. onStartCommand promotes the service to
 * the foreground and posts begin() to a worker thread. begin() asks Session for the signed-in
 * user, retries on failure, and stops the service on sign-out or when the shop is closed.
 * Otherwise it builds an OrdersWatcher on the main thread. All teardown goes through
 * stopEverything() or onDestroy(), and both clear the shared running and connected flags.
 */
package com.cydanex.shop

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Foreground service that keeps order listening alive in the background:
 *  watches for orders through OrdersWatcher and shuts itself off when the
 *  shop closes or the user is signed out. */
class OrdersService : Service() {

    companion object {
        private const val TAG = "cydanex"
        const val NOTIF_ID = 1
        const val ACTION_SILENCE = "com.cydanex.shop.SILENCE"
        const val ACTION_STOP = "com.cydanex.shop.STOP"

        /**
         * Volatile so other threads see changes. running is set when listening starts and cleared
         * on teardown; this class only ever clears connected.
         */
        @Volatile var running: Boolean = false
        @Volatile var connected: Boolean = false

        /**
         * On API 26+ startForegroundService obliges the service to call startForeground soon
         * after, which onStartCommand does at once.
         */
        fun start(ctx: Context) {
            val intent = Intent(ctx, OrdersService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(intent)
                else ctx.startService(intent)
            } catch (e: Exception) { Log.w(TAG, "start: $e") }
        }

        /**
         * Sends ACTION_STOP instead of calling stopService, so the service runs stopEverything(),
         * which stops the watcher and removes the notification.
         */
        fun stop(ctx: Context) {
            try {
                ctx.startService(
                    Intent(ctx, OrdersService::class.java).setAction(ACTION_STOP)
                )
            } catch (_: Exception) {}
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var worker: Handler
    private var watcher: OrdersWatcher? = null
    /**
     * One client is shared by Session.me and the watcher.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15,  TimeUnit.SECONDS)
        .build()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(App.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Gives begin() a background looper; onDestroy quits it.
        val t = HandlerThread("cydanex-service").apply { start() }
        worker = Handler(t.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "service start: ${intent?.action ?: "listen"}")
        when (intent?.action) {
            ACTION_SILENCE -> {
                OrderAlarm.stop()
                // If we're still in the foreground, keep running; otherwise
                // nothing to silence and nothing to do.
                if (running) return START_STICKY
                stopSelf(); return START_NOT_STICKY
            }
            // Full teardown; START_NOT_STICKY keeps the system from recreating the service.
            ACTION_STOP -> { stopEverything(); return START_NOT_STICKY }
        }
        // Repeated start requests while listening do not promote again or build a second watcher.
        if (running) return START_STICKY
        running = true

        // Promote to foreground immediately.
        val notif = notification(getString(R.string.n_connecting))
        // API 34+ requires a foreground service type to be passed with the notification.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }

        // Auth lives on the worker thread (no network on the main thread).
        worker.post { begin() }
        // START_STICKY lets the system recreate the service. The restart intent is null, which
        // takes the default listen path.
        return START_STICKY
    }

    private fun begin() {
        // Runs on the worker thread. There are three outcomes: signed out stops the service, any
        // other error schedules a retry, and success continues below.
        val me = try {
            Session.me(client)
        } catch (e: Session.SignedOut) {
            main.post {
                updateNotification(getString(R.string.n_signed_out))
                stopEverything()
            }
            return
        } catch (e: Exception) {
            Log.w(TAG, "me: ${e.message}")
            // Try again in 15 s instead of hammering.
            main.postDelayed({ worker.post { begin() } }, 15_000)
            return
        }
        if (!me.isOpen) {
            // Shop closed — turn off quietly.
            App.prefs(this).edit().putBoolean("listening", false).apply()
            main.post { stopEverything() }
            return
        }

        // The watcher is created and cleared only on the main thread, so it is never touched
        // concurrently; none is created once listening was stopped during the request.
        main.post {
            if (!running) return@post
            updateNotification(getString(R.string.n_listening))
            watcher = OrdersWatcher(
                ctx = this,
                client = client,
                me = me,
                onMe = { },
                onClosed = {
                    // Watcher gave up: turn listening off.
                    App.prefs(this).edit().putBoolean("listening", false).apply()
                    main.post { stopEverything() }
                }
            ).also { it.start() }
        }
    }

    private fun notification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required on API 31+.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // API 26+ posts to the "listen" channel; older versions set low priority on the builder.
        val builder = if (Build.VERSION.SDK_INT >= 26)
            Notification.Builder(this, App.CH_LISTEN)
        else
            @Suppress("DEPRECATION") Notification.Builder(this)
                .setPriority(Notification.PRIORITY_LOW)
        return builder
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build()
    }

    private fun updateNotification(text: String) {
        try {
            // Reusing NOTIF_ID replaces the foreground notification's text in place;
            // setOnlyAlertOnce keeps the update silent.
            getSystemService(NotificationManager::class.java)
                .notify(NOTIF_ID, notification(text))
        } catch (_: Exception) {}
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // User swiped the app from recents — keep the service running so
        // background alerts still fire.
        Log.i(TAG, "app closed; still listening for orders")
    }

    private fun stopEverything() {
        Log.i(TAG, "listening stopped")
        // The flags are cleared first, so a later ACTION_SILENCE sees running false and stops the
        // service.
        running = false
        connected = false
        OrderAlarm.stop()
        watcher?.stop()
        watcher = null
        // Removes the ongoing notification before stopSelf() ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Also covers destruction by the system without stopEverything(); the watcher is only stopped
     * if stopEverything() has not already cleared it.
     */
    override fun onDestroy() {
        running = false
        connected = false
        watcher?.stop()
        // The HandlerThread keeps a Looper alive; quitSafely() lets the thread end.
        worker.looper.quitSafely()
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
