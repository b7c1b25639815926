package dev.telsalio.account

import dev.telsalio.core.AccessTokenSource
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Default implementation of [BillingController].
 *
 * Every request runs on the account's access token. A request rejected with
 * a 401 is tried once more with a fresh token.
 *
 * Open orders are polled while the billing screen is shown. Results of
 * requests that were started before the last [reset] are dropped.
 */
class DefaultBillingController(
    private val tokens: AccessTokenSource,
    internal val api: BillingApi,
    private val account: AccountController,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pollIntervalMillis: Long = 3_000L,
    private val pollWindowMillis: Long = 120_000L,
    private val log: (String) -> Unit = {},
) : BillingController {

    private val mutableState = MutableStateFlow(EMPTY)
    override val state: StateFlow<BillingUiState> = mutableState

    // Bumped by reset(); every outcome that belongs to an earlier number is
    // dropped.
    internal val generation = AtomicInteger(0)

    // Guards the start/stop of polling, so two events arriving almost at the
    // same moment cannot each start their own loop.
    private val lock = Any()

    // Whether the billing screen is on screen. Only a shown screen is worth
    // polling for.
    @Volatile
    private var isShown = false
    private var pollJob: Job? = null
    private val resumeRefreshRunning = AtomicBoolean(false)

    // Follows the account: a signed-in account gets its plan loaded, a
    // signed-out one clears the billing state.
    init {
        scope.launch {
            // The kind is compared, not the state. Moving between Subscribed and NoSubscription
            // therefore does not reload the plan; only a change of kind does.
            account.state
                .map { kindOf(it) }
                .distinctUntilChanged()
                .collect { kind ->
                    when (kind) {
                        AccountKind.SignedIn -> refresh()
                        AccountKind.SignedOut -> reset()
                        AccountKind.Other -> Unit
                    }
                }
        }
    }

    override fun refresh() {
        val owner = generation.get()
        scope.launch { loadPlan(owner) }
    }

    override fun purchase(tariffId: Int?) {
        val current = mutableState.value
        if (current.isBusy) return
        // Reopening is not creating: a purchase of the same offer while its
        // order still stands asks the server for nothing.
        val existing = current.openOrder
        // A null tariffId matches only an order whose tariff is also null. An order whose expiry
        // equals the current time counts as expired.
        if (existing != null && existing.tariffId == tariffId && existing.expiresAtMillis > clock()) {
            mutableState.update {
                it.copy(problem = null, payUrlToOpen = existing.payUrl)
            }
            return
        }
        val owner = generation.get()
        mutableState.update {
            it.copy(isBusy = true, wasJustExtended = false, problem = null, wasJustToppedUp = false)
        }
        scope.launch { createOrder(owner, tariffId) }
    }

    override fun purchaseByCard(tariffId: Int, currency: CardCurrency) {
        val current = mutableState.value
        if (current.isBusy) return
        val card = current.card ?: return
        // A card offer with no tariff list accepts no tariff.
        if (card.tariffIds?.contains(tariffId) != true) return
        // Reopening is not creating: an unexpired card order for this tariff
        // is opened again.
        val existing = current.cardOrder
        if (existing != null && existing.tariffId == tariffId && existing.expiresAtMillis > clock()) {
            mutableState.update {
                it.copy(problem = null, payUrlToOpen = existing.payUrl)
            }
            return
        }
        val owner = generation.get()
        mutableState.update { it.copy(isBusy = true, wasJustExtended = false, problem = null) }
        scope.launch { createCardOrder(owner, tariffId, currency) }
    }

    override fun purchaseTopup() {
        val current = mutableState.value
        val topups = current.topups ?: return
        if (current.isBusy) return
        // Purchases are accepted only while top-ups are Available, even though the offer is also
        // kept in the limit-reached and too-late states.
        if (topups.availability != TopupAvailability.Available) return
        if (!topups.pack.isCryptoOn) return
        // A standing invoice is reopened instead of paying twice.
        if (reopenTopupOrder(current)) return
        val owner = generation.get()
        mutableState.update {
            it.copy(isBusy = true, wasJustExtended = false, problem = null, wasJustToppedUp = false)
        }
        scope.launch { createTopupOrder(owner, topups.pack.id, currency = null) }
    }

    override fun purchaseTopupByCard(currency: CardCurrency) {
        val current = mutableState.value
        val topups = current.topups ?: return
        if (current.isBusy) return
        if (topups.availability != TopupAvailability.Available) return
        if (!topups.pack.isCardOn) return
        if (reopenTopupOrder(current)) return
        val owner = generation.get()
        mutableState.update {
            it.copy(isBusy = true, wasJustExtended = false, problem = null, wasJustToppedUp = false)
        }
        scope.launch { createTopupOrder(owner, topups.pack.id, currency) }
    }

    /** Opens a standing top-up invoice instead of paying twice; true when there is one. */
    private fun reopenTopupOrder(current: BillingUiState): Boolean {
        val existing = current.topupOrder
        if (existing == null || existing.expiresAtMillis <= clock()) return false
        mutableState.update {
            it.copy(problem = null, payUrlToOpen = existing.payUrl)
        }
        return true
    }

    override fun cancelOrder() {
        val current = mutableState.value
        // When an invoice order and a card order are both open, the invoice order is the one
        // cancelled.
        cancel(current, current.openOrder ?: current.cardOrder)
    }

    override fun cancelTopupOrder() {
        val current = mutableState.value
        cancel(current, current.topupOrder)
    }

    // Shared by every rail: the order's reference is enough to cancel it.
    private fun cancel(current: BillingUiState, order: OpenOrder?) {
        if (current.isBusy || order == null) return
        val owner = generation.get()
        // Polling stops first, so no poll checks the order while it is being cancelled. runCancel
        // starts it again, either through loadPlan or directly when the cancel fails.
        stopPolling()
        mutableState.update {
            it.copy(isBusy = true, wasJustExtended = false, problem = null, wasJustToppedUp = false)
        }
        scope.launch { runCancel(owner, order.orderRef) }
    }

    override fun startTrial() {
        val current = mutableState.value
        if (current.isTrialStarting || current.isBusy) return
        val owner = generation.get()
        mutableState.update {
            it.copy(isTrialStarting = true, trialProblem = null)
        }
        scope.launch { requestTrial(owner) }
    }

    override fun checkNow() {
        val owner = generation.get()
        scope.launch {
            // The account is not asked from inside loadPlan here. It is asked once at the end when
            // no order turned out paid, and onPaid asks it when one did.
            loadPlan(owner, retryWhenOrderDisappears = false)
            // Each open order is checked in turn until one turns out paid.
            var paid = false
            // The orders are read after the reload, so an order the plan no longer lists is not
            // checked. Failed and closed checks move on to the next order.
            for (reference in openOrders(mutableState.value)) {
                if (checkOrder(owner, reference.orderRef, report = true) == OrderOutcome.Paid) {
                    paid = true
                    break
                }
            }
            // A paid order already confirms the account; otherwise ask it here.
            if (!paid) account.retry()
        }
    }

    override fun onScreenShown() {
        isShown = true
        startPollingIfNeeded()
        // Reloads the plan quietly on return, one reload at a time, and only
        // for a signed-in account.
        if (kindOf(account.state.value) == AccountKind.SignedIn && resumeRefreshRunning.compareAndSet(false, true)) {
            // The compareAndSet has already set the flag, so showing the screen again while a
            // reload runs starts nothing new.
            val owner = generation.get()
            scope.launch {
                try {
                    loadPlan(owner, report = false)
                } finally {
                    // The flag is cleared in finally, so a failed or cancelled reload does not
                    // block every later one.
                    resumeRefreshRunning.set(false)
                }
            }
        }
    }

    override fun onScreenHidden() {
        isShown = false
        stopPolling()
    }

    override fun onPayPageOpened() {
        mutableState.update {
            it.copy(payUrlToOpen = null)
        }
    }

    override fun dismissProblem() {
        mutableState.update { it.copy(problem = null) }
    }

    internal suspend fun loadPlan(owner: Int, report: Boolean = true, retryWhenOrderDisappears: Boolean = true) {
        // The orders on screen before the request; each one that is still
        // there afterwards is replaced by what the plan says about it.
        val before = mutableState.value
        // Only the references are kept. An order counts as changed when its reference differs, and
        // that includes an order that appeared or was removed while the plan request ran.
        val beforeInvoiceOpen = before.openOrder?.orderRef
        val beforeCardOpen = before.cardOrder?.orderRef
        val beforeTopupOpen = before.topupOrder?.orderRef
        val result = withToken { token -> api.plan(token) }
        when (result) {
            is ApiResult.Success -> {
                var vanishedOrder: String? = null
                // The update may run this block more than once when another writer gets in first,
                // so vanishedOrder ends up holding the value from the run that was applied. When
                // the owner is stale the block never runs, and vanishedOrder stays null.
                change(owner) { current ->
                    val currentInvoiceOpen = current.openOrder?.orderRef
                    val currentCardOpen = current.cardOrder?.orderRef
                    val currentTopupOpen = current.topupOrder?.orderRef
                    // An order that changed while the request was running is
                    // newer than the plan and is kept as it is.
                    val invoiceStillThere = currentInvoiceOpen == beforeInvoiceOpen
                    val cardStillThere = currentCardOpen == beforeCardOpen
                    val topupStillThere = currentTopupOpen == beforeTopupOpen
                    val fresh = withPlan(current, result.value)
                    val openOrder = when {
                        invoiceStillThere -> fresh.openOrder
                        else -> current.openOrder
                    }
                    val cardOrder = when {
                        cardStillThere -> fresh.cardOrder
                        else -> current.cardOrder
                    }
                    val topupOrder = when {
                        topupStillThere -> fresh.topupOrder
                        else -> current.topupOrder
                    }
                    // Payment waiting covers both the invoice and the card order, so the plan's
                    // value is taken only when neither of them changed in the meantime.
                    val merged = fresh.copy(
                        openOrder = openOrder,
                        isWaitingForPayment = if (invoiceStillThere && cardStillThere) {
                            fresh.isWaitingForPayment
                        } else {
                            current.isWaitingForPayment
                        },
                        cardOrder = cardOrder,
                        topupOrder = topupOrder,
                        isWaitingForTopup = if (topupStillThere) {
                            fresh.isWaitingForTopup
                        } else {
                            current.isWaitingForTopup
                        },
                    )
                    // An order that was on screen and is missing from the plan
                    // has vanished on the server.
                    vanishedOrder = when {
                        invoiceStillThere && currentInvoiceOpen != null &&
                            currentInvoiceOpen != merged.openOrder?.orderRef -> currentInvoiceOpen
                        cardStillThere && currentCardOpen != null &&
                            currentCardOpen != merged.cardOrder?.orderRef -> currentCardOpen
                        topupStillThere && currentTopupOpen != null &&
                            currentTopupOpen != merged.topupOrder?.orderRef -> currentTopupOpen
                        else -> null
                    }
                    merged
                }
                // Asked outside the update, and only while the request's owner
                // is still current.
                if (vanishedOrder != null && retryWhenOrderDisappears && owner == generation.get()) {
                    account.retry()
                }
                startPollingIfNeeded()
            }
            is ApiResult.Rejected, is ApiResult.Unreachable ->
                if (report) fail(owner, problemFor(result), result) else log("Billing plan refresh failed: ${describe(result)}")
        }
    }

    private suspend fun requestTrial(owner: Int) {
        val result = withToken { token -> api.startTrial(token) }
        when (result) {
            is ApiResult.Success -> {
                change(owner) {
                    it.copy(trial = result.value, isTrialStarting = false)
                }
                account.retry()
                // After a trial starts, the account is asked first and the plan is then reloaded
                // quietly.
                loadPlan(owner, report = false)
            }
            is ApiResult.Rejected, is ApiResult.Unreachable -> {
                log("Trial request failed: ${describe(result)}")
                val problem = trialProblemFor(result)
                change(owner) {
                    it.copy(isTrialStarting = false, trialProblem = problem)
                }
                // Only "already used" reloads the plan to show the current offer.
                if (problem == TrialProblem.AlreadyUsed) loadPlan(owner, report = false)
            }
        }
    }

    /** Which problem a failed trial request is shown as. */
    private fun trialProblemFor(result: ApiResult<*>): TrialProblem = when (result) {
        ApiResult.Unreachable -> TrialProblem.NoConnection
        is ApiResult.Rejected -> when (result.code) {
            CODE_TRIAL_OFF -> TrialProblem.Unavailable
            CODE_TRIAL_DAILY_BUDGET -> TrialProblem.UnavailableToday
            CODE_TRIAL_NOT_ELIGIBLE -> TrialProblem.AlreadyUsed
            CODE_TRIAL_USED -> TrialProblem.AlreadyUsed
            CODE_BUDGET_EXHAUSTED -> TrialProblem.UnavailableToday
            else -> TrialProblem.Failed
        }
        is ApiResult.Success -> TrialProblem.Failed
    }

    private suspend fun createOrder(owner: Int, tariffId: Int?) {
        val result = withToken { token -> api.createOrder(token, tariffId) }
        when (result) {
            is ApiResult.Success -> {
                // A reply that is not pending, or whose link or expiry cannot be used, is shown as
                // Unavailable.
                val order = when (result.value.status) {
                    STATUS_PENDING ->
                        toOpenOrder(result.value.orderRef, result.value.payUrl, result.value.expiresAt, result.value.tariffId)
                    else -> null
                }
                if (order == null) fail(owner, BillingProblem.Unavailable, result)
                else {
                    change(owner) {
                        it.copy(openOrder = order, isBusy = false, payUrlToOpen = order.payUrl)
                    }
                    startPollingIfNeeded()
                }
            }
            is ApiResult.Rejected -> {
                // A conflict saying the account is already unlimited is not shown as a problem; it
                // updates access instead.
                if (result.status == HTTP_CONFLICT && result.code == CODE_UNLIMITED) {
                    change(owner) { it.copy(access = PurchaseAccess.Unlimited, isBusy = false) }
                } else {
                    fail(owner, problemFor(result), result)
                }
            }
            is ApiResult.Unreachable -> fail(owner, BillingProblem.NoConnection, result)
        }
    }

    private suspend fun createCardOrder(owner: Int, tariffId: Int, currency: CardCurrency) {
        val result = withToken { token -> api.createCardOrder(token, tariffId, currency) }
        when (result) {
            is ApiResult.Success -> {
                val order = when (result.value.status) {
                    STATUS_PENDING ->
                        toOpenOrder(
                            result.value.orderRef,
                            result.value.payUrl,
                            result.value.expiresAt,
                            result.value.tariffId ?: tariffId,
                        )

                    else -> null
                }
                if (order == null) {
                    fail(owner, BillingProblem.Unavailable, result)
                } else {
                    change(owner) {
                        it.copy(isBusy = false, payUrlToOpen = order.payUrl, cardOrder = order)
                    }
                    startPollingIfNeeded()
                }
            }

            is ApiResult.Rejected -> failCardOrder(owner, result)

            is ApiResult.Unreachable -> fail(owner, BillingProblem.NoConnection, result)
        }
    }

    private suspend fun createTopupOrder(owner: Int, packId: Int, currency: CardCurrency?) {
        val result = withToken {
            token ->
            when (currency) {
                null -> api.createTopupOrder(token, packId)
                else -> api.createCardTopupOrder(token, packId, currency)
            }
        }
        when (result) {
            is ApiResult.Success -> {
                val order = when (result.value.status) {
                    STATUS_PENDING -> toOpenOrder(
                        result.value.orderRef,
                        result.value.payUrl,
                        result.value.expiresAt,
                        // A top-up has no tariff.
                        tariffId = null,
                    )

                    else -> null
                }
                if (order == null) {
                    fail(owner, BillingProblem.Unavailable, result)
                } else {
                    change(owner) {
                        it.copy(isBusy = false, payUrlToOpen = order.payUrl, topupOrder = order)
                    }
                    startPollingIfNeeded()
                }
            }

            is ApiResult.Rejected -> failTopupOrder(owner, result, isCard = currency != null)

            is ApiResult.Unreachable -> fail(owner, BillingProblem.NoConnection, result)
        }
    }

    /** The top-up refusal a conflict code stands for, or null for any other code. */
    private fun topupRefusalFor(code: String?): BillingProblem? = when (code) {
        CODE_TOPUP_LIMIT_REACHED -> BillingProblem.TopupLimitReached
        CODE_TOPUP_NO_SUBSCRIPTION -> BillingProblem.TopupNoSubscription
        CODE_TOPUP_TOO_LATE -> BillingProblem.TopupTooLate
        else -> null
    }

    private suspend fun failTopupOrder(owner: Int, result: ApiResult.Rejected, isCard: Boolean) {
        // Top-up refusal codes count only on a 409.
        val refusal = if (result.status == HTTP_CONFLICT) topupRefusalFor(result.code) else null
        // Branch order matters. The top-up refusal codes and the unlimited code are checked before
        // the generic conflict, and that conflict counts as CardBusy only on the card rail. A
        // crypto conflict or 404 falls through to problemFor.
        when {
            refusal != null -> {
                fail(owner, refusal, result)
                // The offer has changed on the server; reload it.
                loadPlan(owner, report = false)
            }
            result.status == HTTP_CONFLICT && result.code == CODE_UNLIMITED ->
                change(owner) { it.copy(access = PurchaseAccess.Unlimited, isBusy = false) }
            // Another card purchase is already under way.
            isCard && result.status == HTTP_CONFLICT ->
                fail(owner, BillingProblem.CardBusy, result)
            // The offer the user saw is stale; reload the plan.
            isCard && result.status == HTTP_NOT_FOUND -> {
                fail(owner, BillingProblem.Unavailable, result)
                loadPlan(owner, report = false)
            }
            else -> fail(owner, problemFor(result), result)
        }
    }

    private suspend fun failCardOrder(owner: Int, result: ApiResult.Rejected) {
        // Branch order matters: both specific conflict codes are checked before the catch-all
        // conflict.
        when {
            // A card subscription is already active.
            result.status == HTTP_CONFLICT && result.code == CODE_CARD_SUBSCRIPTION_ACTIVE -> {
                fail(owner, BillingProblem.CardSubscriptionActive, result)
                loadPlan(owner, report = false)
            }
            result.status == HTTP_CONFLICT && result.code == CODE_UNLIMITED ->
                change(owner) { it.copy(access = PurchaseAccess.Unlimited, isBusy = false) }
            // Any other conflict means another card purchase is under way.
            result.status == HTTP_CONFLICT -> fail(owner, BillingProblem.CardBusy, result)
            // The offer the user saw is stale; reload the plan.
            result.status == HTTP_NOT_FOUND -> {
                fail(owner, BillingProblem.Unavailable, result)
                loadPlan(owner, report = false)
            }
            else -> fail(owner, problemFor(result), result)
        }
    }

    // Cancels the order; an order that turns out to be paid already is
    // handled as a payment instead.
    private suspend fun runCancel(owner: Int, orderRef: String) {
        val result = withToken { token -> api.cancelOrder(token, orderRef) }
        val cancelled = result is ApiResult.Success
        val paidByBody = result is ApiResult.Success &&
            result.value.status == STATUS_PAID
        val paidByConflict = result is ApiResult.Rejected &&
            result.status == HTTP_CONFLICT && result.code == CODE_ORDER_PAID
        // Paid is checked before cancelled. A successful cancel reply can carry the paid status,
        // and in that case the payment wins.
        val paid = paidByBody || paidByConflict
        when {
            paid -> {
                // This is read before onPaid clears the orders, because afterwards the top-up
                // order on screen would no longer match. A paid-by-conflict reply has no body, so
                // only the order on screen can tell that a top-up was paid.
                val wasTopup = isTopupOrder(orderRef, if (result is ApiResult.Success) result.value else null)
                change(owner) { it.copy(isBusy = false) }
                onPaid(owner, wasTopup = wasTopup)
            }

            cancelled -> {
                dropOrder(owner, orderRef)
                loadPlan(owner, report = false)
            }

            // The server no longer knows the order.
            result is ApiResult.Rejected && result.status == HTTP_NOT_FOUND -> {
                dropOrder(owner, orderRef)
                loadPlan(owner, report = false)
            }

            // The order stays on screen and is watched again.
            else -> {
                fail(owner, problemFor(result), result)
                startPollingIfNeeded()
            }
        }
    }

    /** Removes the order with this reference from whichever rail holds it. */
    private fun dropOrder(owner: Int, orderRef: String) {
        // Both waiting flags are cleared whichever rail held the order.
        change(owner) { current ->
            current.copy(
                openOrder = if (current.openOrder?.orderRef == orderRef) null else current.openOrder,
                isBusy = false,
                isWaitingForPayment = false,
                cardOrder = if (current.cardOrder?.orderRef == orderRef) null else current.cardOrder,
                topupOrder = if (current.topupOrder?.orderRef == orderRef) null else current.topupOrder,
                isWaitingForTopup = false,
            )
        }
    }

    private suspend fun checkOrder(owner: Int, orderRef: String, report: Boolean): OrderOutcome {
        val result = withToken { token -> api.order(token, orderRef) }
        if (result !is ApiResult.Success) {
            // The server no longer has such an order.
            if (result is ApiResult.Rejected && result.status == HTTP_NOT_FOUND) {
                // An order unknown to the server is removed with no problem shown, unlike an
                // expired or failed one.
                forgetOrder(owner, orderRef, problem = null)
                return OrderOutcome.Closed
            }
            if (report) fail(owner, problemFor(result), result)
            return OrderOutcome.Failed
        }
        return when (result.value.status) {
            // A failed payment is shown the same way as an expired invoice.
            STATUS_EXPIRED,
            STATUS_FAILED,
            -> {
                forgetOrder(owner, orderRef, BillingProblem.InvoiceExpired)
                OrderOutcome.Closed
            }
            STATUS_PAID -> {
                onPaid(owner, wasTopup = isTopupOrder(orderRef, result.value))
                OrderOutcome.Paid
            }
            else -> OrderOutcome.Pending
        }
    }

    /**
     * Whether a paid order was a top-up, by the reply's kind or by the top-up
     * order on screen.
     */
    private fun isTopupOrder(orderRef: String, reply: OrderReply?): Boolean =
        reply?.kind == KIND_TOPUP || mutableState.value.topupOrder?.orderRef == orderRef

    /**
     * Clears the orders after a payment and marks what was paid: a
     * subscription payment is confirmed only for a subscribed account.
     */
    private suspend fun onPaid(owner: Int, wasTopup: Boolean) {
        // This is read before account.retry(), so it reflects the account as it was when the
        // payment was seen.
        val subscribed = account.state.value is AccountState.Subscribed
        change(owner) {
            it.copy(
                openOrder = null,
                isWaitingForPayment = false,
                wasJustExtended = subscribed && !wasTopup,
                problem = null,
                cardOrder = null,
                topupOrder = null,
                wasJustToppedUp = wasTopup,
                isWaitingForTopup = false,
            )
        }
        account.retry()
        // Unlike the quiet reloads elsewhere, this reload reports its failures.
        loadPlan(owner)
    }

    // Removes a closed order from its rail and shows the given problem.
    private fun forgetOrder(owner: Int, orderRef: String, problem: BillingProblem?) {
        change(owner) {
            // The rails are tried in the order invoice, card, top-up. An orderRef that matches no
            // rail leaves the state unchanged.
            when (orderRef) {
                it.openOrder?.orderRef ->
                    it.copy(openOrder = null, isWaitingForPayment = false, problem = problem)

                // The card order shares isWaitingForPayment with the invoice order, so closing it
                // clears that flag too.
                it.cardOrder?.orderRef ->
                    it.copy(isWaitingForPayment = false, problem = problem, cardOrder = null)

                it.topupOrder?.orderRef ->
                    it.copy(problem = problem, topupOrder = null, isWaitingForTopup = false)

                else -> it
            }
        }
    }

    /**
     * Checks the open orders every interval until the poll window runs out.
     * Returns true once one of them is paid.
     */
    private suspend fun poll(owner: Int): Boolean {
        // Time is counted in ticks, not on the clock. With the defaults that is 120 000 / 3 000 =
        // 40 checks, the first one 3 s after the start, and the time the requests take is not
        // counted.
        var elapsed = 0L
        while (elapsed < pollWindowMillis) {
            delay(pollIntervalMillis)
            elapsed += pollIntervalMillis
            // Read on every tick: an order can turn up while polling runs.
            val references = openOrders(mutableState.value)
            // The loop ends before the window runs out once every order is closed or dropped.
            if (references.isEmpty()) return false
            // The search stops at the first paid order. Orders after it are checked by the loop
            // started again after the payment.
            if (references.any {
                checkOrder(owner, it.orderRef, report = false) == OrderOutcome.Paid
            }
            ) {
                return true
            }
        }
        return false
    }

    private fun startPollingIfNeeded() {
        synchronized(lock) {
            // Polling starts only while the screen is shown and an order is open. A call made
            // while a loop is active leaves that loop running.
            if (!isShown || openOrders(mutableState.value).isEmpty()) return
            val running = pollJob
            if (running != null && running.isActive) return
            val owner = generation.get()
            mutableState.update {
                it.copy(isWaitingForPayment = it.openOrder != null || it.cardOrder != null, isWaitingForTopup = it.topupOrder != null)
            }

            // This runs under the lock, so pollJob is assigned before the job's own finishPolling
            // can take the lock and compare against it.
            pollJob = scope.launch {
                // A payment found by the loop goes through loadPlan, whose startPollingIfNeeded
                // returns early because this job is still active. The loop is therefore started
                // again here, after finishPolling has cleared pollJob, so any order still open
                // keeps being watched.
                val paid = try {
                    poll(owner)
                } finally {
                    finishPolling(coroutineContext[Job])
                }
                // Other orders may still be open after a payment.
                if (paid) startPollingIfNeeded()
            }
        }
    }

    private fun stopPolling() {
        synchronized(lock) {
            // The cancelled job's finally still calls finishPolling. Because pollJob is nulled
            // here, that call finds no match and does nothing.
            pollJob?.cancel()
            pollJob = null
            mutableState.update { it.copy(isWaitingForPayment = false, isWaitingForTopup = false) }
        }
    }

    /** Clears the finished loop and the waiting flags, unless a newer loop has taken its place. */
    private fun finishPolling(finished: Job?) {
        synchronized(lock) {
            // A loop that was stopped and replaced still runs this from its finally. The identity
            // check keeps it from clearing the newer loop or that loop's waiting flags.
            if (pollJob !== finished) return
            pollJob = null
            mutableState.update { it.copy(isWaitingForPayment = false, isWaitingForTopup = false) }
        }
    }

    /**
     * Drops every request in flight, stops polling and clears the billing
     * state.
     */
    internal fun reset() {
        // The generation is bumped first, so a request that finishes between these steps is
        // already dropped by change(). Only then are polling and the state cleared.
        generation.incrementAndGet()
        stopPolling()
        mutableState.value = EMPTY
    }

    /** Applies the change only while the request's owner is still current. */
    private fun change(owner: Int, transform: (BillingUiState) -> BillingUiState) {
        // Requests capture the generation when they start, not when they finish. A reset() in
        // between turns every later change from them into a no-op.
        if (owner == generation.get()) mutableState.update(transform)
    }

    private fun fail(owner: Int, problem: BillingProblem, result: ApiResult<*>) {
        log("Billing request failed: ${describe(result)}")
        change(owner) {
            it.copy(isBusy = false, problem = problem)
        }
    }

    /** Describes a result for the log, without the token and the link. */
    private fun describe(result: ApiResult<*>): String = when (result) {
        is ApiResult.Rejected -> "status ${result.status}, code ${result.code}"
        is ApiResult.Unreachable -> "no answer"
        is ApiResult.Success -> "unusable answer"
    }

    // A 429 is the only status shown as TooManyAttempts. Every other rejection, and a Success that
    // reaches here, is shown as Unavailable.
    private fun problemFor(result: ApiResult<*>): BillingProblem = when (result) {
        is ApiResult.Unreachable -> BillingProblem.NoConnection
        is ApiResult.Rejected ->
            if (result.status == HTTP_TOO_MANY_REQUESTS) BillingProblem.TooManyAttempts
            else BillingProblem.Unavailable

        is ApiResult.Success -> BillingProblem.Unavailable
    }

    /**
     * Runs the call; if the server says the access token has expired, asks the
     * token source for a fresh one and tries again once. Nothing else is
     * retried. The [request] may run twice, so it has to be safe to repeat.
     */
    private suspend fun <T> withToken(request: suspend (String) -> ApiResult<T>): ApiResult<T> {
        // With no token the call is not made at all. The failure is reported as a 401 rejection,
        // so callers handle it like any other refusal.
        val firstToken = tokens.accessToken(false)
            ?: return ApiResult.Rejected(status = HTTP_UNAUTHORIZED, code = null)
        val first = request(firstToken)
        // Any result other than a 401 rejection, including Unreachable, is returned without a
        // retry.
        if (first !is ApiResult.Rejected || first.status != HTTP_UNAUTHORIZED) return first
        // If no fresh token can be had, the first 401 is returned as it is. The second answer is
        // returned whatever it is, so a second 401 is not retried.
        val freshToken = tokens.accessToken(true) ?: return first
        return request(freshToken)
    }

    private fun withPlan(latest: BillingUiState, plan: PlanReply): BillingUiState {
        val openOrder = plan.openOrder?.let {
            toOpenOrder(it.orderRef, it.payUrl, it.expiresAt, it.tariffId)
        }
        val cardOrder = plan.card?.openOrder?.let {
            toOpenOrder(it.orderRef, it.payUrl, it.expiresAt, it.tariffId)
        }
        val topupOrder = plan.topups.openOrder?.let {
            // A top-up has no tariff.
            toOpenOrder(it.orderRef, it.payUrl, it.expiresAt, tariffId = null)
        }
        return latest.copy(
            access = when {
                // The checks run in order: a disabled plan wins over the unlimited reason, and the
                // unlimited reason wins over canPurchase.
                !plan.enabled -> PurchaseAccess.Disabled
                plan.reason == REASON_UNLIMITED -> PurchaseAccess.Unlimited
                plan.canPurchase -> PurchaseAccess.Available
                else -> PurchaseAccess.Disabled
            },
            offers = offersOf(plan),
            openOrder = openOrder,
            // Waiting goes on only while an order of that kind is still open.
            isWaitingForPayment = latest.isWaitingForPayment && (openOrder != null || cardOrder != null),
            // While a trial runs, no paid period is shown.
            activeUntilMillis = when {
                plan.trial.state == TrialState.Active -> null
                else -> parseInstantMillis(plan.subscription.activeUntil)
            },
            trial = plan.trial,
            card = plan.card?.let { CardOffer(it.tariffIds, it.currencies, it.subscription?.autoRenew == true) },
            cardOrder = cardOrder,
            topups = topupOffer(plan),
            topupOrder = topupOrder,
            isWaitingForTopup = latest.isWaitingForTopup && topupOrder != null,
        )
    }

    /**
     * The top-up offer, or null when it is hidden or no pack can be paid:
     * a pack needs the crypto rail, or the card rail together with a card plan.
     */
    private fun topupOffer(plan: PlanReply): TopupOffer? {
        val reply = plan.topups
        val availability = when (reply.state) {
            PlanTopupState.Available -> TopupAvailability.Available
            PlanTopupState.LimitReached -> TopupAvailability.LimitReached
            PlanTopupState.TooLate -> TopupAvailability.TooLate
            PlanTopupState.Hidden -> return null
        }
        // Only the first payable pack is offered. A limit-reached or too-late state still returns
        // the offer, but the purchase methods accept only Available.
        val pack = reply.packs.firstOrNull { it.crypto || (it.card && plan.card != null) }
            ?: return null
        return TopupOffer(
            availability,
            TopupPack(
                pack.id,
                pack.hours,
                pack.priceUsd,
                pack.crypto,
                // A card pack is offered only while the plan has a card rail.
                pack.card && plan.card != null,
            ),
            parseInstantMillis(reply.resetsAt),
        )
    }

    private fun offersOf(plan: PlanReply): List<BillingOffer> {
        if (!plan.enabled) return emptyList()
        if (plan.tariffs.isNotEmpty()) {
            return plan.tariffs.map {
                BillingOffer(
                    it.id,
                    it.name,
                    it.priceUsd,
                    it.periodDays,
                    it.monthlyHours,
                    it.isCurrent,
                    plan.assets,
                    it.uncapped,
                )
            }
        }
        // Without tariffs, a single offer is built from the plan's own price
        // and period.
        val price = plan.priceUsd ?: return emptyList()
        // The fallback offer needs both a price and a period; if either is missing there are no
        // offers. It has no tariff id, so buying it sends a null tariffId.
        val period = plan.periodDays ?: return emptyList()
        return listOf(
            BillingOffer(
                null,
                null,
                price,
                period,
                null,
                plan.subscription.active,
                plan.assets,
            ),
        )
    }

    /**
     * Takes an order only when it is well formed: an order without an https
     * link and a readable expiry cannot be paid or tracked.
     */
    private fun toOpenOrder(orderRef: String, payUrl: String?, expiresAt: String?, tariffId: Int?): OpenOrder? {
        // The prefix check is case-sensitive.
        if (payUrl == null || !payUrl.startsWith(HTTPS_PREFIX)) return null
        val expiresAtMillis = parseInstantMillis(expiresAt) ?: return null
        return OpenOrder(orderRef = orderRef, payUrl = payUrl, expiresAtMillis = expiresAtMillis, tariffId = tariffId)
    }

    /** How the account state matters to billing: signed in, signed out, or anything else. */
    internal fun kindOf(accountState: AccountState?): AccountKind = when (accountState) {
        is AccountState.Subscribed, is AccountState.NoSubscription -> AccountKind.SignedIn
        AccountState.SignedOut -> AccountKind.SignedOut
        else -> AccountKind.Other
    }

    enum class AccountKind { SignedIn, SignedOut, Other }

    private enum class OrderOutcome {
        // The server still waits for the payment.
        Pending,

        // No usable answer; the order is kept.
        Failed,

        Paid,

        // The order is gone, expired or failed.
        Closed,
    }

    private companion object {
        const val CODE_BUDGET_EXHAUSTED = "budget_exhausted"
        const val CODE_CARD_SUBSCRIPTION_ACTIVE = "lavatop_subscription_active"
        const val CODE_ORDER_PAID = "order_paid"
        const val CODE_TOPUP_LIMIT_REACHED = "topup_limit_reached"
        const val CODE_TOPUP_NO_SUBSCRIPTION = "topup_no_subscription"
        const val CODE_TOPUP_TOO_LATE = "topup_too_late"
        const val CODE_TRIAL_DAILY_BUDGET = "trial_daily_budget"
        const val CODE_TRIAL_NOT_ELIGIBLE = "trial_not_eligible"
        const val CODE_TRIAL_OFF = "trial_off"
        const val CODE_TRIAL_USED = "trial_used"
        const val CODE_UNLIMITED = "subscription_unlimited"

        /** Only pay pages served over https are opened. */
        const val HTTPS_PREFIX = "https://"

        const val HTTP_CONFLICT = 409
        const val HTTP_NOT_FOUND = 404
        const val HTTP_TOO_MANY_REQUESTS = 429
        const val HTTP_UNAUTHORIZED = 401

        const val KIND_TOPUP = "topup"
        const val REASON_UNLIMITED = "unlimited"

        const val STATUS_EXPIRED = "expired"
        const val STATUS_FAILED = "failed"
        const val STATUS_PAID = "paid"
        const val STATUS_PENDING = "pending"

        val EMPTY = BillingUiState(
            access = PurchaseAccess.Unknown,
            offers = emptyList(),
            openOrder = null,
            isBusy = false,
            isWaitingForPayment = false,
            activeUntilMillis = null,
            wasJustExtended = false,
            problem = null,
            payUrlToOpen = null,
        )
    }
}
