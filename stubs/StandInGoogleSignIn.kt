// Stand-in for Google sign-in, for tests and the start command: a Robolectric shadow of the
// framework's android.credentials.CredentialManager, the provider androidx.credentials picks on
// API 34+ (registered in src/test/resources/robolectric.properties). It answers a
// GetSignInWithGoogleOption or GetGoogleIdOption with a GoogleIdTokenCredential for the phone's
// test account, whose ID token (makeIdToken) carries the request's nonce and is accepted by the
// stand-in account server. A test's call to [answer] makes it answer otherwise.
package dev.telsalio.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class StandInGoogleSignIn {

    /** What the sign-in sheet does with the next requests. */
    enum class Answer { Account, Cancel, NoAccount, Unreadable }

    /** The Google account on the phone. */
    data class TestAccount(val sub: String, val email: String, val name: String)

    /**
     * No account picker is shown and the context and cancellation signal go unused: the answer is
     * posted to the executor straight away, whereas the real CredentialManager shows its sheet and
     * stops the request when the signal is cancelled.
     */
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val google = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        // Both Google options have the Google ID token type; the sign-in button's option says so
        // in its subtype.
        val nonce = request.credentialOptions.filter { it.type == google }.firstNotNullOfOrNull { option ->
            val data = option.credentialRetrievalData
            if (data.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE) ==
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL
            ) {
                GetSignInWithGoogleOption.createFrom(data).nonce ?: ""
            } else {
                GetGoogleIdOption.createFrom(data).nonce ?: ""
            }
        }
        executor.execute {
            when {
                nonce == null || answer == Answer.NoAccount ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
                answer == Answer.Cancel ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Closed by the user"))
                answer == Answer.Unreadable -> callback.onResult(GetCredentialResponse(Credential(google, Bundle())))
                else -> {
                    // The token carries no signature, so it passes only checks that skip the
                    // signature, such as readIdToken's; Google issues signed ID tokens.
                    val token = makeIdToken(account.sub, account.email, account.name, nonce)
                    val credential = GoogleIdTokenCredential.Builder()
                        .setId(account.email).setIdToken(token).setDisplayName(account.name).build()
                    callback.onResult(GetCredentialResponse(Credential(google, credential.data)))
                }
            }
        }
    }

    companion object {
        @JvmStatic var answer = Answer.Account
        @JvmStatic var account = TestAccount("stand-in-1", "player@example.com", "Test Player")

        @JvmStatic
        @Resetter
        fun reset() {
            answer = Answer.Account
        }
    }
}
