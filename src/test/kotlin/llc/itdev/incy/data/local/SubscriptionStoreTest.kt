/*
 * Runs SubscriptionLocalDataSource against a real SQLite file in a temporary directory, covering
 * inserts, queries, status and field updates, version-checked updates, deletes seen by a live
 * flow, and persistence across reopening. Each test opens a fresh store.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.domain.model.Subscription
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SubscriptionStoreTest {
    @TempDir
    lateinit var dir: File

    /**
     * Every call opens a new driver on the same file, so a later open sees rows written by an
     * earlier one.
     */
    private fun open() = SubscriptionLocalDataSource(
        IncyDatabase(JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "incy.db").path, Properties(), IncyDatabase.Schema))
    )

    /**
     * Builds a row whose name and timestamps come from the id, so two calls with equal arguments
     * compare equal.
     */
    private fun sub(id: String, status: Int = 1, version: Long = 1) =
        Subscription(id, "name $id", "{}", status, version, "created $id", "updated $id")

    @Test
    fun `stores lists filters and deletes subscriptions`() = runBlocking {
        val store = open()
        store.insert(sub("a"))
        store.insert(sub("b", status = 0))
        assertEquals(setOf("a", "b"), store.observeAll().first().map { it.id }.toSet())
        assertEquals(2, store.count())
        assertEquals(listOf("a"), store.observeActive().first().map { it.id })
        store.updateStatus("b", 1)
        store.updateStatus("a", 0)
        assertEquals(listOf("b"), store.observeActive().first().map { it.id })
        assertEquals(sub("a", status = 0), store.findById("a"))
        assertNull(store.findById("x"))
        assertTrue(store.existsById("a"))
        assertFalse(store.existsById("x"))

        // The unlimited channel lets the collector send without suspending, so no emission is lost
        // between the receives below.
        val sizes = Channel<Int>(Channel.UNLIMITED)
        val job = launch { store.observeAll().collect { sizes.send(it.size) } }
        withTimeout(5_000) {
            // The first emission is the current table, 2 rows; the delete must then trigger a
            // second emission of 1.
            assertEquals(2, sizes.receive())
            store.deleteById("a")
            assertEquals(1, sizes.receive())
        }
        // The collector never ends on its own, so without this cancel runBlocking would wait for
        // it forever.
        job.cancel()
        assertEquals(listOf("b"), store.observeAll().first().map { it.id })
    }

    @Test
    fun `updateFields renames and bumps the version`() = runBlocking {
        val store = open()
        store.insert(sub("a", version = 3))
        // The version goes from 3 to 4 while createdAt stays as inserted.
        store.updateFields("a", "renamed", "later")
        assertEquals(sub("a", version = 4).copy(name = "renamed", updatedAt = "later"), store.findById("a"))
    }

    @Test
    fun `update writes only over the current version and keeps createdAt`() = runBlocking {
        val store = open()
        store.insert(sub("a", version = 2))
        // Version 1 is older than the stored 2, so the row stays unchanged.
        store.update(sub("a", version = 1).copy(name = "stale"))
        assertEquals(sub("a", version = 2), store.findById("a"))
        // An equal version writes the name but keeps the stored createdAt, and the version stays
        // at 2.
        store.update(sub("a", version = 2).copy(name = "fresh", createdAt = "other"))
        assertEquals(sub("a", version = 2).copy(name = "fresh"), store.findById("a"))
        // Updating an id that isn't stored must not insert it.
        store.update(sub("missing"))
        assertFalse(store.existsById("missing"))
    }

    @Test
    fun `rows survive reopening the database file`() = runBlocking {
        open().insert(sub("a"))
        val reopened = open()
        assertEquals(listOf(sub("a")), reopened.observeAll().first())
        reopened.insert(sub("b"))
        assertEquals(2, open().count())
    }
}
