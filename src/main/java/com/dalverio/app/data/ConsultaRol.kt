/*
 * Enumerates three consultation states: PENDIENTE, LISTA and FALLO.
 */
package com.dalverio.app.data

enum class ConsultaRol { PENDIENTE, LISTA, FALLO }
