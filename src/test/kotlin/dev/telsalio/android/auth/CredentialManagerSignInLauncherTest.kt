/*
 * Runs CredentialManagerSignInLauncher against StandInGoogleSignIn, once for each possible sheet
 * answer, and records which AccountSignIn callbacks fire and in what order. The main looper is
 * idled before the record is read, so the launch's main-thread work has finished by then.
 */
package dev.telsalio.android.auth

import android.app.Activity
import dev.telsalio.account.AccountProblem
import dev.telsalio.account.AccountSignIn
import dev.telsalio.stubs.StandInGoogleSignIn
import dev.telsalio.stubs.StandInGoogleSignIn.Answer
import dev.telsalio.stubs.readIdToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CredentialManagerSignInLauncherTest {
    /**
     * An ordered record, so a test sees both which callbacks ran and their sequence.
     */
    private val calls = mutableListOf<String>()
    private val signIn = object : AccountSignIn {
        override fun onSignInStarted() { calls += "started" }
        override fun onSignInCancelled() { calls += "cancelled" }
        override fun onSignInProblem(problem: AccountProblem) { calls += "problem $problem" }
        override suspend fun onGoogleToken(idToken: String, nonce: String) {
            // Records true only when the nonce inside the ID token equals the nonce passed in and
            // is 43 characters long.
            calls += "token ${readIdToken(idToken)?.nonce == nonce && nonce.length == 43}"
        }
    }

    private fun signInWith(answer: Answer): List<String> {
        // The answer is set on the shared StandInGoogleSignIn before the launcher is built.
        StandInGoogleSignIn.answer = answer
        // Cleared for each run, so the returned list holds only that run's calls.
        calls.clear()
        // Main.immediate starts the launcher's coroutine at once on the main thread.
        val launcher = CredentialManagerSignInLauncher(signIn, "client-id", CoroutineScope(Dispatchers.Main.immediate))
        launcher.launch(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Runs the queued main-thread work, so the sheet's answer has reached the callbacks before
        // the list is copied.
        ShadowLooper.idleMainLooper()
        return calls.toList()
    }

    @Test
    fun eachAnswerOfTheSheetTakesItsBranch() {
        // Every answer first reports "started", then exactly one outcome: cancelled, a problem, or
        // a token.
        assertEquals(listOf("started", "cancelled"), signInWith(Answer.Cancel))
        assertEquals(listOf("started", "problem ${AccountProblem.NoGoogleAccount}"), signInWith(Answer.NoAccount))
        assertEquals(listOf("started", "problem ${AccountProblem.SignInFailed}"), signInWith(Answer.Unreadable))
        assertEquals(listOf("started", "token true"), signInWith(Answer.Account))
    }
}
