// Stand-in for com.google.android.gms:play-services-tasks, which no registry here serves (see
// README): only the members that kotlinx-coroutines-play-services' await() calls. The stand-in
// database and sign-in in stubs/ do their work within the call, so a Task is complete when it
// is handed out, holding the call's result or its exception.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/**
 * A failed task's result reads as null here, where a real Task's getResult() throws.
 */
class Task<TResult> internal constructor(val result: TResult?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isCanceled: Boolean get() = false

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}
