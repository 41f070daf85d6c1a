package com.dalverio.app.ui.components

/** Destinos de la barra de navegación del médico. */
enum class DestinoMedico { PANEL, CONVERSACIONES, CITAS, CUENTA }
