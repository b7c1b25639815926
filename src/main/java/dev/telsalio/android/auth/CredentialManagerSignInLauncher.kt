package dev.telsalio.android.auth

import android.app.Activity
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import dev.telsalio.account.AccountProblem
import dev.telsalio.account.AccountSignIn
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows Google's sign-in sheet through Credential Manager.
 *
 * **The nonce.** A fresh random nonce is put into every request and handed on
 * to [AccountSignIn.onGoogleToken] together with the token it came back with.
 *
 * @param scope the scope the sign-in request runs in.
 */
class CredentialManagerSignInLauncher(
  private val signIn: AccountSignIn,
  private val webClientId: String,
  private val scope: CoroutineScope,
  private val log: (String) -> Unit = {},
) : SignInLauncher {

  /**
   * One sheet at a time.
   */
  private val isOpen = AtomicBoolean(false)

  private val random = SecureRandom()

  override fun launch(activity: Activity) {
    // A second call while a sheet is open returns here silently, so onSignInStarted is reported
    // only once per sheet.
    if (!isOpen.compareAndSet(false, true)) return

    // Reported before the sheet is built, and before we await anything.
    signIn.onSignInStarted()

    scope.launch {
      try {
        request(activity)
      } finally {
        // Cleared in finally so that a cancelled coroutine or an uncaught exception still lets the
        // next launch open a sheet.
        isOpen.set(false)
      }
    }
  }

  private suspend fun request(activity: Activity) {
    // Made per request, and the same string goes to onGoogleToken with the token it was sent with.
    val nonce = newNonce()

    // Only the Sign in with Google sheet is offered. NoCredentialException
    // means there is no Google account on the phone at all.
    val option = GetSignInWithGoogleOption.Builder(webClientId)
      .setNonce(nonce)
      .build()

    val request = GetCredentialRequest.Builder()
      .addCredentialOption(option)
      .build()

    // Cancellation and NoCredentialException subclass GetCredentialException, so their catches
    // must stay above its catch.
    try {
      val manager = CredentialManager.create(activity)
      val response = manager.getCredential(activity, request)

      val credential = response.credential
      if (credential !is CustomCredential ||
        credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
      ) {
        // Google answered, but with something we did not ask for.
        log("Google gave a credential of an unknown type")
        signIn.onSignInProblem(AccountProblem.SignInFailed)
        return
      }

      // createFrom throws GoogleIdTokenParsingException when the data is unreadable; that is
      // caught below.
      val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
      signIn.onGoogleToken(token, nonce)
    } catch (e: GetCredentialCancellationException) {
      signIn.onSignInCancelled()
    } catch (e: NoCredentialException) {
      // There is no Google account on the phone.
      signIn.onSignInProblem(AccountProblem.NoGoogleAccount)
    } catch (e: GetCredentialException) {
      log("The Google sign-in failed: ${e.javaClass.simpleName}")
      signIn.onSignInProblem(AccountProblem.SignInFailed)
    } catch (e: GoogleIdTokenParsingException) {
      log("The Google token could not be read")
      signIn.onSignInProblem(AccountProblem.SignInFailed)
    }
  }

  private fun newNonce(): String {
    // 32 random bytes give a 43-character string, since padding, line breaks and the '+' and '/'
    // characters are all left out.
    val bytes = ByteArray(NONCE_BYTES).also(random::nextBytes)
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  }

  private companion object {
    const val NONCE_BYTES = 32
  }
}
