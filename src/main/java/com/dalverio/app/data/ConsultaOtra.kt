/*
 * Checks the form input for a consultation about another person, and builds a ConsultaPara only
 * when no check fails; the constants below are also used by ConsultaPara.desdeMapa to check a
 * stored map.
 */
package com.dalverio.app.data

fun consultaOtra(nombre: String, edad: String, parentesco: String?, casilla: Boolean): ConsultaPara? {
    if (validarConsultaOtra(nombre, edad, parentesco, casilla).isNotEmpty()) return null
    // The non-null assertion holds because validation rejects a null kinship, since null is not in
    // PARENTESCOS.
    return ConsultaPara("otra", nombre.trim(), edad.trim().toInt(), parentesco!!)
}

val PARENTESCOS = listOf("hijo", "padre", "pareja", "tutela", "otro")

fun validarConsultaOtra(
    nombre: String, edad: String, parentesco: String?, casilla: Boolean
): List<ErrorConsultaPara> {
    val e = mutableListOf<ErrorConsultaPara>()
    val n = nombre.trim().length
    // The trimmed name must be 2 to 80 characters long.
    if (n < 2 || n >= 81) e.add(ErrorConsultaPara.NOMBRE)
    val ed = edad.trim()
    // The regex runs first, so toInt only ever sees 1 to 3 digits; for example, "121" matches the
    // regex but fails the 0..120 range.
    if (!Regex("^\\d{1,3}\$").matches(ed) || ed.toInt() !in 0..120) e.add(ErrorConsultaPara.EDAD)
    if (parentesco !in PARENTESCOS) e.add(ErrorConsultaPara.PARENTESCO)
    if (!casilla) e.add(ErrorConsultaPara.CASILLA)
    return e
}

const val VERSION_TEXTO_CONSULTA_OTRA = "consulta_otra_v1"

/** Claves exactas que debe tener el mapa guardado de una consulta para otra persona. */
val CLAVES_CONSULTA_OTRA = setOf(
    "tipo", "nombre", "edad", "parentesco", "confirmaTercero", "versionTexto", "fecha"
)
