package com.belrarel.app

import java.net.URLEncoder

/** Fetches the class sheet for key [k]. */
class LoadClassRequest(private val k: String, private val owner: MainActivity) : () -> Api.Res {
    /**
     * Key is URL-encoded so & or = in it cannot split the query.
     */
    override fun invoke(): Api.Res =
        Api.call("GET", "class?k="+URLEncoder.encode(k, "UTF-8"), owner.token())
}
