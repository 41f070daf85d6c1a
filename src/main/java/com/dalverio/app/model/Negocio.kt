package com.dalverio.app.model

/**
 * Perfil público de un negocio.
 *
 * Es intencionalmente ligero frente a un Doctor: solo guarda identidad,
 * categoría, colonia, estado de suspensión y coordenadas.
 */
data class Negocio(
    val id: String,
    val nombre: String,
    val categoria: String = "",
    val colonia: String = "",
    val suspendido: Boolean = false,
    /** Coordenada pública del local, cuando tiene una anclada. */
    val lat: Double? = null,
    val lng: Double? = null
) {
    /**
     * Un negocio suspendido o sin nombre no recibe mensajes.
     */
    val recibeMensajes: Boolean
        get() = !suspendido && nombre.isNotBlank()

    /**
     * Convierte al negocio en el `Doctor` mínimo que usa el flujo de
     * mensajes, para que la UI de chat no necesite distinguir entre un
     * Doctor y un Negocio.
     */
    fun comoDestinatarioDeChat(): Doctor = Doctor(
        id,
        nombre,
        categoria,
        "",
        "",
        0.0,
        0,
        0.0,
        0,
        null
    )
}
