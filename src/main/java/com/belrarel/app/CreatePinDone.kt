/*
 * Handles the create-PIN reply: re-enables [go], then shows the error in red on [st] or finishes
 * login with the reply.
 */
package com.belrarel.app

import android.widget.Button
import android.widget.TextView

class CreatePinDone(
    private val go: Button,
    private val st: TextView,
    private val owner: MainActivity
) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) {
        go.isEnabled = true
        if (!r.ok) { st.setTextColor(owner.red); st.text = r.error; return }
        owner.finishLogin(r)
    }
}
