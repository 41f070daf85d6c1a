// Stand-in for Firebase Auth's credentials, providers, ActionCodeSettings and auth exceptions:
// plain holders read by the FirebaseAuth stand-in.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/** What signs an account in: a Google id token, or an email and the email link sent to it. */
class AuthCredential internal constructor(val provider: String, internal val secret: String, internal val email: String? = null)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken.orEmpty())
}

object EmailAuthProvider {
    const val PROVIDER_ID = "password"

    @JvmStatic fun getCredentialWithLink(email: String, emailLink: String): AuthCredential =
        AuthCredential(PROVIDER_ID, emailLink, email)
}

class ActionCodeSettings private constructor(internal val url: String, internal val handleCodeInApp: Boolean) {
    class Builder internal constructor() {
        private var url = ""
        private var handleCodeInApp = false

        fun setUrl(url: String): Builder = apply { this.url = url }
        fun setHandleCodeInApp(status: Boolean): Builder = apply { handleCodeInApp = status }
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?): Builder = this
        fun build(): ActionCodeSettings = ActionCodeSettings(url, handleCodeInApp)
    }

    companion object {
        @JvmStatic fun newBuilder(): Builder = Builder()
    }
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
