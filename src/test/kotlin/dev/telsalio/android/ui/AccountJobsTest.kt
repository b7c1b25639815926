/*
 * Runs each account, billing and update job through MainActivity under Robolectric, in a landscape
 * window of 1000 by 600 dp. The inherited helpers launch the app, tap texts, wait for texts and
 * read the pages it opens. StandInServer's call counts and its controls, such as markPaid,
 * offerTrial, expireAccessTokens and publishRelease, check and steer what the app does over HTTP.
 */
package dev.telsalio.android.ui

import android.Manifest
import android.app.NotificationManager
import androidx.camera.lifecycle.ProcessCameraProvider
import dev.telsalio.stubs.StandInCamera
import dev.telsalio.stubs.StandInGoogleSignIn
import dev.telsalio.stubs.StandInGoogleSignIn.Answer
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account, billing and update jobs, each run from MainActivity the way a user runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h600dp-land")
class AccountJobsTest : AppTestBase() {

    /** The user allowed the camera earlier; the stand-in is the phone's camera. */
    private fun allowCamera() {
        // The permission and the camera are in place before sign-in, so the screens after
        // subscribing can use the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.install(app)
        val provider = ProcessCameraProvider.getInstance(app)
        // Idles until the provider future completes, so the app never waits on it.
        while (!provider.isDone) screen.idle(100)
    }

    /**
     * Idles first, so a change still queued has reached the screen before the texts are checked.
     */
    private fun gone(text: String) = screen.idle().also { assertFalse("'$text' in ${screen.texts()}", screen.texts().any { text in it }) }

    @Test
    fun signInWithGoogleAfterACancelAndNoAccount() {
        StandInGoogleSignIn.answer = Answer.Cancel
        launch()
        tap("Sign in with Google")
        sees("Welcome", "Sign in with Google")
        StandInGoogleSignIn.answer = Answer.NoAccount
        tap("Sign in with Google")
        sees("No Google account on this phone", "Welcome")
        // Neither a cancelled sheet nor a missing account sends anything to the server.
        assertEquals(0, server.calls("/auth/google"))
        StandInGoogleSignIn.answer = Answer.Account
        tap("Sign in with Google")
        sees("Choose a plan", "player@example.com")
        // A successful sign-in writes the session file.
        assertTrue(File(app.filesDir, "session.json").exists())
    }

    @Test
    fun staysSignedInAcrossARestartAndRefreshesTheExpiredToken() {
        val first = signIn()
        sees("Choose a plan")
        // The stored access token now expires, so the restarted app must refresh it.
        server.expireAccessTokens()
        restart(first)
        sees("Choose a plan")
        // One Google sign-in and one refresh show that the restart reused the stored session.
        assertEquals(1, server.calls("/auth/google"))
        assertEquals(1, server.calls("/auth/refresh"))
    }

    @Test
    fun offlineThenRetry() {
        val first = signIn()
        sees("Choose a plan")
        // With the server stopped, the restart cannot reach it and shows the offline screen.
        server.stop()
        restart(first)
        sees("You are offline")
        server.start()
        tap("Retry")
        sees("Choose a plan")
    }

    @Test
    fun signOut() {
        signIn()
        tap("Sign out")
        sees("Welcome")
        // Signing out deletes the session file right away.
        assertFalse(File(app.filesDir, "session.json").exists())
        // The logout request may reach the server after the screen changes, so it is polled for.
        until { server.calls("/auth/logout") == 1 }
    }

    @Test
    fun plansWithTheirPrices() {
        signIn()
        sees("PLAN BASIC", "$5", "20 hours a month", "PLAN PLUS", "$9", "60 hours a month")
        sees("PLAN UNLIMITED", "$19", "Uncapped hours", "/ 30 days", "Trial unavailable", "PAY BY CARD OR CRYPTO")
    }

    @Test
    fun buyAPlanThatStaysUnpaidUntilPaid() {
        signIn()
        tap("With crypto", near = "PLAN PLUS")
        val page = openedPage()
        assertTrue(page, page.startsWith(server.pageBaseUrl + "/pay/"))
        // The order reference is the last path segment of the payment page.
        val ref = page.substringAfterLast('/')
        tap("Check again")
        sees("Choose a plan", "Continue payment")
        // Waits for at least one poll of the order before it is marked paid.
        until { server.calls("/billing/orders/$ref") >= 1 }
        server.markPaid(ref)
        checkAgainUntilSubscribed()
        // This test never grants the camera, and the screen after subscribing asks for it.
        sees("Camera needed")
    }

    @Test
    fun payByCardInEurosThenCancel() {
        signIn()
        tap("By card", near = "PLAN BASIC")
        sees("Pay by card")
        screen.idle(1000)
        // Taps the USD currency, then chooses EUR.
        tap("USD")
        tap("EUR")
        tap("Pay")
        val ref = openedPage().substringAfterLast('/')
        // The payment page must show the chosen currency.
        assertTrue(URL("${server.baseUrl}/pay/$ref").readText().contains("EUR"))
        tap("Cancel order")
        sees("Buy Basic")
        // Cancel sends exactly one request to the server.
        assertEquals(1, server.calls("/billing/orders/$ref/cancel"))
    }

    @Test
    fun trialOnlyWhenOffered() {
        allowCamera()
        signIn()
        sees("Trial unavailable")
        server.offerTrial(30)
        tap("Check again")
        // Check again ends with an account check; one asked while it runs is dropped.
        until { server.calls("/me") >= 1 }
        tap("Try 30 minutes free")
        // The account check the trial asks for is dropped while another check runs (as
        // DefaultAccountController says); then the user checks again.
        checkAgainUntilSubscribed()
        sees("TRIAL: 30 MIN")
    }

    @Test
    fun topupPackBoughtByCard() {
        allowCamera()
        subscribe()
        tap("Settings")
        sees("TOP UP HOURS", "HOURS PACK", "$3", "/ one time", "10 hours")
        // The pack's buttons come last, below its note.
        tap("Pack hours last until the period ends")
        tap("By card", near = "Pack hours last until the period ends")
        sees("Pay by card")
        tap("Pay")
        server.markPaid(openedPage().substringAfterLast('/'))
        // Waits up to 60 seconds for confirmation of the paid pack.
        assertTrue(screen.texts().toString(), screen.waitFor("Hours added: 10", 60_000))
    }

    @Test
    fun updateBannerDismissedAndDetailsFromTheNotification() {
        allowCamera()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The release is published before subscribe, so the first update check finds it.
        server.publishRelease(14, "1.4.0", mapOf("en" to listOf("Faster reading")))
        val first = subscribe()
        sees("Version 1.4.0 is available")
        tap("Dismiss")
        // Dismiss hides the banner.
        gone("Version 1.4.0 is available")
        // Exactly one notification must have been posted for the release.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // MainActivity is single-top: the notification's intent comes to the running activity.
        first.newIntent(shadowOf(posted.contentIntent).savedIntent)
        // The notification opens the release details with its notes and a download button.
        sees("Version 1.4.0 available", "Faster reading", "Download")
    }
}
