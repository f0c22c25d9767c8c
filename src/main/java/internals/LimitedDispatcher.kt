/*
 * A shared queue and worker count, both guarded by the queue's lock, decide whether dispatch posts
 * a new draining worker to the underlying dispatcher; each worker loops until it finds the queue
 * empty.
 */
package internals

import dispatch.TaskDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Queues blocks and runs them through [dispatcher], with at most [parallelism] of them running at
 * once. Each running worker takes blocks from the queue until it is empty.
 */
internal class LimitedDispatcher(
    private val dispatcher: TaskDispatcher,
    private val parallelism: Int,
) : TaskDispatcher() {
    private val queue = ArrayDeque<Runnable>()
    private var running = 0

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        synchronized(queue) {
            queue.addLast(block)
            if (running >= parallelism) return
            running++
        }
        dispatcher.dispatch(context) { drain() }
    }

    private fun drain() {
        while (true) {
            val block = synchronized(queue) {
                queue.removeFirstOrNull() ?: run {
                    // Counted down under the same lock as the empty check, so a block added right
                    // after is either seen here or starts its own worker.
                    running--
                    return
                }
            }
            block.run()
        }
    }
}

internal fun checkParallelism(parallelism: Int) {
    require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
}
