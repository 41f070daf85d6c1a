package com.dalverio.app.data

/** Estado de sesión para decidir la pantalla de entrada. */
enum class EstadoAcceso { CARGANDO, SIN_SESION, CON_SESION }
