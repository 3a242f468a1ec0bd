/*
 * Stand-in for the Google sign-in service behind Android's credential framework, which Robolectric
 * does not provide (its getCredential never answers). A shadow of android.credentials.
 * CredentialManager whose getCredential answers a Sign in with Google request with a Google ID-token
 * credential (googleid's own GoogleIdTokenCredential) for the client id the request names; the
 * token is an unsigned JWT made from that request (audience = client id). A request without a
 * Google option gets "no credential". Registered for every Robolectric run in robolectric.properties.
 */
package com.fensanex.hassan.lastzonebd

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowGoogleCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.firstNotNullOfOrNull {
            runCatching { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) }.getOrNull()
        }
        executor.execute {
            if (option == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google sign-in option"))
            } else {
                val c = GoogleIdTokenCredential.Builder().setId("user@example.com").setIdToken(token(option)).build()
                callback.onResult(GetCredentialResponse(Credential(c.type, c.data)))
            }
        }
    }

    private fun token(o: GetSignInWithGoogleOption): String {
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", o.serverClientId)
            .put("sub", "user@example.com").put("iat", System.currentTimeMillis() / 1000)
        o.nonce?.let { claims.put("nonce", it) }
        return b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(claims.toString()) + "."
    }
}
