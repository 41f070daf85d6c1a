// Stand-in for FirebaseApp and Firebase's base exceptions: one default app, created on first
// initializeApp and returned by later calls; nothing needs configuring.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        @JvmStatic fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(default)

        @JvmStatic @Synchronized
        fun initializeApp(context: Context): FirebaseApp? = default ?: FirebaseApp().also { default = it }
    }
}

open class FirebaseException(message: String) : Exception(message)

class FirebaseNetworkException(message: String) : FirebaseException(message)
