/*
 * Fixed set of send outcomes; each case is a singleton without data.
 */
package com.dalverio.app.data

sealed class ResultadoEnvio {
    data object Listo : ResultadoEnvio()
    data object SinConsentimiento : ResultadoEnvio()
    data object Fallo : ResultadoEnvio()
    data object SinSesion : ResultadoEnvio()
}
