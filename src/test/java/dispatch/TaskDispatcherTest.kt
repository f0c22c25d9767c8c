/*
 * Exercises TaskDispatcher as coroutines and callers see it: resumptions go through dispatch
 * unless isDispatchNeeded says no, limitedParallelism caps concurrency and rejects zero, and a
 * dispatcher is found in a context under the TaskDispatcher key.
 */
package dispatch

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskDispatcherTest {
    /** Keeps dispatched blocks until the test runs them. */
    private class Queued(private val needed: Boolean = true) : TaskDispatcher() {
        val blocks = ArrayList<Runnable>()
        override fun isDispatchNeeded(context: CoroutineContext) = needed
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            blocks.add(block)
        }
    }

    /**
     * Returns a reader rather than the continuation, since suspended is set only once the
     * coroutine has actually run to its suspension.
     */
    private fun start(dispatcher: TaskDispatcher, steps: MutableList<String>): () -> Continuation<Unit>? {
        var suspended: Continuation<Unit>? = null
        // The completion's context is the dispatcher alone; the test shows even the first step is
        // posted through it.
        suspend {
            steps.add("started")
            suspendCoroutine<Unit> { suspended = it }
            steps.add("resumed")
        }.startCoroutine(Continuation(dispatcher) { steps.add("done") })
        return { suspended }
    }

    @Test
    fun coroutineResumesThroughDispatchOrInPlace() {
        val dispatcher = Queued()
        val steps = ArrayList<String>()
        val suspended = start(dispatcher, steps)
        // Nothing ran yet: starting was posted too.
        assertEquals(listOf<String>(), steps)
        dispatcher.blocks.removeAt(0).run()
        assertEquals(listOf("started"), steps)
        suspended()!!.resume(Unit)
        // resume only posted a block; the body has not continued.
        assertEquals(listOf("started"), steps)
        dispatcher.blocks.removeAt(0).run()
        // One block runs the rest of the body and the completion.
        assertEquals(listOf("started", "resumed", "done"), steps)

        val inPlace = Queued(needed = false)
        val inPlaceSteps = ArrayList<String>()
        // Here everything ran in place, so suspended was set before start returned.
        start(inPlace, inPlaceSteps)()!!.resume(Unit)
        assertEquals(listOf("started", "resumed", "done"), inPlaceSteps)
        assertTrue(inPlace.blocks.isEmpty())
    }

    @Test
    fun limitedParallelismRunsEveryBlockWithAtMostNAtOnce() {
        // Six threads, more than the limit, so only limitedParallelism can hold concurrency to 2.
        val executor = Executors.newFixedThreadPool(6)
        val pool = object : TaskDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = executor.execute(block)
        }
        val limited = pool.limitedParallelism(2)
        val running = AtomicInteger()
        val most = AtomicInteger()
        val left = CountDownLatch(30)
        repeat(30) {
            limited.dispatch(EmptyCoroutineContext) {
                most.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                // The sleep keeps blocks overlapping, so the peak really reaches the limit.
                Thread.sleep(5)
                running.decrementAndGet()
                left.countDown()
            }
        }
        assertTrue(left.await(10, TimeUnit.SECONDS))
        executor.shutdown()
        // Exactly 2: never more, and the limit was reached.
        assertEquals(2, most.get())
        assertThrows(IllegalArgumentException::class.java) { pool.limitedParallelism(0) }
    }

    @Test
    fun contextFindsTheDispatcherUnderItsKey() {
        val dispatcher = Queued()
        assertSame(dispatcher, (EmptyCoroutineContext + dispatcher)[TaskDispatcher])
        assertNull(EmptyCoroutineContext[TaskDispatcher])
        // Simple class name, "@", then the identity hash in lowercase hex.
        assertTrue(dispatcher.toString().matches(Regex("Queued@[0-9a-f]+")))
    }
}
