/*
 * Fetches a version manifest on a background thread and, back on the UI thread, offers a download
 * dialog when the published code is newer than this build. check() throttles through checkedAt,
 * which is set before the request and reset to 0 on failure. offer() stays silent while a dialog
 * is showing, or while the user's Later choice for that same code is under a day old.
 */
package com.cydanex.shop

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Update check: reads the published version manifest and offers a newer
 *  build in a dialog. Throttled by [CHECK_EVERY_MS], so calling often is
 *  harmless. */
object ShopUpdater {

    private const val LATER_MS = 24L * 3600 * 1000

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun check(a: Activity) {
        val now = System.currentTimeMillis()
        // Example: a check at t=0 blocks further checks until t=600000 ms; checkedAt is set before
        // the thread starts, so calls made during the request also return here.
        if (now - checkedAt < CHECK_EVERY_MS) return
        checkedAt = now
        Thread {
            val j = try {
                client.newCall(
                    Request.Builder().url(BuildConfig.BASE_URL + "/apk/version.json")
                        .header("User-Agent", Session.UA).build()
                ).execute().use { r -> if (r.isSuccessful) JSONObject(r.body!!.string()) else null }
            } catch (e: Exception) { Log.w("shopapp", "update check: $e"); null }
                ?: run { checkedAt = 0; return@Thread }    // failed: re-check soon, not in 10 min
            // Missing fields read as 0 and an empty string, so a manifest without shop_code never
            // leads to an offer.
            val code = j.optInt("shop_code")
            val name = j.optString("shop_version")
            // The activity is checked again on the UI thread because it may have finished during
            // the request.
            a.runOnUiThread {
                if (code > BuildConfig.VERSION_CODE && !a.isFinishing && !a.isDestroyed) offer(a, code, name)
            }
        }.start()
    }

    /** Wall-clock (ms) of the last check; reset to 0 when a check fails. */
    private var checkedAt = 0L

    /** Minimum time between two network checks. */
    private const val CHECK_EVERY_MS = 10L * 60 * 1000

    private var dialog: AlertDialog? = null

    private fun offer(a: Activity, code: Int, name: String) {
        val p = App.prefs(a)
        // Later is stored per version code, so a code newer than the postponed one shows the
        // dialog at once.
        if (p.getInt("updateLaterCode", 0) == code &&
            System.currentTimeMillis() - p.getLong("updateLaterAt", 0) < LATER_MS) return
        if (dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(a)
            .setTitle(R.string.up_title)
            .setMessage(a.getString(R.string.up_body, name))
            .setPositiveButton(R.string.up_go) { _, _ ->
                try { a.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(BuildConfig.BASE_URL + "/apk/shop-app.apk?v=$code")))
                } catch (_: Exception) { Toast.makeText(a, R.string.dl_failed, Toast.LENGTH_SHORT).show() }
            }
            .setNegativeButton(R.string.up_later) { _, _ ->
                p.edit().putInt("updateLaterCode", code)
                    .putLong("updateLaterAt", System.currentTimeMillis()).apply()
            }
            .show()
    }
}
