/*
 * Maps subscription rows from the SQLDelight-generated queries to Subscription models and back
 * through SubscriptionMapper. The two observe methods return flows that re-run their query and
 * remap the whole list whenever the table is reported as changed. Every suspend method moves its
 * query onto Dispatchers.IO. Only update reads before it writes, and it does both inside one
 * transaction.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import llc.itdev.incy.SubscriptionsQueries
import llc.itdev.incy.domain.model.Subscription

class SubscriptionLocalDataSource(
    private val database: IncyDatabase
) {
    /**
     * A getter rather than a stored field, so each use reads database.subscriptionsQueries afresh.
     */
    private val subscriptionQueries: SubscriptionsQueries
        get() = database.subscriptionsQueries

    fun observeAll(): Flow<List<Subscription>> =
        subscriptionQueries.getAll()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { list -> list.map { SubscriptionMapper.toSubscription(it) } }

    fun observeActive(): Flow<List<Subscription>> =
        subscriptionQueries.getActive()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { list -> list.map { SubscriptionMapper.toSubscription(it) } }

    /**
     * Returns null when no row has the id, and executeAsOneOrNull throws if more than one row
     * comes back.
     */
    suspend fun findById(id: String): Subscription? = withContext(Dispatchers.IO) {
        subscriptionQueries.getById(id).executeAsOneOrNull()
            ?.let { SubscriptionMapper.toSubscription(it) }
    }

    suspend fun insert(subscription: Subscription): Unit = withContext(Dispatchers.IO) {
        subscriptionQueries.insert(SubscriptionMapper.toRecord(subscription))
    }

    suspend fun insertSuspend(subscription: Subscription): Unit = withContext(Dispatchers.IO) {
        subscriptionQueries.insert(SubscriptionMapper.toRecord(subscription))
    }

    // Overwrites the stored row only if it exists with a matching version; the stored createdAt is kept.
    suspend fun update(subscription: Subscription): Unit = withContext(Dispatchers.IO) {
        // The read and the write share one transaction, so the version check and the write see the
        // same row. A stored version of 3 against a passed version of 2 ends the block with
        // nothing written, and the caller is not told.
        database.transaction {
            val existing = subscriptionQueries.getById(subscription.id)
                .executeAsOneOrNull() ?: return@transaction

            if (existing.version != subscription.version) {
                return@transaction
            }

            subscriptionQueries.insert(
                SubscriptionMapper.toRecord(subscription).copy(createdAt = existing.createdAt)
            )
        }
    }

    suspend fun updateFields(id: String, name: String, updatedAt: String): Unit = withContext(Dispatchers.IO) {
        // The arguments follow the generated query's positional order, which takes updatedAt and
        // id twice each.
        subscriptionQueries.updateFields(updatedAt, id, name, updatedAt, id)
    }

    suspend fun deleteById(id: String): Unit = withContext(Dispatchers.IO) {
        subscriptionQueries.deleteById(id)
    }

    suspend fun existsById(id: String): Boolean = withContext(Dispatchers.IO) {
        subscriptionQueries.existsById(id).executeAsOne()
    }

    suspend fun updateStatus(id: String, status: Int): Unit = withContext(Dispatchers.IO) {
        subscriptionQueries.updateStatus(status, id)
    }

    suspend fun count(): Int = withContext(Dispatchers.IO) {
        subscriptionQueries.count().executeAsOne().toInt()
    }
}
