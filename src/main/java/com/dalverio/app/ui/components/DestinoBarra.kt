package com.dalverio.app.ui.components

/**
 * Destino de la barra de navegación del paciente.
 */
enum class DestinoBarra { INICIO, TODO_PLAYA, MENSAJES, CITAS }
