package com.dalverio.app.data

/**
 * RolLogica.resolver sets consultorioId only together with MEDICO.
 */
data class RolResuelto(
    val modo: ModoApp,
    /** no nulo solo si modo == MEDICO */
    val consultorioId: String?
)
