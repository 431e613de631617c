package com.belrarel.app

/** No-op callback used by the login screen. */
object LoginNoop : () -> Unit { override fun invoke() {} }
