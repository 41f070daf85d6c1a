package com.dalverio.app.ui.screens.membresia

/** Resultado de guardar el comprobante. */
internal enum class AvisoComprobante { GUARDADO, ERROR }
