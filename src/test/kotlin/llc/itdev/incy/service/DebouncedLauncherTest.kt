/*
 * Checks under virtual time that DebouncedLauncher runs only the first of the actions scheduled
 * while one is pending. Cancel drops a pending action, and scheduling works again after a cancel.
 */
package llc.itdev.incy.service

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class DebouncedLauncherTest {
    @Test
    fun `the first pending action wins and cancel drops a pending one`() = runTest {
        val launcher = DebouncedLauncher(this, settleMs = 1000)
        val ran = mutableListOf<Int>()
        launcher.scheduleDebounced { ran += 1 }
        // Scheduled while action 1 still waits out the settle time, so it is dropped.
        launcher.scheduleDebounced { ran += 2 }
        advanceUntilIdle()
        assertEquals(listOf(1), ran)

        launcher.scheduleDebounced { ran += 3 }
        advanceTimeBy(500)
        // Cancelled 500 ms into the 1000 ms settle time, so action 3 never runs.
        launcher.cancel()
        advanceUntilIdle()
        assertEquals(listOf(1), ran)

        launcher.scheduleDebounced { ran += 4 }
        advanceUntilIdle()
        assertEquals(listOf(1, 4), ran)
    }
}
