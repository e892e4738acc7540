package concurrency

import kotlinx.coroutines.sync.Mutex

/** Process-wide locks of the chat parts. */
object Locks {
    /** The one mutex that incoming conversation events are handled under, one at a time. */
    object MutexProvider {
        private val mutex = Mutex()

        fun get(): Mutex = mutex
    }
}
