// Stand-in for the app's account server, for tests and the start command: accounts' paid periods,
// trial, monthly hours, and the orders (invoice, card and top-up) that only a test's call marks paid.
package dev.telsalio.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/** One account, keyed by the Google subject. Nothing here is paid until a test marks an order paid. */
internal class Account(val sub: String, var email: String, var name: String) {
    var paidUntil = 0L; var tariffId: Int? = null; var cardTariffId: Int? = null; var everPaid = false
    var trialStarted = false; var trialMinutes = 0; var trialEndsAt = 0L; var trialUsedSeconds = 0.0
    var month = ""; var monthUsedSeconds = 0.0; var monthTopupHours = 0; var monthTopups = 0
    var day = ""; var dayRequests = 0L; var dayCharacters = 0L
    var speaking = 0
}

internal class Order(
    val ref: String, val sub: String, val kind: String, val card: Boolean, val tariffId: Int?, val packId: Int?,
    val currency: String, val amount: String, val expiresAt: Long,
) {
    var status = STATUS_PENDING
}

internal const val STATUS_PENDING = "pending"
private const val KIND_SUBSCRIPTION = "subscription"
private const val KIND_TOPUP = "topup"
private const val DAY_MILLIS = 86_400_000L
private const val HOUR_MILLIS = 3_600_000L

internal class StandInBilling(private val data: JsonObject, private val pageBase: () -> String) {
    private val orders = LinkedHashMap<String, Order>()
    private val trialDevices = HashSet<String>()
    private val card = data.sub("card")
    private val topups = data.sub("topups")
    private val tariffs = data.objects("tariffs")

    /** Minutes and days of the trial a test offered; null while no trial is offered. */
    var trialOffer: Pair<Int, Int>? = null

    fun now() = System.currentTimeMillis()

    /** Starts a new month or day of counters when the calendar moved on. */
    fun roll(a: Account) {
        val month = YearMonth.now(ZoneOffset.UTC).toString()
        if (a.month != month) { a.month = month; a.monthUsedSeconds = 0.0; a.monthTopupHours = 0; a.monthTopups = 0 }
        val day = LocalDate.now(ZoneOffset.UTC).toString()
        if (a.day != day) { a.day = day; a.dayRequests = 0; a.dayCharacters = 0 }
    }

    fun monthResetsAt(): Long = YearMonth.now(ZoneOffset.UTC).plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    fun tariff(id: Int?): JsonObject? = tariffs.firstOrNull { it.int("id") == id }
    fun paid(a: Account) = a.paidUntil > now()
    fun unlimited(a: Account) = paid(a) && tariff(a.tariffId)?.flag("uncapped") == true
    fun trialSecondsLeft(a: Account) = (a.trialMinutes * 60 - a.trialUsedSeconds).coerceAtLeast(0.0)
    fun trialMinutesLeft(a: Account) = Math.ceil(trialSecondsLeft(a) / 60).toInt()
    fun trialRunning(a: Account) = a.trialStarted && now() < a.trialEndsAt && trialSecondsLeft(a) > 0
    fun active(a: Account) = paid(a) || trialRunning(a)

    /** The end of the running paid period, else of the running trial, else of the last paid one. */
    fun activeUntil(a: Account): String? = when {
        paid(a) -> iso(a.paidUntil)
        trialRunning(a) -> iso(a.trialEndsAt)
        a.paidUntil > 0 -> iso(a.paidUntil)
        else -> null
    }

    /** Hours the month allows on a capped tariff: the tariff's hours plus paid top-ups. */
    fun monthLimitSeconds(a: Account): Double? {
        val t = tariff(a.tariffId)?.takeIf { paid(a) && !it.flag("uncapped") } ?: return null
        return (t.int("monthlyHours")!! + a.monthTopupHours) * 3600.0
    }

    fun subscription(a: Account) = obj("active" to active(a), "activeUntil" to activeUntil(a))

    fun billingSubscription(a: Account) = obj(
        "active" to active(a), "activeUntil" to activeUntil(a), "unlimited" to unlimited(a),
        "tariff" to tariff(a.tariffId)?.takeIf { paid(a) }?.let { obj("id" to it.int("id"), "name" to it.str("name")) },
    )

    fun trial(a: Account, device: String?): JsonObject {
        val offer = trialOffer
        return when {
            trialRunning(a) -> obj(
                "state" to "active", "offerMinutes" to a.trialMinutes, "expiresAt" to iso(a.trialEndsAt),
                "remainingMinutes" to trialMinutesLeft(a),
            )
            a.trialStarted -> obj("state" to "used")
            a.everPaid -> obj("state" to "hidden")
            device != null && device in trialDevices -> obj("state" to "used")
            offer == null -> obj("state" to "unavailable", "unavailableReason" to "off")
            else -> obj("state" to "offer", "offerMinutes" to offer.first)
        }
    }

