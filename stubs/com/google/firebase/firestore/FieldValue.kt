// Stand-in for Firestore's write options and markers: FieldValue sentinels (resolved by the store when
// a write is applied), SetOptions.merge(), Source, MetadataChanges, and FirebaseFirestoreException
// with its status codes.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

sealed class FieldValue {
    /** The stored value this sentinel becomes, given the field's previous value. */
    internal abstract fun resolve(old: Any?, now: Timestamp): Any?

    private object ServerTimestamp : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp) = now
    }

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp) =
            elements.map { stored(it, null, now) }.fold((old as? List<*>).orEmpty()) { list, e -> if (e in list) list else list + e }
    }

    private class ArrayRemove(val elements: List<Any?>) : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp): List<Any?> {
            val removed = elements.map { stored(it, null, now) }
            return (old as? List<*>).orEmpty().filter { it !in removed }
        }
    }

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.toList())

        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.toList())
    }
}

/** Only merge() is offered, so every SetOptions merges. */
class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic fun merge(): SetOptions = MERGE
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

enum class MetadataChanges { EXCLUDE, INCLUDE }

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED,
    }
}
