package com.dalverio.app.data

/** Deriva el estado de acceso a partir del estado de autenticación. */
fun estadoAcceso(authListo: Boolean, conSesion: Boolean): EstadoAcceso = when {
    // A session wins even before auth is ready: (false, true) gives CON_SESION.
    conSesion -> EstadoAcceso.CON_SESION
    !authListo -> EstadoAcceso.CARGANDO
    else -> EstadoAcceso.SIN_SESION
}
