/*
 * Hand-written SQLDelight query class for the subscriptions table. Reads return Query objects that
 * run their SQL on execute and register listeners under the table name. Writes go through one
 * helper that executes the statement and notifies those listeners. Each statement is keyed for the
 * driver by the hash of its SQL text. Rows are read by column position in COLUMNS order, so the
 * SELECTs and the mapper must keep that order.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/** A row of the `subscriptions` table. */
data class Subscriptions(
    val id: String,
    val name: String,
    val routingConfig: String?,
    val status: Long,
    val version: Long,
    val createdAt: String,
    val updatedAt: String,
)

/**
 * The column order the mapper in rows reads by index; insert lists its values in the same order.
 */
private const val COLUMNS = "id, name, routingConfig, status, version, createdAt, updatedAt"

class SubscriptionsQueries(driver: SqlDriver) : TransacterImpl(driver) {
    fun getAll(): Query<Subscriptions> = rows("SELECT $COLUMNS FROM subscriptions")

    /**
     * Active means status exactly 1, the value new rows from the sub add command start with.
     */
    fun getActive(): Query<Subscriptions> = rows("SELECT $COLUMNS FROM subscriptions WHERE status = 1")

    fun getById(id: String): Query<Subscriptions> = rows("SELECT $COLUMNS FROM subscriptions WHERE id = ?", id)

    /**
     * EXISTS yields 0 or 1, so the result is true only for 1.
     */
    fun existsById(id: String): Query<Boolean> =
        TableQuery("SELECT EXISTS(SELECT 1 FROM subscriptions WHERE id = ?)", listOf(id)) { it.getLong(0)!! == 1L }

    fun count(): Query<Long> = TableQuery("SELECT COUNT(*) FROM subscriptions", emptyList()) { it.getLong(0)!! }

    /**
     * INSERT OR REPLACE overwrites an existing id whole, createdAt included, instead of failing on
     * the primary key.
     */
    fun insert(row: Subscriptions) = write(
        "INSERT OR REPLACE INTO subscriptions ($COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?)",
        row.id, row.name, row.routingConfig, row.status, row.version, row.createdAt, row.updatedAt,
    )

    /**
     * Both updates run in one transaction: the first bumps version and stamps the time, and the
     * second sets the name, each with its own id and time arguments.
     */
    fun updateFields(updatedAt: String, id: String, name: String, updatedAt_: String, id_: String) = transaction {
        write("UPDATE subscriptions SET version = version + 1, updatedAt = ? WHERE id = ?", updatedAt, id)
        write("UPDATE subscriptions SET name = ?, updatedAt = ? WHERE id = ?", name, updatedAt_, id_)
    }

    fun deleteById(id: String) = write("DELETE FROM subscriptions WHERE id = ?", id)

    /**
     * Widened to Long so write binds it with bindLong.
     */
    fun updateStatus(status: Int, id: String) =
        write("UPDATE subscriptions SET status = ? WHERE id = ?", status.toLong(), id)

    /**
     * Only routingConfig, column 2, may be NULL; the other columns are read with !! because the
     * table declares them NOT NULL.
     */
    private fun rows(sql: String, vararg args: String) = TableQuery(sql, args.toList()) {
        Subscriptions(
            it.getString(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3)!!,
            it.getLong(4)!!, it.getString(5)!!, it.getString(6)!!,
        )
    }

    // Inside a transaction the listeners are told on commit.
    private fun write(sql: String, vararg args: Any?) {
        // args.size tells the driver how many parameters the binder fills, by zero-based index.
        driver.execute(sql.hashCode(), sql, args.size) {
            // Anything not a Long is cast to String?, so only Long, String and null arguments can
            // be passed.
            args.forEachIndexed { i, arg -> if (arg is Long) bindLong(i, arg) else bindString(i, arg as String?) }
        }
        // Every write notifies all listeners on subscriptions, whichever row changed; inside a
        // transaction this happens on commit.
        notifyQueries(sql.hashCode()) { it("subscriptions") }
    }

    /**
     * Ties its listeners to the subscriptions table, so a query observed as a flow reruns after
     * any write here.
     */
    private inner class TableQuery<T : Any>(
        private val sql: String,
        private val args: List<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) = driver.addListener("subscriptions", listener = listener)

        override fun removeListener(listener: Listener) = driver.removeListener("subscriptions", listener = listener)

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(sql.hashCode(), sql, mapper, args.size) {
                // Runs on each execution, so the arguments are bound anew every time.
                args.forEachIndexed { i, arg -> bindString(i, arg) }
            }
    }
}
