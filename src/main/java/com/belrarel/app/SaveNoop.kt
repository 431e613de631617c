package com.belrarel.app

/** No-op Save action. */
object SaveNoop : () -> Unit { override fun invoke() {} }
