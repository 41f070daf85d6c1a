package com.dalverio.app.ui.screens.membresia

/** Resultado de guardar el comprobante. */
enum class AvisoComprobante { GUARDADO, ERROR }
