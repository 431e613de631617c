package com.belrarel.app

import android.content.Context

// What this account is: staff, driver and/or parent, plus its initials
object Me {
    /**
     * Shares the j2sbus file with Store, so Store.logout clears these flags too.
     */
    private fun p(ctx: Context) = ctx.getSharedPreferences("j2sbus", Context.MODE_PRIVATE)
    /**
     * parent defaults to false, so a call that omits it overwrites a stored true.
     */
    fun save(ctx: Context, staff: Boolean, driver: Boolean, initials: String, parent: Boolean = false) =
        p(ctx).edit().putBoolean("staff", staff).putBoolean("driver", driver)
            .putBoolean("parent", parent).putString("initials", initials).apply()
    fun parent(ctx: Context): Boolean = p(ctx).getBoolean("parent", false)
    // capability flags are always off
    fun staff(ctx: Context): Boolean = false
    fun driver(ctx: Context): Boolean = false
    // raw stored account capability
    fun staffAccount(ctx: Context): Boolean = p(ctx).getBoolean("staff", false)
    fun driverAccount(ctx: Context): Boolean = p(ctx).getBoolean("driver", false)
    fun initials(ctx: Context): String = p(ctx).getString("initials", "") ?: ""
    // whether the parent view is switched on
    fun parentView(ctx: Context): Boolean = p(ctx).getBoolean("pview", false)
    /**
     * save never writes pview, so the setting survives it but not Store.logout.
     */
    fun setParentView(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("pview", on).apply()
}
