// Stand-in for Google Sign-In: there is no account picker. GoogleSignInClient.signInIntent is a
// plain Intent with action "com.google.android.gms.auth.GOOGLE_SIGN_IN"; a test answers it with a
// result Intent carrying the chosen account as String extras:
//   "email"        the account's email (required: a result without it, or no Intent, is a cancel)
//   "displayName"  the account's name (optional)
// getSignedInAccountFromIntent reads them back; the account's idToken encodes email and name so that
// FirebaseAuth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)) can recover them.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64

private const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
private const val EXTRA_EMAIL = "email"
private const val EXTRA_DISPLAY_NAME = "displayName"
private const val ID_TOKEN_PREFIX = "google-id-token."

class GoogleSignInOptions private constructor() {
    class Builder(@Suppress("UNUSED_PARAMETER") options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String): Builder = this
        fun requestEmail(): Builder = this
        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount internal constructor(val email: String, val displayName: String?) {
    val idToken: String get() = googleIdToken(email, displayName)
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent get() = Intent(ACTION_SIGN_IN)
    fun signOut(): Task<Void?> = Tasks.forResult(null)
}

object GoogleSignIn {
    @JvmStatic fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient()

    /** The account in a sign-in result; a result with no account fails with SIGN_IN_CANCELLED. */
    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)?.takeIf { it.isNotBlank() }
            ?: return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        return Tasks.forResult(GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME)))
    }
}

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501
}

private fun b64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

/** "google-id-token.<base64url email>.<base64url name>", the name part empty when there is none. */
internal fun googleIdToken(email: String, displayName: String?) =
    ID_TOKEN_PREFIX + b64(email) + "." + displayName?.let(::b64).orEmpty()

/** Email and name from a token made by [googleIdToken], or null if it is not one. */
internal fun readGoogleIdToken(token: String): Pair<String, String?>? = runCatching {
    val parts = token.removePrefix(ID_TOKEN_PREFIX).split('.')
    require(token.startsWith(ID_TOKEN_PREFIX) && parts.size == 2 && parts[0].isNotEmpty())
    val decode = { s: String -> String(Base64.getUrlDecoder().decode(s)) }
    decode(parts[0]) to parts[1].takeIf { it.isNotEmpty() }?.let(decode)
}.getOrNull()
