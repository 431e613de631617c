/*
 * Every member here does nothing with its arguments: gate always returns true, TEACHER_APP is
 * fixed false, and the other functions have empty bodies.
 */
package com.belrarel.app

import android.app.Activity
import android.widget.LinearLayout
import org.json.JSONObject

object Focus {
    const val TEACHER_APP = false
    fun gate(a: Activity): Boolean = true
    fun sync(a: Activity) {}
    fun open(a: Activity) {}
    fun flag(a: Activity, body: JSONObject) {}
    fun calls(a: Activity) {}
    fun homeCards(a: Activity, slot: LinearLayout, alive: () -> Boolean) {}
}
