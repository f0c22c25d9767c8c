package dispatch

import internals.DispatchedContinuation
import internals.LimitedDispatcher
import internals.checkParallelism
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Base class for dispatchers. Intercepted continuations are wrapped in a [DispatchedContinuation].
 */
abstract class TaskDispatcher :
    AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * Every intercepted continuation is wrapped, and the method is final so subclasses cannot skip
     * the wrapper.
     */
    final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        DispatchedContinuation(this, continuation)

    /**
     * This cast holds only for continuations returned by interceptContinuation. Any other
     * continuation throws ClassCastException.
     */
    final override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        (continuation as DispatchedContinuation<*>).release()
    }

    /**
     * Returns whether [dispatch] has to be called for the given [context].
     * The default always dispatches.
     */
    public open fun isDispatchNeeded(@Suppress("UNUSED_PARAMETER") context: CoroutineContext): Boolean = true

    /**
     * Creates a view of this dispatcher that is limited to the given [parallelism].
     */
    public open fun limitedParallelism(parallelism: Int): TaskDispatcher {
        // Parallelism is validated before the view is built; the LimitedDispatcher still
        // dispatches through this instance.
        checkParallelism(parallelism)
        return LimitedDispatcher(this, parallelism)
    }

    /** Runs [block] in the given [context]. */
    public abstract fun dispatch(context: CoroutineContext, block: Runnable)

    override fun toString(): String = "$classSimpleName@$hexAddress"

    /** Key under which a [TaskDispatcher] is looked up in a coroutine context. */
    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<ContinuationInterceptor, TaskDispatcher>(
        ContinuationInterceptor,
        { it as? TaskDispatcher })
}
