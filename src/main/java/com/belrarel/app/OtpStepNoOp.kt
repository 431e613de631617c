/*
 * Action whose invoke does nothing, for callers that need a no-argument function.
 */
package com.belrarel.app

internal object OtpStepNoOp : () -> Unit {
    override fun invoke() {}
}
