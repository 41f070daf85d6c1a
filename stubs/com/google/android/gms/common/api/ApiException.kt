// Stand-in for Play Services' ApiException and Status: the failure a Google API reports, with its
// status code (e.g. GoogleSignInStatusCodes.SIGN_IN_CANCELLED).
package com.google.android.gms.common.api

class Status(val statusCode: Int)

class ApiException(val status: Status) : Exception("${status.statusCode}: ") {
    val statusCode: Int get() = status.statusCode
}
