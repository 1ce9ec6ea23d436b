/*
 * Calls the shop's HTTP API with the WebView's cookie as the credential. Every request goes
 * through get(), which turns a missing cookie or a 401 into SignedOut, kept apart from network and
 * parse failures. parseMe() takes a JSONObject directly, separate from any request.
 */
package com.cydanex.shop

import android.util.Log
import android.webkit.CookieManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/** Session bridge: the WebView session cookie is the credential for the API calls. */
object Session {

    const val UA = "ShopApp/1.1.3 (Android)"

    /**
     * Returns null both when the cookie string lacks "dsess=" and when the cookie store throws, so
     * callers treat either case as signed out.
     */
    fun cookie(): String? = try {
        CookieManager.getInstance().getCookie(BuildConfig.BASE_URL)
            ?.takeIf { it.contains("dsess=") }
    } catch (e: Throwable) { Log.w("shopapp", "cookie: $e"); null }

    class SignedOut : Exception("signed out")

    @Throws(SignedOut::class, IOException::class, JSONException::class)
    private fun get(client: OkHttpClient, path: String): JSONObject {
        val c = cookie() ?: throw SignedOut()
        client.newCall(Request.Builder().url(BuildConfig.BASE_URL + path)
            .header("Cookie", c).header("User-Agent", UA).build()
        ).execute().use { r ->
            if (r.code == 401) throw SignedOut()
            // Other non-2xx codes become an IOException naming path and status, e.g.
            // "/api/m/orders: HTTP 500".
            if (!r.isSuccessful) throw IOException("$path: HTTP ${r.code}")
            return JSONObject(r.body!!.string())
        }
    }

    data class Rt(val url: String, val token: String, val project: String, val channels: List<String>)
    data class Me(val orgId: Long, val shopName: String, val isOpen: Boolean, val userName: String, val rt: Rt)

    @Throws(SignedOut::class, IOException::class, JSONException::class)
    fun me(client: OkHttpClient): Me = parseMe(get(client, "/api/m/me"))

    @Throws(JSONException::class)
    fun parseMe(j: JSONObject): Me {
        val shop = j.getJSONObject("shop")
        val rt = j.getJSONObject("rt")
        val u = j.optJSONObject("user")
        val ch = rt.optJSONArray("channels")
        /**
         * shop.id, rt.url, rt.token and rt.project are required and throw JSONException when
         * absent; name, is_open, user name and channels fall back to an empty string, false, an
         * empty string and an empty list.
         */
        return Me(shop.getLong("id"), shop.optString("name"), shop.optBoolean("is_open"),
            u?.optString("name").orEmpty(),
            Rt(rt.getString("url"), rt.getString("token"), rt.getString("project"),
                (0 until (ch?.length() ?: 0)).map { ch!!.getString(it) }),
        )
    }

    /**
     * A response without an orders array yields an empty array, not an error.
     */
    @Throws(SignedOut::class, IOException::class, JSONException::class)
    fun orders(client: OkHttpClient): JSONArray =
        get(client, "/api/m/orders").optJSONArray("orders") ?: JSONArray()
}
