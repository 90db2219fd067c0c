/*
 * Converts between the database row and the domain Subscription field for field; status is a Long
 * in the row and an Int in the domain, and every other field passes through unchanged.
 */
package llc.itdev.incy.data.local

import llc.itdev.incy.Subscriptions
import llc.itdev.incy.domain.model.Subscription

object SubscriptionMapper {
    fun toSubscription(row: Subscriptions): Subscription = Subscription(
        id = row.id,
        name = row.name,
        routingConfig = row.routingConfig,
        status = row.status.toInt(),
        version = row.version,
        createdAt = row.createdAt,
        updatedAt = row.updatedAt,
    )

    fun toRecord(subscription: Subscription): Subscriptions = Subscriptions(
        id = subscription.id,
        name = subscription.name,
        routingConfig = subscription.routingConfig,
        status = subscription.status.toLong(),
        version = subscription.version,
        createdAt = subscription.createdAt,
        updatedAt = subscription.updatedAt,
    )
}
