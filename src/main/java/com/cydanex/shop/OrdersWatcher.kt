/*
 * Runs a realtime order feed over a websocket on its own handler thread and turns order events and
 * server alerts into ringing, chimes and notifications. start loads the persisted seen and rung id
 * sets, then posts connect, which refreshes a near-expiry token and opens the socket. Listener
 * callbacks hand messages and disconnects back to the handler thread, where handle and reconnect
 * run one at a time. onOpen sends the auth frame and starts the ping watchdog; channel
 * subscription and the board snapshot follow only after auth_success. onOrders decides what rings,
 * onAlert handles pushed alerts, and both build notifications through notify. stop sets a flag
 * that ends every pending connect and reconnect, then quits the thread.
 */
package com.cydanex.shop

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Realtime order feed over a websocket: keeps the connection alive, rings for
 * new orders and shows alerts pushed by the server.
 */
class OrdersWatcher(
    private val ctx: Context,
    private val client: OkHttpClient,
    private var me: Session.Me,
    private val onMe: (Session.Me) -> Unit,
    private val onClosed: () -> Unit,
) {
    companion object {
        private const val TAG = "cydanex"
        private const val ID_ACCEPT = 10   // "new order - tap Accept"
        private const val ID_ARRIVED = 11  // order waiting for a rider
        private const val ALERT_RING_S = 30
        /** seconds until the token's exp, read without a signature check. */
        fun expiresInS(token: String): Long = try {
            // Decodes the middle dot-separated segment as URL-safe base64 JSON; a missing segment,
            // bad JSON or absent exp yields Long.MAX_VALUE, so connect never refreshes a token it
            // cannot read.
            val json = String(Base64.decode(token.split('.')[1],
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
            // An exp 1000 s ahead gives 1000; an expired token gives a negative value, which is
            // below 120 and so triggers a refresh.
            JSONObject(json).getLong("exp") - System.currentTimeMillis() / 1000
        } catch (e: Exception) { Long.MAX_VALUE }
    }

    /**
     * All posted work runs in order on this one thread, so the sets and ws are touched from one
     * place.
     */
    private val t = HandlerThread("cydanex-orders").apply { start() }
    private val h = Handler(t.looper)
    private var ws: WebSocket? = null
    private var stopped = false
    /**
     * Reconnect backoff, reset to 1 s on auth_success.
     */
    private var delayMs = 1_000L
    /**
     * Stays 0 until the first message, and the watchdog ignores silence while it is 0.
     */
    private var lastMsgAt = 0L
    private val prefs: SharedPreferences = App.prefs(ctx)
    /** order ids already seen, oldest first, persisted across restarts. */
    private val seen = LinkedHashSet<Long>()

    /** order ids that already rang - kept separately from `seen`. */
    private val rung = LinkedHashSet<Long>()
    /** ids of the orders ringing now - to stop the alarm when they're gone. */
    private val ringingFor = HashSet<Long>()

    fun start() {
        // Entries that do not parse as numbers are dropped by mapNotNull.
        seen.addAll(prefs.getString("seenOrders", "")!!
            .split(',').mapNotNull { it.toLongOrNull() })
        val saved = prefs.getString("rungOrders", null)
        // Without a saved rung list, every seen id counts as already rung, so those orders do not
        // ring again.
        if (saved != null)
            rung.addAll(saved.split(',').mapNotNull { it.toLongOrNull() })
        else
            rung.addAll(seen)
        h.post { connect() }
    }

    /**
     * The flag is set at once so queued connect and reconnect calls return early; close and
     * quitSafely run on the handler thread after work already due.
     */
    fun stop() { stopped = true; h.post { ws?.close(1000, "closed"); ws = null; t.quitSafely() } }

    private fun connect() {
        if (stopped) return
        // refresh the token shortly before it expires
        if (expiresInS(me.rt.token) < 120) {
            // If the refresh fails, the socket still connects with the old token.
            try { me = Session.me(client); onMe(me) }
            catch (e: Exception) { Log.w(TAG, "token: ${e.message}") }
        }
        val req = Request.Builder().url(me.rt.url).header("User-Agent", "CydanexShop/1.1.3 (Android)").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(s: WebSocket, r: Response) {
                // Auth is the first frame; subscriptions wait for auth_success in handle.
                s.send(JSONObject().put("type", "auth").put("token", me.rt.token).toString())
                schedulePing(s)
            }
            override fun onMessage(s: WebSocket, text: String) {
                // Written on OkHttp's thread and read by the watchdog on the handler thread.
                lastMsgAt = System.currentTimeMillis()
                h.post { handle(s, text) }
            }
            override fun onFailure(s: WebSocket, e: Throwable, r: Response?) {
                h.post { reconnect("failure: ${e.message}") }
            }
            override fun onClosed(s: WebSocket, code: Int, reason: String) {
                h.post { reconnect("closed $code") }
            }
        })
    }

    private fun reconnect(why: String) {
        if (stopped) return
        ws = null
        OrdersService.connected = false
        Log.i(TAG, "$why; again in ${delayMs / 1000}")
        // The current delay is used before it grows: 1000, 1700, 2890, 4913 ms and so on, capped
        // at 30000. The log shows whole seconds, so 1700 ms prints as 1.
        h.postDelayed({ connect() }, delayMs)
        delayMs = (delayMs * 1.7).toLong().coerceAtMost(30_000)
    }

    /** silence watchdog: nothing heard for 70 s - cancel and reconnect. */
    private fun schedulePing(s: WebSocket) {
        h.postDelayed({
            // After a reconnect ws holds a newer socket, so the old socket's ping chain stops
            // here.
            if (ws !== s || stopped) return@postDelayed
            if (System.currentTimeMillis() - lastMsgAt > 70_000 && lastMsgAt > 0) {
                s.cancel()   // onFailure reconnects, once
            } else {
                // A ping every 50 s draws traffic that refreshes lastMsgAt; a gap of over 70 s
                // since the last message cancels the socket.
                s.send("{\"type\":\"ping\"}"); schedulePing(s)
            }
        }, 50_000)
    }

    private fun handle(s: WebSocket, text: String) {
        // Frames that are not JSON are ignored.
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("type")) {
            "auth_success" -> {
                delayMs = 1_000; OrdersService.connected = true
                for (ch in me.rt.channels)
                    s.send(JSONObject().put("cmd", "rt_subscribe")
                        .put("project_id", me.rt.project).put("channel", ch).toString())
                // load the current board after subscribing
                try {
                    val snap = Session.orders(client)
                    // The snapshot goes through the same onOrders path as live events, so the seen
                    // and rung sets keep already-rung orders from ringing twice.
                    onOrders(List(snap.length()) { snap.optJSONObject(it) }.filterNotNull())
                } catch (out: Session.SignedOut) {
                    onClosed()
                } catch (e: Exception) { Log.w(TAG, "board: ${e.message}") }
            }
            "message" -> when (m.optString("event")) {
                "order" -> (m.opt("data") as? JSONObject)?.let { onOrders(listOf(it)) }
                "shop" -> (m.opt("data") as? JSONObject)?.let {
                    // A missing is_open counts as open.
                    if (!it.optBoolean("is_open", true)) {
                        Log.i(TAG, "shop closed"); onClosed()
                    }
                }
                "notify" -> (m.opt("data") as? JSONObject)?.let { onAlert(it) }
            }
            "error" -> {
                val code = m.optString("code")
                // auth error: fetch a fresh token, then reconnect
                if ("auth" in code) {
                    try { me = Session.me(client); onMe(me) }
                    catch (out: Session.SignedOut) { onClosed(); return }
                    catch (e: Exception) { /* reconnect anyway */ }
                    s.cancel()   // onFailure reconnects, once
                }
            }
        }
    }

    private fun onOrders(orders: List<JSONObject>) {
        // 'new' orders not yet rung -> ring with "tap Accept";
        // 'new' orders first seen while already searching for a rider -> "waiting for a rider"
        val freshTop = ArrayList<JSONObject>()
        val arrived  = ArrayList<JSONObject>()
        val ringsBefore = ringingFor.size
        for (order in orders) {
            // Orders without an id read as -1 and are skipped.
            val id = order.optLong("id", -1)
            if (id < 0) continue
            // Non-new orders are marked seen and stop counting as ringing, but stay in rung.
            if (order.optString("status") != "new") { seen.add(id); ringingFor.remove(id); continue }
            // True only the first time this id appears.
            val isNewToList = seen.add(id)
            val state = order.optJSONObject("commit")?.optString("state")
            when {
                state == "searching" -> {
                    // Dropping the id from rung lets the order ring again if it returns to a
                    // non-searching new state; it is announced as arriving only if never seen
                    // before.
                    rung.remove(id)
                    ringingFor.remove(id)
                    if (isNewToList) arrived.add(order)
                }
                // rung.add is true only for an id not yet there, so each new order rings once.
                rung.add(id) -> freshTop.add(order)
            }
        }
        // Only the newest 300 ids of each set, by insertion order, are saved; the sets in memory
        // are not trimmed.
        prefs.edit()
            .putString("seenOrders", seen.toList().takeLast(300).joinToString(","))
            .putString("rungOrders", rung.toList().takeLast(300).joinToString(","))
            .apply()
        // the orders that were ringing are gone and nothing new rings - stop the alarm
        if (ringsBefore > 0 && ringingFor.isEmpty() && freshTop.isEmpty()) {
            OrderAlarm.stop()
            ctx.getSystemService(NotificationManager::class.java).cancel(ID_ACCEPT)
        }
        if (freshTop.isEmpty() && arrived.isEmpty()) return
        // In the foreground only a chime plays; no notification is posted and ringingFor is not
        // updated.
        if (App.foreground) { OrderAlarm.chime(ctx, R.raw.order_new); return }  // foreground = in-app beep
        // Locale.ROOT grouping gives e.g. 12500 -> "Rs 12,500".
        fun price(o: JSONObject) = String.format(Locale.ROOT, "Rs %,d", o.optLong("total_lkr"))
        // Yields e.g. "2 × Rice, 1 × Tea", or an empty string when there is no items array.
        fun items(o: JSONObject) = o.optJSONArray("items")?.let { arr ->
            List(arr.length()) { arr.optJSONObject(it) }.filterNotNull().joinToString(", ") {
                "${it.optInt("qty")} × ${it.optString("name")}"
            }
        }.orEmpty()
        if (freshTop.isNotEmpty()) {
            val o = freshTop[0]
            freshTop.forEach { ringingFor.add(it.optLong("id")) }
            // several new orders collapse into one notification
            val title = if (freshTop.size > 1)
                ctx.getString(R.string.n_new_order_more, o.optInt("number"),
                    price(o), freshTop.size - 1)
            else ctx.getString(R.string.n_new_order, o.optInt("number"), price(o))
            // First word of the rider's name; if it is missing or empty, the body names the
            // customer instead.
            val rider = o.optJSONObject("commit")?.optJSONObject("rider")
                ?.optString("name")?.split(' ')?.firstOrNull()?.takeIf { it.isNotEmpty() }
            val bodyText = if (rider != null)
                ctx.getString(R.string.n_order_rider, rider, items(o))
            else ctx.getString(R.string.n_order_body, o.optString("customer_name"), items(o))
            // The accept notification replaces any waiting-for-rider notice.
            ctx.getSystemService(NotificationManager::class.java).cancel(ID_ARRIVED)
            // alarm = true with rang = false makes notify start OrderAlarm.ring.
            notify(title, bodyText, "#orders", ID_ACCEPT, alarm = true)
        } else {
            val o = arrived[0]
            // The chime plays here, so rang = true keeps notify silent and picks the alerts
            // channel.
            OrderAlarm.chime(ctx, R.raw.order_new)
            notify(ctx.getString(R.string.n_new_order, o.optInt("number"), price(o)),
                ctx.getString(R.string.n_order_wait, o.optString("customer_name"), items(o)),
                "#orders", ID_ARRIVED, rang = true)
        }
    }

    private fun onAlert(a: JSONObject) {
        val kind = a.optString("kind")
        // new orders ring through onOrders
        if (kind == "order" || App.foreground) return
        // prefer the text in the app's language
        val lang = App.prefs(ctx).getString("lang", "") ?: ""
        // Takes the say entry for the saved language; a missing entry or empty field falls back to
        // the top-level title and body.
        val say = a.optJSONObject("say")?.optJSONObject(lang)
        val title = say?.optString("title")?.takeIf { it.isNotEmpty() } ?: a.optString("title")
        val body = say?.optString("body")?.takeIf { it.isNotEmpty() } ?: a.optString("body")
        // Urgent and table alerts ring for ALERT_RING_S seconds and use the alarm channel; every
        // other kind plays a chime.
        val persistent = kind == "urgent" || kind == "table"
        val sound = when (kind) {
            "urgent" -> R.raw.alert_urgent
            "slow"   -> R.raw.alert_slow
            "money"  -> R.raw.alert_money
            "table"  -> R.raw.alert_table
            else     -> R.raw.alert_info
        }
        if (persistent) OrderAlarm.ring(ctx, ALERT_RING_S, sound) else OrderAlarm.chime(ctx, sound)
        // one notification id per alert tag, so a redelivered alert replaces its own notification
        val hash = a.optString("hash", "#orders").ifEmpty { "#orders" }
        // The tag's hashCode masked to 0..65535 plus 100 gives ids 100..65635, above 10, 11 and
        // 13; different tags can still share an id.
        notify(title, body, hash,
            (a.optString("tag").hashCode() and 0xFFFF) + 100,
            alarm = persistent, rang = true)
    }

    private fun notify(title: String, body: String, hash: String, id: Int = 13,
                       alarm: Boolean = false, rang: Boolean = false) {
        // Sound starts before the permission check, so an alarm rings even when notifications
        // cannot be shown.
        if (alarm && !rang) OrderAlarm.ring(ctx)
        if (!Perms.notifications(ctx)) return
        // Using id as the request code gives each notification id its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the hash extra.
        val open = PendingIntent.getActivity(ctx, id,
            Intent(ctx, MainActivity::class.java).putExtra("hash", hash).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Alarm beats rang: the onAlert call passing both uses CH_ALARM.
        val channel = when { alarm -> App.CH_ALARM; rang -> App.CH_ALERTS; else -> App.CH_ORDERS }
        // From Android O the channel carries the importance; older builders set priority and
        // defaults, and alarms get only lights because OrderAlarm plays their sound.
        val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(ctx, channel)
        else @Suppress("DEPRECATION") Notification.Builder(ctx)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(if (alarm) Notification.DEFAULT_LIGHTS else Notification.DEFAULT_ALL)
        n.setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
        if (alarm) {
            // All alarm notifications share request code 20 and the same silence intent.
            val silence = PendingIntent.getService(ctx, 20,
                Intent(ctx, OrdersService::class.java)
                    .setAction(OrdersService.ACTION_SILENCE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            n.setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDeleteIntent(silence)  // swipe = also disarm
                .addAction(Notification.Action.Builder(null, ctx.getString(R.string.n_silence), silence).build())
        }
        // Posting again with an existing id replaces that notification.
        ctx.getSystemService(NotificationManager::class.java).notify(id, n.build())
    }
}
