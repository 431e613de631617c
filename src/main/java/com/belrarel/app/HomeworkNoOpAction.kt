/*
 * A shared function object whose invocation does nothing and returns Unit.
 */
package com.belrarel.app

internal object HomeworkNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
