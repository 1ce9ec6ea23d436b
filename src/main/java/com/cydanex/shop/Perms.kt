/*
 * Reports the app's runtime permission and battery-optimisation status and packs them, with the
 * orders service's running and connected flags, into a fresh JSON object on each state() call.
 */
package com.cydanex.shop

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import org.json.JSONObject

object Perms {
    private fun has(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * Below API 33 posting notifications needs no runtime grant, so it counts as allowed.
     */
    fun notifications(ctx: Context) =
        if (Build.VERSION.SDK_INT < 33) true
        else has(ctx, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Either the fine or the coarse grant is enough.
     */
    fun location(ctx: Context) =
        has(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
        has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun batteryUnrestricted(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(ctx.packageName)

    fun state(ctx: Context): JSONObject = JSONObject()
        .put("app", true).put("kind", "shop").put("version", BuildConfig.VERSION_NAME)
        .put("listening", OrdersService.running)
        .put("notifications", notifications(ctx))
        .put("battery", batteryUnrestricted(ctx))
        .put("connected", OrdersService.connected)
}
