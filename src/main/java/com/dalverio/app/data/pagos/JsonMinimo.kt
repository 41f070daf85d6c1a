package com.dalverio.app.data.pagos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** Lectura y escritura mínimas de JSON sobre org.json, con tipos de Kotlin. */
object JsonMinimo {
    /** Un valor JSON como Map / List / escalar / null. Lanza IllegalArgumentException si el texto no es JSON. */
    fun leer(texto: String): Any? = try {
        val lector = JSONTokener(texto)
        val valor = lector.nextValue()
        require(lector.nextClean() == 0.toChar()) { "texto tras el valor" }
        aKotlin(valor)
    } catch (e: JSONException) {
        throw IllegalArgumentException(e)
    }

    /** [texto] como cadena JSON entre comillas, escapada. */
    fun cadena(texto: String): String = JSONObject.quote(texto)

    private fun aKotlin(valor: Any?): Any? = when (valor) {
        is JSONObject -> valor.keys().asSequence().associateWith { aKotlin(valor.get(it)) }
        is JSONArray -> (0 until valor.length()).map { aKotlin(valor.get(it)) }
        JSONObject.NULL -> null
        else -> valor
    }
}
