/*
 * Stores and reads doctor–patient chats in Firestore: each conversation is a document in
 * "conversaciones" with its messages in a "mensajes" subcollection. A patient first calls abrir,
 * which creates or refreshes the parent document in a transaction. enviar then writes a message
 * and the inbox summary fields together in a second transaction, and enviarSolicitud chains the
 * two calls. The two listeners map documents into Conversacion and MensajeChat lists and return a
 * function that stops listening. Writes report their outcome through a callback and log failures
 * through Registro.
 */
package com.dalverio.app.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.dalverio.app.model.Doctor

const val AUTOR_MIDOC = "midoc"
const val CHAT_EN_FLUJO = true

/**
 * True only when the uid equals AUTOR_MIDOC exactly, so null or any other uid gives false.
 */
fun esAvisoMidoc(autorUid: String?): Boolean = autorUid == AUTOR_MIDOC

/**
 * Conversación entre médico y paciente visitante. El doc id es
 * `pacienteUid_doctorId`: un paciente tiene una conversación por médico.
 */
object ConversacionesRepository {
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * For "yo" only the type is stored. For someone else the map carries name, age, relationship,
     * a fixed confirmation flag, a text version tag and a server timestamp, and the whole map
     * replaces whatever was there before.
     */
    fun mapaConsultaPara(cp: ConsultaPara): Map<String, Any?> =
        if (!cp.esOtra) mapOf("tipo" to "yo")
        else mapOf(
            "tipo" to "otra",
            "nombre" to cp.nombre,
            "edad" to cp.edad,
            "parentesco" to cp.parentesco,
            "confirmaTercero" to true,
            "versionTexto" to "consulta_otra_v1",
            "fecha" to FieldValue.serverTimestamp(),
        )

    /** Actualiza sólo `consultaPara` de una conversación ya existente.
     * No crea conversaciones ni reenvía mensajes. */
    fun cambiarConsultaPara(id: String, cp: ConsultaPara, terminar: (Boolean) -> Unit) {
        // Firestore update fails on a document that does not exist, so this path cannot create a
        // conversation. On failure only the exception class name is logged.
        db.collection("conversaciones").document(id)
            .update(mapOf("consultaPara" to mapaConsultaPara(cp)))
            .addOnSuccessListener { terminar(true) }
            .addOnFailureListener {
                Registro.advertencia("chat.consulta_para_no_guardada", detalle = it.javaClass.simpleName)
                terminar(false)
            }
    }

    /**
     * Abre la conversación (la crea si es primera vez con este médico) y
     * luego envía el mensaje. Entrega true si el mensaje quedó confirmado.
     */
    fun enviarSolicitud(
        doctor: Doctor,
        paciente: String,
        texto: String,
        consultaPara: ConsultaPara,
        terminar: (Boolean) -> Unit,
    ) {
        // A null id from abrir (no user, an anonymous user, or a failed transaction) ends with
        // false without attempting to send.
        abrir(doctor, consultaPara) { id ->
            if (id == null) terminar(false) else enviar(id, texto, terminar)
        }
    }

