package dev.telsalio.account

/**
 * The subscribed tariff: the plan name and the hours left on it. [uncapped] marks a plan
 * without an hour limit, for which [hoursLeft] carries no number.
 */
data class SubscribedTariff(val name: String, val hoursLeft: Int?, val uncapped: Boolean = false)
