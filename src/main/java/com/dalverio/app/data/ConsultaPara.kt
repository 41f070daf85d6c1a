/*
 * Models who a consultation is for: the user ("yo") or a third party ("otra"). It also rebuilds
 * that value from a stored map, and rejects any map that does not have the exact shape each type
 * requires.
 */
package com.dalverio.app.data

/** Para quién es la consulta: a sí mismo, o a un tercero. */
data class ConsultaPara(
    val tipo: String,        // "yo" | "otra"
    val nombre: String = "",
    val edad: Int = 0,
    val parentesco: String = ""
) {
    val esOtra: Boolean get() = tipo == "otra"

    /**
     * Name, age and kinship are compared only for "otra"; two "yo" values match by type alone.
     */
    fun mismosDatos(otra: ConsultaPara?): Boolean =
        otra != null && tipo == otra.tipo &&
            (!esOtra || (nombre == otra.nombre && edad == otra.edad && parentesco == otra.parentesco))

    companion object {
        val YO = ConsultaPara(tipo = "yo")

        fun desdeMapa(m: Map<*, *>?): ConsultaPara? {
            if (m == null) return null
            return when (m["tipo"]) {
                "yo" -> if (m.keys == setOf("tipo")) YO else null

                "otra" -> {
                    val nombre = m["nombre"] as? String ?: return null
                    // Any Number is accepted, so a stored 30.7 becomes 30 before it is validated.
                    val edad = (m["edad"] as? Number)?.toInt() ?: return null
                    val parentesco = m["parentesco"] as? String ?: return null
                    val confirma = m["confirmaTercero"] == true
                    val version = m["versionTexto"] == VERSION_TEXTO_CONSULTA_OTRA
                    // Extra or missing keys, an unconfirmed third party or a different text
                    // version each reject the map.
                    if (m.keys != CLAVES_CONSULTA_OTRA || !confirma || !version ||
                        validarConsultaOtra(nombre, edad.toString(), parentesco, confirma).isNotEmpty()
                    ) {
                        return null
                    }
                    ConsultaPara("otra", nombre, edad, parentesco)
                }

                else -> null
            }
        }
    }
}