    fun startTrial(a: Account, device: String?): JsonObject {
        val offer = trialOffer
        when {
            a.trialStarted -> refuse(409, "trial_used")
            a.everPaid || (device != null && device in trialDevices) -> refuse(409, "trial_not_eligible")
            offer == null -> refuse(403, "trial_off")
        }
        a.trialStarted = true
        a.trialMinutes = offer!!.first
        a.trialEndsAt = now() + offer.second * DAY_MILLIS
        if (device != null) trialDevices += device
        return trial(a, device)
    }

    fun plan(a: Account, device: String?): JsonObject {
        roll(a)
        val first = tariffs.first()
        val cardSubscription = a.cardTariffId?.takeIf { paid(a) }
        return obj(
            "enabled" to true,
            "canPurchase" to !unlimited(a),
            "reason" to (if (unlimited(a)) "unlimited" else null),
            "priceUsd" to first.str("priceUsd"),
            "periodDays" to first.int("periodDays"),
            "assets" to data["assets"],
            "subscription" to billingSubscription(a),
            "openOrder" to openOrder(a, KIND_SUBSCRIPTION, card = false),
            "tariffs" to tariffs.map {
                obj(
                    "id" to it.int("id"), "name" to it.str("name"), "priceUsd" to it.str("priceUsd"),
                    "periodDays" to it.int("periodDays"), "monthlyHours" to it.int("monthlyHours"),
                    "isCurrent" to (paid(a) && a.tariffId == it.int("id")), "uncapped" to it.flag("uncapped"),
                )
            },
            "trial" to trial(a, device),
            "lavatop" to obj(
                "enabled" to true,
                "currencies" to card.sub("currencies").keys.toList(),
                "tariffIds" to card["tariffIds"],
                "openOrder" to openOrder(a, KIND_SUBSCRIPTION, card = true),
                "subscription" to cardSubscription?.let { obj("tariffId" to it, "autoRenew" to true) },
            ),
            "topups" to topupsBlock(a),
        )
    }

    private fun topupState(a: Account): String = when {
        !paid(a) || unlimited(a) -> "hidden"
        a.monthTopups >= topups.int("maxPerMonth")!! -> "limit_reached"
        a.paidUntil - now() < topups.int("tooLateHours")!! * HOUR_MILLIS -> "too_late"
        else -> "available"
    }

    private fun topupsBlock(a: Account): JsonObject = obj(
        "state" to topupState(a),
        "packs" to topups["packs"],
        "boughtInWindow" to a.monthTopups,
        "maxPerWindow" to topups.int("maxPerMonth"),
        "resetsAt" to iso(monthResetsAt()),
        "openOrder" to (openOrder(a, KIND_TOPUP, card = false) ?: openOrder(a, KIND_TOPUP, card = true)),
    )

    private fun openOrder(a: Account, kind: String, card: Boolean): JsonObject? =
        orders.values.lastOrNull { it.sub == a.sub && it.kind == kind && it.card == card && status(it) == STATUS_PENDING }?.let {
            obj("orderRef" to it.ref, "payUrl" to payUrl(it), "expiresAt" to iso(it.expiresAt), "status" to it.status, "tariffId" to it.tariffId)
        }

    /** The order's status now: a pending order past its expiry has expired. */
    fun status(o: Order): String {
        if (o.status == STATUS_PENDING && now() >= o.expiresAt) o.status = "expired"
        return o.status
    }

    fun payUrl(o: Order) = "${pageBase()}/pay/${o.ref}"

    fun orderReply(a: Account, o: Order) = obj(
        "orderRef" to o.ref, "status" to status(o), "payUrl" to payUrl(o), "expiresAt" to iso(o.expiresAt),
        "subscription" to billingSubscription(a), "kind" to o.kind, "packId" to o.packId, "tariffId" to o.tariffId,
    )

    fun order(a: Account, ref: String): Order = orders[ref]?.takeIf { it.sub == a.sub } ?: refuse(404, "order_not_found")

    fun cancel(a: Account, ref: String): JsonObject {
        val o = order(a, ref)
        when (status(o)) {
            "paid" -> refuse(409, "order_paid")
            STATUS_PENDING -> o.status = "cancelled"
        }
        return orderReply(a, o)
    }

    /** An invoice order for a tariff; it replaces the account's earlier open invoice order. */
    fun createOrder(a: Account, tariffId: Int?): JsonObject {
        val t = (if (tariffId == null) tariffs.first() else tariff(tariffId)) ?: refuse(404, "unknown_tariff")
        if (unlimited(a)) refuse(409, "subscription_unlimited")
        orders.values.filter { it.sub == a.sub && it.kind == KIND_SUBSCRIPTION && !it.card && status(it) == STATUS_PENDING }
            .forEach { it.status = "cancelled" }
        return orderReply(a, newOrder(a, KIND_SUBSCRIPTION, false, t.int("id"), null, "USD", t.str("priceUsd")!!))
    }

