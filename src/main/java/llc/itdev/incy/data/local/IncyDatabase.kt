/*
 * Hand-written SQLDelight database for the app. It exposes the subscriptions queries over the same
 * driver and carries the schema the JDBC SQLite driver is opened with. The schema's create runs
 * one CREATE TABLE whose columns match the order SubscriptionsQueries reads. migrate does nothing,
 * so the version stays 1.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import llc.itdev.incy.SubscriptionsQueries

class IncyDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Shares the driver, so writes through these queries notify the listeners registered on it.
     */
    val subscriptionsQueries = SubscriptionsQueries(driver)

    companion object {
        /** Version 1; the sqlite driver creates it on a new file only. */
        val Schema: SqlSchema<QueryResult.Value<Unit>> = object : SqlSchema<QueryResult.Value<Unit>> {
            override val version = 1L

            override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
                // No parameters are bound. id is the primary key that INSERT OR REPLACE and the id
                // lookups rely on.
                driver.execute(
                    null,
                    """
                    CREATE TABLE subscriptions (
                        id TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        routingConfig TEXT,
                        status INTEGER NOT NULL,
                        version INTEGER NOT NULL,
                        createdAt TEXT NOT NULL,
                        updatedAt TEXT NOT NULL
                    )
                    """.trimIndent(),
                    0,
                )
                return QueryResult.Unit
            }

            // Any version change is accepted without running statements or the callbacks.
            override fun migrate(
                driver: SqlDriver,
                oldVersion: Long,
                newVersion: Long,
                vararg callbacks: AfterVersion,
            ): QueryResult.Value<Unit> = QueryResult.Unit
        }
    }
}
