/*
 * Handles the login response: it re-enables the button, shows the error in red on failure, and
 * otherwise passes the result to finishLogin.
 */
package com.belrarel.app

import android.widget.Button
import android.widget.TextView

internal class PinLoginResultHandler(private val go: Button, private val st: TextView, private val activity: MainActivity) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) { go.isEnabled = true
                if (!r.ok) { st.setTextColor(activity.red); st.text = r.error; return }
                activity.finishLogin(r) }
}
