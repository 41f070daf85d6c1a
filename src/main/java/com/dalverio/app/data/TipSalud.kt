package com.dalverio.app.data

import androidx.annotation.StringRes

/** Un tip de salud o bienestar: título y texto, ambos resueltos desde recursos. */
data class TipSalud(@StringRes val titulo: Int, @StringRes val texto: Int)
