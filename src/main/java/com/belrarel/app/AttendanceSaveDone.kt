package com.belrarel.app

import android.widget.Button
import android.widget.Toast

/** Re-enables [save] and either alerts the error or toasts success and reloads via showAtt(). */
class AttendanceSaveDone(private val save: Button, private val owner: MainActivity) : (Api.Res) -> Unit {
    override fun invoke(rr: Api.Res) {
        // The button is restored before the ok check, so the user can save again after a failed
        // save.
        save.isEnabled = true; save.text = "Save attendance"
        if (!rr.ok) { owner.alert(rr.error); return }
        Toast.makeText(owner, "Attendance saved", Toast.LENGTH_SHORT).show()
        owner.home = null; owner.showAtt()
    }
}
