package com.dalverio.app

import android.app.Application
import android.content.Context
import com.dalverio.app.data.AvisoChat
import com.dalverio.app.data.CausaRepository
import com.dalverio.app.data.IdiomaPrefs
import com.dalverio.app.data.MedicosRepository
import com.dalverio.app.data.MensajesLeidos
import com.dalverio.app.data.NegociosRepository
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.data.PanelMedicoRepository
import com.dalverio.app.data.PromocionesRepository

/**
 * Subclase de Application: aplica el idioma elegido e inicia los repositorios al arrancar.
 */
class DalveRioApp : Application() {
    // Aplica el idioma elegido al contexto base de la aplicación.
    override fun attachBaseContext(base: Context) {
        // Wrapping the base context here applies the chosen language to resource lookups made
        // through the Application.
        super.attachBaseContext(IdiomaPrefs.envolver(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any activity, so every repository is started before screens
        // use it.
        CausaRepository.start(this)
        MedicosRepository.start(this)
        PacientesRepository.start(this)
        PromocionesRepository.start(this)
        NegociosRepository.start(this)
        PanelMedicoRepository.iniciarAcceso(this)
        AvisoChat.iniciar(this)
        MensajesLeidos.iniciar(this)
    }
}
