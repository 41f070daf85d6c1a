/*
 * Reads and writes appointment documents in the Firestore "citas" collection, for both the clinic
 * and the patient. The two listeners filter by doctorId or by pacienteUid, map each snapshot
 * through the shared aCita converter, sort by start date and return a closure that detaches the
 * listener. The write methods check their input locally first, then report exactly once through
 * their callback and log failures through Registro. agendar chains reads of the doctor profile and
 * the conversation before creating the document, and after a failed write it may read the
 * conversation again to pick a more specific result.
 */
package com.dalverio.app.data

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import java.util.Date

/** Acceso a Firestore para el agendado de consultas. Las reglas de validación viven en [ConsultorioLogica]/[CitaNueva]. */
object CitasRepository {

    /**
     * Resolved through getInstance on every access instead of being stored in a field.
     */
    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    /** Duraciones ofrecidas al paciente, en minutos. */
    val DURACIONES = listOf(15, 20, 30, 45, 60, 90, 120)

    /**
     * A document without an "inicio" timestamp yields null, so the listeners' mapNotNull drops it.
     * Missing strings become "", and a missing duration becomes 30 minutes. A "consultaPara" value
     * that is not a map reaches desdeMapa as null.
     */
    private fun DocumentSnapshot.aCita(): Cita? {
        val inicio = getTimestamp("inicio")?.toDate() ?: return null
        return Cita(
            id = id,
            doctorId = getString("doctorId") ?: "",
            doctorNombre = getString("doctorNombre") ?: "",
            conversacionId = getString("conversacionId") ?: "",
            inicio = inicio,
            duracionMin = getLong("duracionMin")?.toInt() ?: 30,
            modalidad = getString("modalidad") ?: "",
            lugarTexto = getString("lugarTexto") ?: "",
            notaPaciente = getString("notaPaciente") ?: "",
            estado = getString("estado") ?: "",
            pacienteNombre = getString("pacienteNombre") ?: "",
            consultaPara = ConsultaPara.desdeMapa(get("consultaPara") as? Map<*, *>),
        )
    }

    /**
     * Escucha en vivo las citas recibidas por el consultorio, ordenadas por fecha en cliente.
     * Un error se reporta a la pantalla (`recibir(null, true)`) en lugar de una lista vacía.
     */
    fun escucharCitasConsultorio(doctorId: String, recibir: (List<Cita>?, Boolean) -> Unit): () -> Unit {
        // Only an equality filter is sent to the server; ordering is done in the callback.
        val reg = db.collection("citas")
            .whereEqualTo("doctorId", doctorId)
            .addSnapshotListener { snap, error ->
                if (error != null) {
                    // Only the Firestore error code name is logged, not the message.
                    Registro.advertencia("citas.consultorio_no_leidas", detalle = error.code.name)
                    // Null with true signals a read failure, so the screen can tell it apart from
                    // an empty result, which arrives as an empty list with false.
                    recibir(null, true)
                } else {
                    // A null snapshot is treated as no documents. sortedBy is stable, so
                    // appointments with the same start keep their document order.
                    recibir((snap?.documents ?: emptyList()).mapNotNull { it.aCita() }.sortedBy { it.inicio }, false)
                }
            }
        // Each call registers a new listener, and only invoking this closure removes it.
        return { reg.remove() }
    }