    /** A card order for a tariff or, with a packId, for a top-up pack, charged in the chosen currency. */
    fun createCardOrder(a: Account, body: JsonObject): JsonObject {
        val currency = body.str("currency") ?: refuse(400, "bad_request")
        val rate = card.sub("currencies").str(currency)?.let(::BigDecimal) ?: refuse(400, "unsupported_currency")
        val packId = body.int("packId")
        if (openCard(a, if (packId == null) KIND_SUBSCRIPTION else KIND_TOPUP)) refuse(409, "card_order_open")
        if (packId != null) {
            topupRefusal(a)
            val pack = pack(packId)?.takeIf { it.flag("card") } ?: refuse(404, "unknown_pack")
            return orderReply(a, newOrder(a, KIND_TOPUP, true, null, packId, currency, price(pack, rate, currency)))
        }
        val tariffId = body.int("tariffId") ?: refuse(400, "bad_request")
        val t = tariff(tariffId)?.takeIf { tariffId in card.ints("tariffIds") } ?: refuse(404, "unknown_tariff")
        if (unlimited(a)) refuse(409, "subscription_unlimited")
        if (paid(a) && a.cardTariffId != null) refuse(409, "lavatop_subscription_active")
        return orderReply(a, newOrder(a, KIND_SUBSCRIPTION, true, tariffId, null, currency, price(t, rate, currency)))
    }

    fun createTopupOrder(a: Account, packId: Int): JsonObject {
        topupRefusal(a)
        val pack = pack(packId)?.takeIf { it.flag("crypto") } ?: refuse(404, "unknown_pack")
        if (orders.values.any { it.sub == a.sub && it.kind == KIND_TOPUP && !it.card && status(it) == STATUS_PENDING }) {
            refuse(409, "topup_order_open")
        }
        return orderReply(a, newOrder(a, KIND_TOPUP, false, null, packId, "USD", pack.str("priceUsd")!!))
    }

    private fun openCard(a: Account, kind: String) =
        orders.values.any { it.sub == a.sub && it.kind == kind && it.card && status(it) == STATUS_PENDING }

    private fun topupRefusal(a: Account) {
        roll(a)
        when (topupState(a)) {
            "available" -> Unit
            "limit_reached" -> refuse(409, "topup_limit_reached")
            "too_late" -> refuse(409, "topup_too_late")
            else -> if (unlimited(a)) refuse(409, "subscription_unlimited") else refuse(409, "topup_no_subscription")
        }
    }

    private fun pack(id: Int) = topups.objects("packs").firstOrNull { it.int("id") == id }

    private fun price(item: JsonObject, rate: BigDecimal, currency: String): String =
        BigDecimal(item.str("priceUsd")).multiply(rate).setScale(if (currency == "RUB") 0 else 2, RoundingMode.HALF_UP).toPlainString()

    private fun newOrder(a: Account, kind: String, card: Boolean, tariffId: Int?, packId: Int?, currency: String, amount: String): Order {
        val ref = "ord-" + UUID.randomUUID().toString().take(13)
        val order = Order(ref, a.sub, kind, card, tariffId, packId, currency, amount, now() + data.int("orderMinutes")!! * 60_000L)
        orders[ref] = order
        return order
    }

    /** Marks a pending order paid and gives the account what it paid for. */
    fun markPaid(ref: String, account: (String) -> Account) {
        val o = orders[ref] ?: error("No order $ref")
        check(status(o) == STATUS_PENDING) { "Order $ref is ${o.status}" }
        o.status = "paid"
        val a = account(o.sub)
        roll(a)
        if (o.kind == KIND_TOPUP) {
            a.monthTopupHours += pack(o.packId!!)!!.int("hours")!!
            a.monthTopups++
            return
        }
        val t = tariff(o.tariffId)!!
        a.paidUntil = maxOf(now(), a.paidUntil) + t.int("periodDays")!! * DAY_MILLIS
        a.tariffId = o.tariffId
        a.cardTariffId = if (o.card) o.tariffId else null
        a.everPaid = true
        // A paid period ends a running trial.
        if (trialRunning(a)) a.trialEndsAt = now()
    }

    /** The pay page: what the order is for and what it costs; paying happens only through a test's call. */
    fun payPage(ref: String): String? {
        val o = orders[ref] ?: return null
        val what = if (o.kind == KIND_TOPUP) "top-up pack ${o.packId}" else "tariff ${tariff(o.tariffId)?.str("name")}"
        val rail = if (o.card) "card" else data.strings("assets").joinToString()
        return "<html><body><h1>Order ${o.ref}</h1><p>$what: ${o.amount} ${o.currency} ($rail)</p>" +
            "<p>Status: ${status(o)} until ${iso(o.expiresAt)}. This stand-in takes no payment.</p></body></html>"
    }
}
