package com.belrarel.app

import android.content.Context
import android.content.Intent

// Staff features are disabled; each screen returns null.
object Staff {
    /**
     * Every screen returns null, so callers must handle a missing Intent.
     */
    fun write(c: Context): Intent? = null
    fun bus(c: Context): Intent? = null
    fun tests(c: Context): Intent? = null
    fun diary(c: Context): Intent? = null
}
