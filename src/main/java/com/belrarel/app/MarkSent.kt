package com.belrarel.app

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

/** Dismisses [wait], alerts the error or toasts a per-action message, syncs Focus and shows the "me" tab. */
class MarkSent(private val wait: AlertDialog, private val owner: MainActivity, private val act: String) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) {
        // The dialog is dismissed first so it closes on both failure and success.
        wait.dismiss()
        if (!r.ok) { owner.alert(r.error); return }
        // Any act other than in, goout or back is reported as leaving.
        val msg = when (act) { "in" -> "Arrival marked"; "goout" -> "Going out marked"; "back" -> "Back marked"; else -> "Leaving marked" }
        Toast.makeText(owner, msg, Toast.LENGTH_SHORT).show()
        Focus.sync(owner)
        owner.home = null; owner.tab = "me"; owner.showMine()
    }
}
