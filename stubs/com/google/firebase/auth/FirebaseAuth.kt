// Stand-in for Firebase Authentication: a local sign-in service. An account is its email, with a
// stable uid (UUID.nameUUIDFromBytes of the lower-cased email, without dashes); Google and
// email-link sign-ins of one email reach the same account, always email-verified. Email links are
// "sent" by logging them with Log.i, tag "FirebaseAuth" (Robolectric's ShadowLog keeps them); only
// links issued here are recognised, each usable once, for the email it was sent to. Auth state
// listeners are told on the main thread when added and whenever the signed-in user changes.
package com.google.firebase.auth

import android.net.Uri
import android.util.Log
import com.google.android.gms.auth.api.signin.readGoogleIdToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.tasks.onMainThread
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    @Volatile private var user: FirebaseUser? = null
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val names = HashMap<String, String?>()          // email of each account -> display name
    private val linkCodes = HashMap<String, String>()       // oobCode -> email it was sent to
    private val usedCodes = HashSet<String>()

    val currentUser: FirebaseUser? get() = user

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        onMainThread { listener.onAuthStateChanged(this) }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(this) {
        val email = (if (credential.provider == GoogleAuthProvider.PROVIDER_ID) googleEmail(credential) else linkEmail(credential))
            ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The credential is not valid or was already used"))
        val key = email.lowercase()
        if (key !in names) names[key] = null
        val uid = UUID.nameUUIDFromBytes(key.toByteArray()).toString().replace("-", "")
        val signedIn = FirebaseUser(uid, email, names[key])
        setUser(signedIn)
        Tasks.forResult(AuthResult(signedIn))
    }

    fun signOut() = setUser(null)

    /** Issues a one-time link, `<settings url>?mode=signIn&oobCode=<code>`, and logs it. */
    fun sendSignInLinkToEmail(email: String, settings: ActionCodeSettings): Task<Void?> {
        if (!settings.handleCodeInApp) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_ACTION_CODE_SETTINGS", "handleCodeInApp must be true"))
        }
        val code = UUID.randomUUID().toString().replace("-", "")
        val link = settings.url + (if ('?' in settings.url) "&" else "?") + "mode=signIn&oobCode=$code"
        synchronized(this) { linkCodes[code] = email }
        Log.i("FirebaseAuth", "Sign-in link for $email: $link")
        return Tasks.forResult(null)
    }

    fun isSignInWithEmailLink(link: String): Boolean = linkCode(link)?.let { synchronized(this) { it in linkCodes } } == true

    internal fun deleteUser(deleted: FirebaseUser) {
        synchronized(this) { names.remove(deleted.email?.lowercase()) }
        if (user?.uid == deleted.uid) setUser(null)
    }

    /** The email in a Google id token, remembering the account's name. */
    private fun googleEmail(credential: AuthCredential): String? =
        readGoogleIdToken(credential.secret)?.let { (email, name) -> names[email.lowercase()] = name; email }

    /** The credential's email if its link was issued here for that email and not used yet; uses it up. */
    private fun linkEmail(credential: AuthCredential): String? = linkCode(credential.secret)?.takeIf { code ->
        linkCodes[code].equals(credential.email, ignoreCase = true) && usedCodes.add(code)
    }?.let { credential.email }

    private fun linkCode(link: String): String? =
        Regex("[?&]oobCode=([^&#]+)").find(link)?.groupValues?.get(1)?.takeIf { Regex("[?&]mode=signIn(&|#|$)").containsMatchIn(link) }

    private fun setUser(newUser: FirebaseUser?) {
        if (newUser == null && user == null) return
        user = newUser
        listeners.forEach { listener -> onMainThread { listener.onAuthStateChanged(this) } }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    val isAnonymous: Boolean get() = false
    val isEmailVerified: Boolean get() = true
    val photoUrl: Uri? get() = null

    /** There are no anonymous users here, so linking just signs the credential's account in. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        FirebaseAuth.getInstance().signInWithCredential(credential)

    /** Removes the account and, if it is the current user, signs out. */
    fun delete(): Task<Void?> = Tasks.forResult<Void?>(null).also { FirebaseAuth.getInstance().deleteUser(this) }

    /** A token naming the user: "id-token-for:<uid>". */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("id-token-for:$uid"))
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)
