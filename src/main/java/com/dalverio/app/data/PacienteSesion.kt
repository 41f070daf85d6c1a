package com.dalverio.app.data

/** Datos de la sesión del paciente. */
data class PacienteSesion(
    val uid: String,
    val nombre: String,
    val email: String,
    val fotoUrl: String,
)
