package com.belrarel.app

/** No-op callback used by the create-PIN screen. */
object CreatePinNoop : () -> Unit { override fun invoke() {} }
