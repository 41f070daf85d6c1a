package com.dalverio.app.ui.components

import com.dalverio.app.R

/**
 * Datos que respaldan la importancia de la causa, cada uno con su fuente.
 *
 * Los textos (titular, contexto y etiqueta de la fuente) son recursos de texto (strings.xml); las URLs
 * quedan aquí.
 */
object DatosCausa {

    /** Página oficial de prensa de la Secretaría de Salud que se enlaza como fuente de los datos. */
    const val URL_SALUD =
        "https://www.gob.mx/salud/prensa/198-detectar-el-cancer-de-mama-a-tiempo-eleva-las-posibilidades-de-cura-en-mas-del-90"
    const val URL_INEGI = "https://www.inegi.org.mx/contenidos/saladeprensa/aproposito/2025/EAP_CancerMama_25.pdf"

    /**
     * `titular`, `contexto` and `fuente` are string resource IDs resolved at display time; only
     * `url` is literal text.
     */
    data class Dato(val titular: Int, val contexto: Int, val fuente: Int, val url: String)

    /**
     * Both entries cite `URL_SALUD` as their source.
     */
    val DATOS = listOf(
        Dato(R.string.causa_dato1_titular, R.string.causa_dato1_contexto, R.string.causa_dato1_fuente, URL_SALUD),
        Dato(R.string.causa_dato2_titular, R.string.causa_dato2_contexto, R.string.causa_dato2_fuente, URL_SALUD),
    )
}
