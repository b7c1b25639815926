package dev.telsalio.account

/** Creates a top-up order, as a card order when a card currency is given. */
internal class TopupOrderResult(
    private val currency: CardCurrency?,
    private val controller: DefaultBillingController,
    private val packId: Int,
) : suspend (String) -> ApiResult<OrderReply> {
    /**
     * The string is passed through unchanged; a null currency selects the non-card order.
     */
    override suspend fun invoke(it: String): ApiResult<OrderReply> =
        if (currency == null) controller.api.createTopupOrder(it, packId)
        else controller.api.createCardTopupOrder(it, packId, currency)
}
