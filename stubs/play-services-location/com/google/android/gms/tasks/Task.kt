// Stand-in for Google Play services' Task (com.google.android.gms.tasks), only as the app uses it:
// listeners run on the main thread once the result is in.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

/**
 * It has no getResult, isComplete or continuations, which Play services' Task offers; only success
 * and failure listeners are kept.
 */
class Task<T> {
    private val main = Handler(Looper.getMainLooper())
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val onSuccess = ArrayList<OnSuccessListener<T>>()
    private val onFailure = ArrayList<OnFailureListener>()

    fun addOnSuccessListener(l: OnSuccessListener<T>): Task<T> { onSuccess.add(l); deliver(); return this }

    fun addOnFailureListener(l: OnFailureListener): Task<T> { onFailure.add(l); deliver(); return this }

    internal fun succeed(r: T) { result = r; done = true; deliver() }

    internal fun fail(e: Exception) { error = e; done = true; deliver() }

    private fun deliver() {
        if (!done) return
        val e = error
        @Suppress("UNCHECKED_CAST")
        if (e == null) onSuccess.forEach { l -> main.post { l.onSuccess(result as T) } }
        else onFailure.forEach { l -> main.post { l.onFailure(e) } }
        onSuccess.clear(); onFailure.clear()
    }
}
