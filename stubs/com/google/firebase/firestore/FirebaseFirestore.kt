// Stand-in for Cloud Firestore: a working in-memory document store. Documents are maps kept by path
// (e.g. "medicos/{uid}/privado/suscripcion"); writes apply at once and atomically, resolving
// FieldValues (serverTimestamp -> Timestamp.now(), arrayUnion, arrayRemove) and storing numbers as
// Long/Double and Dates as Timestamps, as the server does. Snapshot listeners get the current state on
// the main thread when added and again after each write that changes what they see. Every read is
// "from the server" (metadata.isFromCache is false). clearPersistence() empties the store: tests use it
// to start clean (listeners stay and see the emptied store).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.tasks.onMainThread
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.Date

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()
    private val watchers = ArrayList<Watcher<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Runs [function] against the store, then applies its writes together; a throw fails the task. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> = synchronized(this) {
        try {
            val transaction = Transaction(this)
            val result = function.apply(transaction)
            apply(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Writes are never pending here. */
    fun waitForPendingWrites(): Task<Void?> = Tasks.forResult(null)

    /** Empties the store (for tests). */
    fun clearPersistence(): Task<Void?> = synchronized(this) {
        documents.clear()
        publish()
        Tasks.forResult(null)
    }

    internal fun write(write: Write): Task<Void?> = synchronized(this) {
        try {
            apply(listOf(write))
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }
    }

    internal fun read(ref: DocumentReference): DocumentSnapshot = synchronized(this) { DocumentSnapshot(ref, documents[ref.path]) }

    /** The documents directly in [collectionPath], by id. */
    internal fun list(collectionPath: String): List<DocumentSnapshot> = synchronized(this) {
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data) }
            .sortedBy { it.id }
    }

    internal fun <T : Any> watch(listener: EventListener<T>, read: () -> T, state: (T) -> Any?): ListenerRegistration {
        val watcher = Watcher(listener, read, state)
        synchronized(this) {
            watchers += watcher
            watcher.refresh(force = true)
        }
        return ListenerRegistration {
            watcher.active = false
            synchronized(this) { watchers -= watcher }
        }
    }

    /** Applies [writes] in order, all or none: an update of a missing document fails with NOT_FOUND. */
    private fun apply(writes: List<Write>) {
        val now = Timestamp.now()
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val before = if (w.path in staged) staged[w.path] else documents[w.path]
            staged[w.path] = w.applyTo(before, now)
        }
        staged.forEach { (path, data) -> if (data == null) documents.remove(path) else documents[path] = data }
        publish()
    }

    private fun publish() = watchers.forEach { it.refresh(force = false) }

    private class Watcher<T : Any>(val listener: EventListener<T>, val read: () -> T, val state: (T) -> Any?) {
        @Volatile var active = true
        private var last: Any? = null

        fun refresh(force: Boolean) {
            val snapshot = read()
            val now = state(snapshot)
            if (!force && now == last) return
            last = now
            onMainThread { if (active) listener.onEvent(snapshot, null) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance

        @JvmStatic fun getInstance(app: FirebaseApp): FirebaseFirestore = instance
    }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    fun interface Function<TResult> { fun apply(transaction: Transaction): TResult }

    internal val writes = ArrayList<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.read(documentRef)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += Write(documentRef.path, Write.Kind.SET, data) }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): Transaction =
        apply { writes += Write(documentRef.path, Write.Kind.MERGE, data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += Write(documentRef.path, Write.Kind.UPDATE, data) }
}

/** One change to one document. */
internal class Write(val path: String, val kind: Kind, val data: Map<String, Any?> = emptyMap()) {
    enum class Kind { SET, MERGE, UPDATE, DELETE }

    @Suppress("UNCHECKED_CAST")
    fun applyTo(before: Map<String, Any?>?, now: Timestamp): Map<String, Any?>? = when (kind) {
        Kind.SET -> stored(data, null, now) as Map<String, Any?>
        Kind.MERGE -> stored(data, before, now, merge = true) as Map<String, Any?>
        Kind.UPDATE -> before?.plus(data.map { (field, value) -> field to stored(value, before[field], now) })
            ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        Kind.DELETE -> null
    }
}

/**
 * [value] as the store keeps it: FieldValues resolved against the [old] value, Int/Short/Byte as
 * Long, Float as Double, Date as Timestamp, maps and lists copied; with [merge], maps merge deeply.
 */
internal fun stored(value: Any?, old: Any?, now: Timestamp, merge: Boolean = false): Any? = when (value) {
    is FieldValue -> value.resolve(old, now)
    is Map<*, *> -> {
        val previous = old as? Map<*, *>
        val base = if (merge && previous != null) previous.entries.associate { (k, v) -> k.toString() to v } else emptyMap()
        base + value.entries.associate { (k, v) -> k.toString() to stored(v, previous?.get(k), now, merge) }
    }
    is List<*> -> value.map { stored(it, null, now) }
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    else -> value
}
