package com.dalverio.app.data

/** Modo en que se muestra la app: paciente, médico, o aún sin resolver. */
enum class ModoApp { PACIENTE, MEDICO, CARGANDO }
