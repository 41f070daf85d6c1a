package com.dalverio.app

import androidx.compose.runtime.DisposableEffectResult
import com.dalverio.app.data.DatosConsultorio

// Cierra DatosConsultorio al liberarse el efecto.
class DatosConsultorioCierre : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        DatosConsultorio.cerrar()
    }
}
