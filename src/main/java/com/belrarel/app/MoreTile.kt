package com.belrarel.app

/** A More-page tile: icon [ic], [title], [sub], colours [fg]/[fill], and the [go] tap action. */
data class MoreTile(val ic: Int, val title: String, val sub: String, val fg: Int, val fill: Int, val go: () -> Unit) {
    /**
     * Prints T(...) instead of MoreTile(...), and go prints as the function object.
     */
    override fun toString() = "T(ic=$ic, title=$title, sub=$sub, fg=$fg, fill=$fill, go=$go)"
}
