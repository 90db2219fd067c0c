package llc.itdev.incy.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import llc.itdev.incy.data.local.SubscriptionLocalDataSource
import llc.itdev.incy.domain.model.Subscription

class SubscriptionRepository(private val localDataSource: SubscriptionLocalDataSource) {
    /** Emits the subscription with this id, or null while there is none. */
    fun observeSubscription(id: String): Flow<Subscription?> =
        localDataSource.observeAll().map { list -> list.find { it.id == id } }
}