    /**
     * Agenda una cita del paciente con el doctor de la conversación. Confirma la ficha del doctor
     * y la conversación leyéndolas del servidor.
     */
    fun agendar(
        conversacion: Conversacion,
        inicio: Date,
        duracionMin: Int,
        modalidad: String,
        lugarTexto: String,
        notaPaciente: String,
        terminar: (ResultadoCita) -> Unit,
    ) {
        // The user is read once here; later, inside the callbacks, its uid stamps creadoPorUid.
        val user = FirebaseAuth.getInstance().currentUser
        val lugar = lugarTexto.trim()
        val nota = notaPaciente.trim()
        // The start must be strictly after now, so a start equal to the current millisecond fails.
        // Duration is 10 to 240 inclusive, so 240 passes and 241 fails. Place and note are
        // measured after trimming, at most 200 and 300 characters.
        if (user == null || user.isAnonymous || !CitaNueva.conversacionValida(conversacion) ||
            inicio.time <= System.currentTimeMillis() || duracionMin !in 10..240 ||
            modalidad !in CitaNueva.MODALIDADES || lugar.length > 200 || nota.length > 300
        ) {
            // Any failed check ends with ERROR before any network call.
            terminar(ResultadoCita.ERROR)
            return
        }
        // The same reference serves the first read and the possible re-read after a failed write.
        val convRef = db.collection("conversaciones").document(conversacion.id)
        // El espacio se ofrece solo si el doctor sigue publicado.
        db.collection("medicos").document(conversacion.doctorId).get(Source.SERVER)
            .addOnCompleteListener { tarea ->
                val doc = if (tarea.isSuccessful) tarea.result else null
                // publicado has three states: null when the read failed, false when the document
                // is missing or its flag is not true, and true otherwise.
                val publicado = doc?.let { it.exists() && it.getBoolean("publicado") == true }
                // Only a confirmed false stops here; a failed read (null) continues and lets the
                // write decide.
                if (publicado == false) {
                    terminar(ResultadoCita.FICHA_NO_PUBLICADA)
                    return@addOnCompleteListener
                }
                // Null when the doctor read failed or the field is absent; it is passed as
                // nombreFicha.
                val doctorNombre = doc?.getString("nombre")
                // "Para quién" se toma de la conversación re-leída del servidor: el estado del
                // paciente no puede torcer a quién se le agenda.
                convRef.get(Source.SERVER).addOnSuccessListener { snap ->
                    val consultaPara = snap.get("consultaPara") as? Map<*, *>
                    // Un "para quién" presente pero inválido no es agendable.
                    if (consultaPara != null && ConsultaPara.desdeMapa(consultaPara) == null) {
                        // A map that desdeMapa rejects ends with ERROR without writing anything.
                        terminar(ResultadoCita.ERROR)
                        return@addOnSuccessListener
                    }
                    // consultaPara is passed as the raw server map, possibly null, not the parsed
                    // value.
                    val campos = CitaNueva.campos(
                        conversacion = conversacion,
                        duracionMin = duracionMin,
                        modalidad = modalidad,
                        lugar = lugar,
                        nota = nota,
                        creadoPorUid = user.uid,
                        consultaPara = consultaPara,
                        nombreFicha = doctorNombre,
                    )
                    // One server-timestamp sentinel fills both creado and actualizado.
                    val ahora = FieldValue.serverTimestamp()
                    // With map plus, the right side wins on duplicate keys, so these three entries
                    // replace any same-named keys coming from campos.
                    val datos = campos + mapOf("inicio" to Timestamp(inicio), "creado" to ahora, "actualizado" to ahora)
                    // add lets Firestore generate the document id.
                    db.collection("citas").add(datos)
                        .addOnSuccessListener { terminar(ResultadoCita.LISTA) }
                        .addOnFailureListener { error ->
                            Registro.advertencia("citas.no_creada", detalle = error.javaClass.simpleName)
                            // Only a Firestore PERMISSION_DENIED counts as denied; every other
                            // exception gives false.
                            val permisoNegado =
                                (error as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED
                            // Se relee la conversación del servidor para distinguir un cambio de
                            // "para quién" de un fallo genérico.
                            if (CitaNueva.resultadoFallo(permisoNegado, publicado) == ResultadoCita.FICHA_NO_PUBLICADA) {
                                // When the outcome is already FICHA_NO_PUBLICADA, the conversation
                                // is not read again.
                                terminar(ResultadoCita.FICHA_NO_PUBLICADA)
                            } else {
                                convRef.get(Source.SERVER)
                                    .addOnSuccessListener { fresco ->
                                        terminar(
                                            // Mensaje específico: a quién lleva el turno cambió.
                                            if (fresco.get("consultaPara") != consultaPara) {
                                                // The != uses map equality, so a changed entry
                                                // counts as a change. So does the field appearing or
                                                // disappearing, for example null before and a map
                                                // now.
                                                ResultadoCita.CAMBIO_CONSULTA_PARA
                                            } else {
                                                // An unchanged conversation falls back to the
                                                // generic mapping from CitaNueva.
                                                CitaNueva.resultadoFallo(permisoNegado, publicado)
                                            },
                                        )
                                    }
                                    .addOnFailureListener {
                                        // If the re-read itself fails, the result is the same
                                        // mapping, without the specific message.
                                        terminar(CitaNueva.resultadoFallo(permisoNegado, publicado))
                                    }
                            }
                        }
                }.addOnFailureListener { error ->
                    Registro.advertencia("citas.conversacion_no_leida", detalle = error.javaClass.simpleName)
                    // Unlike the doctor read, a failed conversation read stops the booking with
                    // ERROR.
                    terminar(ResultadoCita.ERROR)
                }
            }
    }

    /**
     * Reprograma una cita desde el consultorio. Solo toca fecha, duración, modalidad, lugar y
     * nota; estado, paciente y conversación quedan intactos.
     */
    fun reprogramar(
        cita: Cita,
        inicio: Date,
        duracionMin: Int,
        modalidad: String,
        lugarTexto: String,
        notaPaciente: String,
        terminar: (Boolean) -> Unit,
    ) {
        val lugar = lugarTexto.trim()
        val nota = notaPaciente.trim()
        // puedeReprogramar receives the current state, the old and new starts in milliseconds, the
        // duration and now. The modality and length limits repeat those in agendar.
        if (!ConsultorioLogica.puedeReprogramar(cita.estado, cita.inicio.time, inicio.time, duracionMin, System.currentTimeMillis()) ||
            modalidad !in CitaNueva.MODALIDADES || lugar.length > 200 || nota.length > 300
        ) {
            // Rejected input reports false without touching Firestore.
            terminar(false)
            return
        }
        // update does not create documents, so a deleted appointment fails and reports false.
        db.collection("citas").document(cita.id)
            .update(
                mapOf(
                    "inicio" to Timestamp(inicio),
                    "duracionMin" to duracionMin,
                    "modalidad" to modalidad,
                    "lugarTexto" to lugar,
                    "notaPaciente" to nota,
                    "actualizado" to FieldValue.serverTimestamp(),
                ),
            )
            .addOnSuccessListener { terminar(true) }
            .addOnFailureListener { error ->
                Registro.advertencia("citas.no_reprogramada", detalle = error.javaClass.simpleName)
                terminar(false)
            }
    }

    /** El consultorio marca una cita. Solo acciones válidas desde `agendada`. */
    fun cambiarEstadoConsultorio(id: String, estado: String, terminar: (Boolean) -> Unit) {
        // Allowed values are the actions listed for "agendada". The appointment's actual current
        // state is not read here.
        if (estado !in ConsultorioLogica.accionesCita("agendada")) { terminar(false); return }
        db.collection("citas").document(id)
            .update(mapOf("estado" to estado, "actualizado" to FieldValue.serverTimestamp()))
            .addOnSuccessListener { terminar(true) }
            .addOnFailureListener { error ->
                Registro.advertencia("citas.estado_no_cambiado", detalle = error.javaClass.simpleName)
                terminar(false)
            }
    }

    /** Escucha en vivo las citas del paciente (orden por fecha en cliente). */
    fun escucharMisCitas(uid: String, recibir: (List<Cita>?, Boolean) -> Unit): () -> Unit {
        // Same handling as the clinic listener, filtered by pacienteUid.
        val reg = db.collection("citas")
            .whereEqualTo("pacienteUid", uid)
            .addSnapshotListener { snap, error ->
                if (error != null) {
                    Registro.advertencia("citas.no_leidas", detalle = error.code.name)
                    recibir(null, true)
                } else {
                    recibir((snap?.documents ?: emptyList()).mapNotNull { it.aCita() }.sortedBy { it.inicio }, false)
                }
            }
        return { reg.remove() }
    }

    /** El paciente cancela su cita (`estado → cancelada_paciente`). */
    fun cancelar(id: String, terminar: (Boolean) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        // Anonymous or signed-out users get false before any write. The appointment's current
        // state is not checked here.
        if (user == null || user.isAnonymous) {
            terminar(false)
            return
        }
        // Writes a fixed state string together with a fresh server timestamp.
        db.collection("citas").document(id)
            .update(mapOf("estado" to "cancelada_paciente", "actualizado" to FieldValue.serverTimestamp()))
            .addOnSuccessListener { terminar(true) }
            .addOnFailureListener { error ->
                Registro.advertencia("citas.no_cancelada", detalle = error.javaClass.simpleName)
                terminar(false)
            }
    }
}
