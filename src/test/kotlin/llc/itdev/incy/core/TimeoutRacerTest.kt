/*
 * Checks that TimeoutRacer.firstSuccessful returns the first probe result that neither throws nor
 * is null, and that it cancels the probes still running. It returns null when no probe ends within
 * the seconds given or when every probe answers null.
 */
package llc.itdev.incy.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class TimeoutRacerTest {
    @Test
    fun firstAnswerWinsAndSilenceGivesNull() = runBlocking {
        var slowCancelled = false
        val result = TimeoutRacer.firstSuccessful(listOf(10L, 100L, 1500L), 2) { ms, seconds ->
            assertEquals(2, seconds)
            try {
                delay(ms)
            } catch (e: CancellationException) {
                slowCancelled = true
                throw e
            }
            // The 10 ms probe finishes first but throws, so the 100 ms probe must win while the
            // 1500 ms one is still waiting.
            if (ms == 10L) error("failed probe") else ms
        }
        assertEquals(100L, result)
        assertTrue(slowCancelled)
        assertNull(TimeoutRacer.firstSuccessful(listOf(5000L), 1) { ms, _ -> delay(ms); ms })
        assertNull(TimeoutRacer.firstSuccessful(listOf(1L), 1) { _, _ -> null as Long? })
    }
}
