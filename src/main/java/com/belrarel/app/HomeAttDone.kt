package com.belrarel.app

/** Notes the refreshed attendance and re-renders home (via showHome()) if the marked state changed while on the home tab. */
class HomeAttDone(private val owner: MainActivity) : (Api.Res) -> Unit {
    override fun invoke(a: Api.Res) {
        // Failures are dropped silently, and home keeps its current rendering.
        if (!a.ok) return
        // Captured before noteMine so a change to myMarked can be detected.
        val before = owner.myMarked
        owner.noteMine(a.json)
        if (before != owner.myMarked && owner.tab == "home") owner.showHome()
    }
}
