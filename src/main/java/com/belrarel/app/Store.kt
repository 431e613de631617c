/*
 * Keeps the session token and name, the chosen route with its record flag, and the trip's stop
 * counter in the same preferences file that Me uses. Token and route fall back to null, so a null
 * result means no login or no route. The other getters fall back to empty, false or zero. Writes
 * use apply, which updates memory at once and disk later.
 */
package com.belrarel.app

import android.content.Context

object Store {
    private fun p(ctx: Context) = ctx.getSharedPreferences("j2sbus", Context.MODE_PRIVATE)
    fun token(ctx: Context) = p(ctx).getString("token", null)
    fun name(ctx: Context) = p(ctx).getString("name", "") ?: ""
    fun route(ctx: Context) = p(ctx).getString("route", null)
    fun routeTitle(ctx: Context) = p(ctx).getString("routeTitle", "") ?: ""
    fun record(ctx: Context) = p(ctx).getBoolean("record", false)
    fun tripActive(ctx: Context) = p(ctx).getBoolean("tripActive", false)
    fun stopsMarked(ctx: Context) = p(ctx).getInt("stopsMarked", 0)
    fun lastMark(ctx: Context) = p(ctx).getString("lastMark", "") ?: ""
    fun login(ctx: Context, token: String, name: String) =
        p(ctx).edit().putString("token", token).putString("name", name).apply()
    /**
     * Clears the whole file, including Me's staff, driver, parent, initials and parent-view keys.
     */
    fun logout(ctx: Context) = p(ctx).edit().clear().apply()
    fun setRoute(ctx: Context, id: String, title: String, record: Boolean) =
        p(ctx).edit().putString("route", id).putString("routeTitle", title).putBoolean("record", record).apply()
    fun setRecord(ctx: Context, record: Boolean) = p(ctx).edit().putBoolean("record", record).apply()
    /**
     * Setting false keeps stopsMarked and lastMark, so the last count can still be read after the
     * trip ends.
     */
    fun setTrip(ctx: Context, active: Boolean) {
        val e = p(ctx).edit().putBoolean("tripActive", active)
        if (active) e.putInt("stopsMarked", 0).putString("lastMark", "") // fresh trip counter
        e.apply()
    }
    /**
     * Both values are written together, and the caller supplies the new count.
     */
    fun setMark(ctx: Context, count: Int, text: String) =
        p(ctx).edit().putInt("stopsMarked", count).putString("lastMark", text).apply()
}
