// Stand-in for Firestore's snapshots: a document's fields as read (data is null when it does not
// exist), typed getters that fail like the real ones on a value of another type, and query results.
// Every snapshot comes "from the server": metadata.isFromCache is false.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    val metadata: SnapshotMetadata = SnapshotMetadata(isFromCache = false)

    /** The fields, or null when the document does not exist (values may be null, as in the real SDK). */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T : Any> typed(field: String): T? =
        get(field)?.let { it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.javaObjectType.name}") }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val metadata: SnapshotMetadata = SnapshotMetadata(isFromCache = false)

    val isEmpty: Boolean get() = documents.isEmpty()
}
