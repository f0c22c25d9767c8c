/*
 * Each resumeWith asks the dispatcher, using the inner continuation's context, whether to post the
 * result as a block or resume on the current stack.
 */
package internals

import dispatch.TaskDispatcher
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Wraps a continuation so that each resumption goes through [dispatcher] when it asks for a
 * dispatch, and runs in place otherwise.
 */
internal class DispatchedContinuation<T>(
    private val dispatcher: TaskDispatcher,
    continuation: Continuation<T>,
) : Continuation<T> {
    private var continuation: Continuation<T>? = continuation

    override val context: CoroutineContext = continuation.context

    override fun resumeWith(result: Result<T>) {
        // Copied into a local so a posted block keeps its target even if release runs first;
        // resuming after release throws on the null check.
        val continuation = continuation!!
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context) { continuation.resumeWith(result) }
        } else {
            continuation.resumeWith(result)
        }
    }

    /** Lets go of the wrapped continuation once the coroutine has completed. */
    fun release() {
        continuation = null
    }
}