    /**
     * Escucha en vivo todas las conversaciones donde la persona es [uid].
     * Si médico usa doctorId; si paciente usa pacienteUid. Entrega null
     * ante un error para no mezclar el estado de error con la bandeja vacía.
     */
    fun escucharBandeja(
        uid: String,
        medico: Boolean,
        recibir: (List<Conversacion>?, Boolean) -> Unit,
    ): () -> Unit {
        // Including metadata changes makes cache-only and pending-write snapshots arrive as well.
        // The query filters on doctorId or pacienteUid depending on the role.
        val reg = db.collection("conversaciones")
            .whereEqualTo(if (medico) "doctorId" else "pacienteUid", uid)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snap, err ->
                // ConsultorioLogica decide si este snapshot se muestra o se espera al siguiente.
                if (err == null && snap != null && !ConsultorioLogica.mostrarSnapshotBandeja(snap.isEmpty, snap.metadata.isFromCache)) return@addSnapshotListener
                if (err != null) {
                    Registro.advertencia("chat.bandeja_no_leida", detalle = err.code.name)
                    // The error is reported as a null list plus a true flag, which callers can
                    // tell apart from an empty inbox (an empty list with false).
                    recibir(null, true)
                    return@addSnapshotListener
                }
                // Missing strings become empty. The list is sorted newest first by actualizado,
                // and a missing or still-unresolved timestamp counts as 0, so that conversation
                // sorts last.
                recibir(
                    snap?.documents?.map { d ->
                        Conversacion(
                            id = d.id,
                            doctorId = d.getString("doctorId").orEmpty(),
                            pacienteUid = d.getString("pacienteUid").orEmpty(),
                            doctorNombre = d.getString("doctorNombre").orEmpty(),
                            pacienteNombre = d.getString("pacienteNombre").orEmpty(),
                            ultimoTexto = d.getString("ultimoTexto").orEmpty(),
                            actualizado = d.getTimestamp("actualizado")?.toDate(),
                            consultaPara = ConsultaPara.desdeMapa(d.get("consultaPara") as? Map<*, *>),
                            ultimoAutorUid = d.getString("ultimoAutorUid").orEmpty(),
                            ultimoMensajeId = d.getString("ultimoMensajeId").orEmpty(),
                            vistoMedico = d.getTimestamp("vistoMedico")?.toDate(),
                        )
                    }?.sortedByDescending { it.actualizado?.time ?: 0L } ?: emptyList(),
                    false,
                )
            }
        // The caller must invoke the returned function to detach the listener. Until then,
        // snapshots keep arriving.
        return { reg.remove() }
    }

    fun escucharMensajes(id: String, recibir: (List<MensajeChat>?, Boolean) -> Unit): () -> Unit {
        // Messages are ordered oldest first, and limitToLast(100) keeps only the newest 100 while
        // preserving that ascending order.
        val reg = db.collection("conversaciones").document(id).collection("mensajes")
            .orderBy("creado", Query.Direction.ASCENDING).limitToLast(100)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Registro.advertencia("chat.mensajes_no_leidos", detalle = err.code.name)
                    recibir(null, true)
                    return@addSnapshotListener
                }
                recibir(snap?.documents?.map { d ->
                    MensajeChat(
                        id = d.id,
                        autorUid = d.getString("autorUid").orEmpty(),
                        texto = d.getString("texto").orEmpty(),
                        creado = d.getTimestamp("creado")?.toDate(),
                    )
                } ?: emptyList(), false)
            }
        return { reg.remove() }
    }

    /** Abre o recupera la conversación. doctorId queda en el id del doc. */
    fun abrir(
        doctor: Doctor,
        consultaPara: ConsultaPara? = null,
        terminar: (String?) -> Unit,
    ) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null || user.isAnonymous) { terminar(null); return }
        // The id is deterministic, so the same user and doctor always reach the same document. For
        // example, uid "u1" and doctor "d7" give "u1_d7".
        val id = "${user.uid}_${doctor.id}"
        val ref = db.collection("conversaciones").document(id)
        // The existence check and the write run in one transaction, so a create or update is based
        // on the document state read inside it.
        db.runTransaction { tx ->
            val snap = tx.get(ref)
            if (!snap.exists()) {
                // The doctor name is cut to 120 characters. The summary fields start as empty
                // strings so inbox mapping finds values, and consultaPara is added only when one
                // was passed.
                tx.set(ref, mapOf(
                    "doctorId" to doctor.id,
                    "pacienteUid" to user.uid,
                    "doctorNombre" to doctor.name.take(120),
                    "pacienteNombre" to ConsultorioLogica.nombreParaConversacion(
                        user.displayName,
                        PacientesRepository.sesion.value?.nombre,
                    ),
                    "creado" to FieldValue.serverTimestamp(),
                    "actualizado" to FieldValue.serverTimestamp(),
                    "ultimoTexto" to "",
                    "ultimoAutorUid" to "",
                    "ultimoMensajeId" to "",
                ) + if (consultaPara == null) emptyMap() else mapOf("consultaPara" to mapaConsultaPara(consultaPara)))
            } else if (consultaPara != null) {
                val anterior = ConsultaPara.desdeMapa(snap.get("consultaPara") as? Map<*, *>)
                // The document is rewritten only when the data differs, which avoids an extra
                // write and a new server timestamp when nothing changed.
                if (!consultaPara.mismosDatos(anterior)) {
                    tx.update(ref, mapOf("consultaPara" to mapaConsultaPara(consultaPara)))
                }
            }
        }.addOnSuccessListener { terminar(id) }
            .addOnFailureListener {
                Registro.advertencia("chat.conversacion_no_abierta", detalle = it.javaClass.simpleName)
                terminar(null)
            }
    }

    /** Transacción mensaje + metadata de la bandeja: el autor siempre soy yo y
     * `ultimoAutorUid` viaja en el mismo paso que el texto. Entrega si la
     * transacción quedó confirmada. */
    fun enviar(id: String, contenido: String, terminar: (Boolean) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        val limpio = contenido.trim()
        // Rejects a missing or anonymous user, or trimmed text outside 1..2000 characters, before
        // any network call. For example, "  hola  " is sent as "hola", and a 2001-character text
        // returns false.
        if (user == null || user.isAnonymous || limpio.isEmpty() || limpio.length > 2000) {
            terminar(false)
            return
        }
        val ref = db.collection("conversaciones").document(id)
        // The message id is generated on the client before the transaction, so it can be stored as
        // ultimoMensajeId in the same atomic step.
        val msg = ref.collection("mensajes").document()
        db.runTransaction { tx ->
            check(tx.get(ref).exists())
            tx.set(msg, mapOf(
                "autorUid" to user.uid,
                "texto" to limpio,
                "creado" to FieldValue.serverTimestamp(),
            ))
            tx.update(ref, mapOf(
                "ultimoTexto" to limpio,
                "ultimoAutorUid" to user.uid,
                "ultimoMensajeId" to msg.id,
                "actualizado" to FieldValue.serverTimestamp(),
            ))
        }.addOnSuccessListener { terminar(true) }
            .addOnFailureListener {
                Registro.advertencia("chat.mensaje_no_enviado", detalle = it.javaClass.simpleName)
                terminar(false)
            }
    }

    /**
     * Stores a server timestamp in vistoMedico. The default callback discards the result.
     */
    fun marcarVisto(id: String, terminar: (Boolean) -> Unit = { _ -> }) {
        if (!puedeMarcar(id)) {
            terminar(false)
            return
        }
        db.collection("conversaciones").document(id)
            .update("vistoMedico", FieldValue.serverTimestamp())
            .addOnSuccessListener { terminar(true) }
            .addOnFailureListener {
                Registro.advertencia("chat.marca_no_guardada", detalle = "vistoMedico")
                terminar(false)
            }
    }

    // --- privado ---

    private fun puedeMarcar(id: String): Boolean {
        val user = FirebaseAuth.getInstance().currentUser ?: return false
        // Requires a signed-in, non-anonymous user and refuses any id that starts with "demo".
        return !user.isAnonymous && !id.startsWith("demo")
    }

    /**
     * Applies the given field changes without a success callback. A failure only logs the given
     * field name.
     */
    private fun marcar(id: String, cambios: Map<String, Any?>, campo: String) {
        db.collection("conversaciones").document(id)
            .update(cambios).addOnFailureListener {
                Registro.advertencia("chat.marca_no_guardada", detalle = campo)
            }
    }
}
