@file:JvmName("CallExtensions")

package br.com.bravefen.govern.network

import retrofit2.Call

/**
 * The extension form the Kotlin callers use; the work is done by the Java CallExtensionsKt.
 */
fun <T> Call<T>.enqueueWithResult(callback: (Result<T>) -> Unit) =
        CallExtensionsKt.enqueueWithResult(this) { callback(it as Result<T>) }
