// Stand-in for Play Services Tasks: a Task here is born complete (every stand-in answers at once,
// on the caller's thread); its listeners are posted to the main thread as the real clients do, and
// Tasks.await returns or throws straight away without needing the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

fun interface OnSuccessListener<in T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(exception: Exception) }

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = exception == null

    /** The result; throws a RuntimeException wrapping [exception] if the task failed. */
    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw RuntimeException(exception)

    /** Like [result], but throws the failure itself when it is an [exceptionType]. */
    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception)!!
        return result
    }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        if (isSuccessful) onMainThread { listener.onSuccess(result) }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        exception?.let { e -> onMainThread { listener.onFailure(e) } }
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply {
        onMainThread { listener.onComplete(this) }
    }

    internal companion object {
        fun <T> of(value: T?, exception: Exception?) = Task(value, exception)
    }
}

object Tasks {
    @JvmStatic fun <T> forResult(result: T): Task<T> = Task.of(result, null)

    @JvmStatic fun <T> forException(exception: Exception): Task<T> = Task.of(null, exception)

    /** The task's result, or ExecutionException(cause) if it failed. */
    @JvmStatic fun <T> await(task: Task<T>): T =
        if (task.isSuccessful) task.result else throw ExecutionException(task.exception)

    /** As [await]; the stand-in's tasks are already complete, so no TimeoutException can arise. */
    @JvmStatic fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = await(task)
}

/** Posts [block] to the main looper, where the real clients deliver every callback. */
internal fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
