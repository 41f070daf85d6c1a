package com.dalverio.app.data

/**
 * Forma del documento de una cita nueva: claves admitidas, obligatorias y de
 * fecha, y los campos que se escriben al agendar.
 *
 *  - `doctorId` / `pacienteUid` fijan los dos lados de la cita.
 *  - `conversacionId` = `${pacienteUid}_${doctorId}`.
 *  - `consultaPara` solo se incluye cuando no es null.
 */
object CitaNueva {

    /**
     * These are the allowed values for modalidad; campos passes modalidad through unchanged
     * without checking it against this set.
     */
    val MODALIDADES: Set<String> = setOf("consultorio", "domicilio", "hotel")

    /** Claves que admite el documento de una cita. */
    val CLAVES_REGLAS: Set<String> = setOf(
        "doctorId", "pacienteUid",
        "conversacionId", "inicio", "duracionMin", "modalidad", "lugarTexto", "notaPaciente", "estado",
        "creadoPorUid", "creado", "actualizado",
        "doctorNombre", "pacienteNombre", "consultaPara",
    )

    /** Las que deben estar siempre: todas salvo `consultaPara`. */
    val CLAVES_OBLIGATORIAS: Set<String> = CLAVES_REGLAS - "consultaPara"

    /** Claves cuyo valor es una fecha. */
    val CLAVES_FECHA: Set<String> = setOf("inicio", "creado", "actualizado")

    /**
     * Los campos de una cita nueva, sin las claves de fecha. La cita nace
     * siempre con `estado = "agendada"`.
     */
    fun campos(
        conversacion: Conversacion,
        duracionMin: Int,
        modalidad: String,
        lugar: String,
        nota: String,
        creadoPorUid: String,
        consultaPara: Map<*, *>?,
        nombreFicha: String? = null,
    ): Map<String, Any> = mapOf(
        "doctorId" to conversacion.doctorId,
        "pacienteUid" to conversacion.pacienteUid,
        "conversacionId" to conversacion.id,
        "duracionMin" to duracionMin,
        "modalidad" to modalidad,
        "lugarTexto" to lugar,
        "notaPaciente" to nota,
        "estado" to "agendada",
        "creadoPorUid" to creadoPorUid,
        "doctorNombre" to nombreDoctor(nombreFicha, conversacion.doctorNombre),
        "pacienteNombre" to ConsultorioLogica.nombreParaConversacion(null, conversacion.pacienteNombre),
    ) + (if (consultaPara == null) emptyMap() else mapOf("consultaPara" to consultaPara))

    /** El nombre de la ficha sin espacios de sobra; si queda vacío, el de la
     *  conversación. Como mucho 120 caracteres. */
    fun nombreDoctor(nombreFicha: String?, nombreConversacion: String): String =
        (nombreFicha?.trim()?.ifEmpty { null }
            ?: nombreConversacion.trim()).take(120)

    /**
     * Resultado de un fallo al agendar: si el permiso fue denegado y la ficha no
     * está publicada, FICHA_NO_PUBLICADA; si solo fue denegado, SIN_PERMISO; si
     * no, ERROR.
     */
    fun resultadoFallo(permisoDenegado: Boolean, fichaPublicada: Boolean?): ResultadoCita = when {
        // This case must come before the plain permisoDenegado case, or FICHA_NO_PUBLICADA would
        // never be returned. The test is "== false", so null (publication unknown) does not count
        // as unpublished.
        permisoDenegado && fichaPublicada == false -> ResultadoCita.FICHA_NO_PUBLICADA
        // This case is reached when permission was denied and the ficha is published or its state
        // is null. A failure without a denied permission is always ERROR, whatever fichaPublicada
        // is.
        permisoDenegado -> ResultadoCita.SIN_PERMISO
        else -> ResultadoCita.ERROR
    }

    /**
     * Una conversación es válida si tiene paciente y doctor distintos y no
     * vacíos, y su id es `${pacienteUid}_${doctorId}`.
     */
    fun conversacionValida(c: Conversacion): Boolean =
        c.pacienteUid.isNotBlank() &&
            c.doctorId.isNotBlank() &&
            c.pacienteUid != c.doctorId &&
            c.id == "${c.pacienteUid}_${c.doctorId}"
}
