@file:JvmName("LimitActionsKt")

package dev.telsalio.account

/**
 * limitActions sets all four fields null when nothing may be offered.
 */
data class LimitActions(
    val resetsAtMillis: Long?,
    val pack: TopupPack?,
    /** Почему пакета нет на экране — из [TopupAvailability]. */
    val topupBlock: TopupBlock?,
    /** Следующий тариф для апгрейда, см. [upgradeOffer]. */
    val upgrade: BillingOffer?,
)

/**
 * Что показать на экране лимита. Действия доступны только при активной подписке
 * и доступных покупках; иначе все поля пустые.
 */
fun limitActions(
    billing: BillingUiState,
    subscriptionEndMillis: Long?,
    monthResetsAtMillis: Long?,
    nowMillis: Long,
): LimitActions {
    val subscribed = hasActiveSubscription(subscriptionEndMillis, nowMillis)
    if (!subscribed || billing.access != PurchaseAccess.Available) {
        return LimitActions(null, null, null, null)
    }
    // Не показываем сброс лимита, который уже прошёл или наступит не раньше окончания подписки.
    val subscriptionEnd = subscriptionEndMillis
    val monthResets = monthResetsAtMillis
    // Strict on both ends. Example: now 100, reset 200: end 150 gives null, end 300 gives 200.
    val resetsAt = monthResets?.takeIf {
        it > nowMillis && (subscriptionEnd == null || subscriptionEnd > it)
    }
    val offer = billing.topups
    // Пакет показываем только при доступности Available.
    val topup = if (offer == null || offer.availability == TopupAvailability.Available) offer?.pack else null
    return LimitActions(
        resetsAtMillis = resetsAt,
        pack = topup,
        topupBlock = when (offer?.availability) {
            TopupAvailability.LimitReached -> TopupBlock.LimitReached
            TopupAvailability.TooLate -> TopupBlock.TooLate
            else -> null
        },
        upgrade = upgradeOffer(billing.offers),
    )
}

/**
 * Следующий план по линейке. Null, если текущего плана нет, он уже без лимита
 * или подходящего более крупного плана не нашлось.
 */
fun upgradeOffer(offers: List<BillingOffer>): BillingOffer? {
    val current = offers.firstOrNull { it.isCurrent } ?: return null
    // Текущий план без лимита — апгрейдить некуда.
    if (current.uncapped) return null
    // Offers without tariffId and the current plan are never candidates.
    val candidates = offers.filter { it.tariffId != null && !it.isCurrent }
    // Безлимитный тариф среди остальных имеет приоритет.
    candidates.firstOrNull { it.uncapped }?.let { return it }
    // A capped current plan without monthlyHours has nothing to compare against.
    val currentHours = current.monthlyHours ?: return null
    // Иначе — тариф с наибольшим числом часов сверх текущего.
    return candidates
        .filter { (it.monthlyHours ?: 0) > currentHours }
        .maxByOrNull { it.monthlyHours ?: 0 }
}
