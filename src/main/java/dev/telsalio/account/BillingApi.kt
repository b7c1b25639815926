package dev.telsalio.account

/**
 * The subscription API as the billing screen sees it. Reuses [ApiResult] from the
 * account client — one vocabulary for all calls to the service.
 */
interface BillingApi {
    /** Reads the plan. */
    suspend fun plan(accessToken: String): ApiResult<PlanReply>

    /** Opens an order and returns the payment form for it. */
    suspend fun createOrder(
        accessToken: String,
        tariffId: Int?,
    ): ApiResult<OrderReply>

    /** Refreshes the status of an open order by its id. */
    suspend fun order(
        accessToken: String,
        orderRef: String,
    ): ApiResult<OrderReply>

    /** Cancels an open order. */
    suspend fun cancelOrder(
        accessToken: String,
        orderRef: String,
    ): ApiResult<OrderReply> = ApiResult.Unreachable

    /** Opens an order for a one-time top-up pack and returns the payment form for it. */
    suspend fun createTopupOrder(
        accessToken: String,
        packId: Int,
    ): ApiResult<OrderReply> = ApiResult.Unreachable

    /** Opens a card subscription order and returns the provider form for it. */
    suspend fun createCardOrder(
        accessToken: String,
        tariffId: Int,
        currency: CardCurrency,
    ): ApiResult<OrderReply> = ApiResult.Unreachable

    /** Opens a one-time card payment for top-up hours and returns the provider form for it. */
    suspend fun createCardTopupOrder(
        accessToken: String,
        packId: Int,
        currency: CardCurrency,
    ): ApiResult<OrderReply> = ApiResult.Unreachable

    /** Starts the trial for the current account. */
    suspend fun startTrial(accessToken: String): ApiResult<PlanTrial> = ApiResult.Unreachable
}
