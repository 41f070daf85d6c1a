// Stand-in for Firestore's references and queries: DocumentReference reads, writes and watches one
// document; CollectionReference/Query select the documents of a collection (whereEqualTo, orderBy with
// nulls first, limitToLast) and read or watch them. Both talk to the FirebaseFirestore stand-in.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

fun interface ListenerRegistration { fun remove() }

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    init {
        require(path.split('/').let { s -> s.size % 2 == 0 && s.none(String::isEmpty) }) { "Invalid document path: $path" }
    }

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(this))

    /**
     * The source argument is ignored here, so every read comes from the store, unlike Firestore,
     * where Source.CACHE reads only the local cache and can fail.
     */
    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Map<String, Any?>): Task<Void?> = firestore.write(Write(path, Write.Kind.SET, data))

    /**
     * Any options give a full deep merge in this stub, unlike Firestore, where
     * SetOptions.mergeFields merges only the listed fields.
     */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = firestore.write(Write(path, Write.Kind.MERGE, data))

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void?> = firestore.write(Write(path, Write.Kind.UPDATE, data))

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    fun delete(): Task<Void?> = firestore.write(Write(path, Write.Kind.DELETE))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(listener, { firestore.read(this) }, { it.data })

    /**
     * metadataChanges is ignored, so this stub never sends metadata-only events, unlike Firestore
     * with MetadataChanges.INCLUDE.
     */
    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        addSnapshotListener(listener)

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val last: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    init {
        require(collectionPath.split('/').let { s -> s.size % 2 == 1 && s.none(String::isEmpty) }) { "Invalid collection path: $collectionPath" }
    }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to stored(value, null, Timestamp.now())), orders, last)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), last)

    /**
     * No orderBy is required here, unlike Firestore, which rejects a limitToLast query that has
     * none when it is run.
     */
    fun limitToLast(limit: Long): Query = Query(firestore, collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(results())

    fun get(source: Source): Task<QuerySnapshot> = get()

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(listener, ::results) { snapshot -> snapshot.documents.map { it.id to it.data } }

    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        addSnapshotListener(listener)

    /** Matching documents in order: by the orderBy fields (documents lacking one are left out), then by id. */
    private fun results(): QuerySnapshot {
        val matching = firestore.list(collectionPath).filter { doc ->
            val fields = doc.data.orEmpty()
            filters.all { (field, value) -> field in fields && sameValue(fields[field], value) } && orders.all { it.first in fields }
        }
        val byId = compareBy<DocumentSnapshot> { it.id }
        val order = orders.foldRight(if (orders.lastOrNull()?.second == Direction.DESCENDING) byId.reversed() else byId) { (field, direction), then ->
            val byField = Comparator<DocumentSnapshot> { a, b -> compareFieldValues(a.get(field), b.get(field)) }
            (if (direction == Direction.DESCENDING) byField.reversed() else byField).then(then)
        }
        val sorted = matching.sortedWith(order)
        return QuerySnapshot(if (last != null) sorted.takeLast(last.toInt()) else sorted)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A new document with a random 20-character id. */
    fun document(): DocumentReference = document(List(20) { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> = document().let { ref -> ref.set(data); Tasks.forResult(ref) }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

private fun sameValue(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** Firestore's order across types: null, booleans, numbers, timestamps, strings, then the rest. */
private fun compareFieldValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5 }
    return when {
        rank(a) != rank(b) -> rank(a).compareTo(rank(b))
        a is Boolean -> a.compareTo(b as Boolean)
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is Timestamp -> a.compareTo(b as Timestamp)
        a is String -> a.compareTo(b as String)
        else -> 0
    }
}
