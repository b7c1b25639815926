/*
 * Drives the real account, billing and update controllers against StandInServer over HTTP, with
 * the session vault held in memory. Each instance starts its own server and coroutine scope, and
 * tearDown cancels the scope and stops the server. The checks wait on StateFlow values or on the
 * server's call counts instead of sleeping. The steps also use the server's controls, such as
 * markPaid, offerTrial and publishRelease, to change what the controllers see in the middle of a
 * flow.
 */
package dev.telsalio.account

import dev.telsalio.stubs.StandInServer
import dev.telsalio.stubs.makeIdToken
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The account, billing and update controllers against the stand-in account server over HTTP, in
 * the Robolectric host the app runs in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountServerTest {
    /**
     * Started when the instance is built, so baseUrl is ready before api is created on the next
     * lines.
     */
    private val server = StandInServer().also { it.start() }
    /**
     * SupervisorJob keeps one failing controller coroutine from cancelling the others in the
     * shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = OkHttpServerApi(server.baseUrl)

    /** Holds the session in memory: the keystore-backed vault needs Android. */
    private class MemoryVault : SecretVault {
        var value: String? = null
        override fun read() = value
        // Stores the value and reports success, as a vault that always writes.
        override fun write(value: String) = true.also { this.value = value }
        override fun delete() = true.also { value = null }
    }

    private class App(val sessions: SessionManager, val account: DefaultAccountController)

    /**
     * The session manager and the account controller share one api and one scope, so tearDown's
     * cancel stops both.
     */
    private fun start(vault: SecretVault): App {
        val sessions = SessionManager(api, vault, scope)
        return App(sessions, DefaultAccountController(sessions, api, scope))
    }

    /**
     * StateFlow hands its current value to first at once, so a state that already matches returns
     * immediately; otherwise the wait fails after 30 seconds.
     */
    private fun <T> StateFlow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(30_000) { first(test) } }

    /**
     * Polls every 20 ms for conditions that no StateFlow exposes, such as server call counts or
     * files.
     */
    private fun until(test: () -> Boolean) = runBlocking { withTimeout(30_000) { while (!test()) delay(20) } }

    /**
     * Waits for SignedOut before handing in the token, then passes the same nonce both inside the
     * ID token and as the argument.
     */
    private fun signedIn(sub: String): App = start(MemoryVault()).also { app ->
        app.account.state.await { it == AccountState.SignedOut }
        runBlocking { app.account.onGoogleToken(makeIdToken(sub, "$sub@example.com", sub, "n-$sub"), "n-$sub") }
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    @Test
    fun plansOrderPolledUntilPaidThenCardOrderCancelledAndTopupBought() {
        val app = signedIn("u2")
        // With a 100 ms poll interval, the three order polls awaited below arrive within a
        // fraction of a second.
        val billing = DefaultBillingController(app.sessions, api, app.account, scope, pollIntervalMillis = 100)
        val plan = billing.state.await { it.offers.isNotEmpty() }
        assertEquals(listOf("Basic", "Plus", "Unlimited"), plan.offers.map { it.name })
        assertEquals(PurchaseAccess.Available, plan.access)
        assertEquals(listOf(1, 2), plan.card!!.tariffIds)
        assertNull(plan.topups)

        billing.onScreenShown()
        billing.purchase(2)
        // A plan reload that onScreenShown started can show the order before the purchase hands out its link.
        val ordered = billing.state.await { it.openOrder != null && it.payUrlToOpen != null }
        val order = ordered.openOrder!!
        assertEquals(order.payUrl, ordered.payUrlToOpen)
        billing.onPayPageOpened()
        // Polled and still unpaid until the test pays it.
        val path = "/billing/orders/${order.orderRef}"
        // Three polls of the unpaid order must leave it open and the account still without a
        // subscription.
        until { server.calls(path) >= 3 }
        assertEquals(order, billing.state.value.openOrder)
        assertTrue(app.account.state.value is AccountState.NoSubscription)

        // Once paid, the next poll moves the account to Subscribed with Plus and its 60 hours.
        server.markPaid(order.orderRef)
        val subscribed = app.account.state.await { it is AccountState.Subscribed } as AccountState.Subscribed
        assertEquals("Plus", subscribed.tariff!!.name)
        assertEquals(60, subscribed.tariff!!.hoursLeft)
        // Payment clears openOrder, and the top-up offer then appears.
        val paid = billing.state.await { it.openOrder == null && it.topups != null }
        assertTrue(paid.offers.single { it.tariffId == 2 }.isCurrent)

        billing.purchaseByCard(1, CardCurrency.Eur)
        val card = billing.state.await { it.cardOrder != null }.cardOrder!!
        assertEquals(1, card.tariffId)
        billing.cancelOrder()
        // Waiting for isBusy to clear makes sure the cancel request has finished before its calls
        // are counted.
        billing.state.await { it.cardOrder == null && !it.isBusy }
        assertEquals(1, server.calls("/billing/orders/${card.orderRef}/cancel"))

        val pack = billing.state.value.topups!!.pack
        assertEquals(10, pack.hours)
        billing.purchaseTopup()
        val topup = billing.state.await { it.topupOrder != null }.topupOrder!!
        server.markPaid(topup.orderRef)
        // The top-up flow ends with wasJustToppedUp set and no problem recorded.
        assertNull(billing.state.await { it.wasJustToppedUp && it.topupOrder == null }.problem)
    }

    @Test
    fun trialIsRefusedUntilTheServerOffersIt() {
        val app = signedIn("u3")
        val billing = DefaultBillingController(app.sessions, api, app.account, scope)
        assertEquals(TrialState.Unavailable, billing.state.await { it.offers.isNotEmpty() }.trial.state)
        // The first startTrial runs while the server offers none and must end in
        // TrialProblem.Unavailable.
        billing.startTrial()
        assertEquals(TrialProblem.Unavailable, billing.state.await { it.trialProblem != null }.trialProblem)

        server.offerTrial(minutes = 30)
        // refresh reloads the offers, so the new 30-minute trial becomes an Offer.
        billing.refresh()
        assertEquals(30, billing.state.await { it.trial.state == TrialState.Offer }.trial.offerMinutes)
        billing.startTrial()
        billing.state.await { it.trial.state == TrialState.Active }
        val subscribed = app.account.state.await { it is AccountState.Subscribed } as AccountState.Subscribed
        // The subscription reports the full 30 minutes right after the trial starts.
        assertEquals(30, subscribed.trial!!.remainingMinutes)
    }

    @Test
    fun updateFoundDismissedAndDetailsOpened() {
        val file = File(Files.createTempDirectory("update").toFile(), "update.json")
        // Each call builds a fresh controller on the same file, which stands for a new app start
        // that reads what the earlier one saved.
        fun controller() = DefaultUpdateController(api, JsonUpdateStore(file), 12, scope, Dispatchers.IO, { System.currentTimeMillis() })
        val updates = controller()
        updates.checkIfDue()
        val found = updates.state.await { it.status is UpdateStatus.Available }
        assertEquals("1.3.0", (found.status as UpdateStatus.Available).info.versionName)
        assertTrue(found.isBannerVisible)
        assertEquals(13, found.notificationVersionCode)

        updates.dismissBanner()
        updates.state.await { !it.isBannerVisible }
        updates.requestDetails()
        updates.state.await { it.isDetailsRequested }
        updates.onDetailsOpened()
        assertTrue(!updates.state.value.isDetailsRequested)

        // The dismissal is kept on disk: the next start shows no banner for 13, but does for 14.
        until { file.exists() }
        val next = controller().also { it.checkNow() }
        // Release 13 is still available but was dismissed, so its banner stays hidden.
        assertTrue(!next.state.await { it.status is UpdateStatus.Available }.isBannerVisible)
        server.publishRelease(14, "1.4.0")
        val newer = controller().also { it.checkNow() }
        // A newer release is not covered by the old dismissal, so its banner shows again.
        assertEquals(14, newer.state.await { it.isBannerVisible }.notificationVersionCode)
    }
}
