package com.belrarel.app

/** GETs the attendance from `att`. */
class HomeAttRequest(private val owner: MainActivity) : () -> Api.Res {
    /**
     * Unlike the mark POST, this sends no body, only the token.
     */
    override fun invoke(): Api.Res = Api.call("GET", "att", owner.token())
}
