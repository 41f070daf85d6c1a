package com.dalverio.app.ui.navigation

import com.dalverio.app.data.ModoApp

/** Reglas puras de navegación por modo.
 *  El MODO decide si una pantalla pertenece al lado paciente o al espacio del médico. */
object NavegacionModo {

    /**
     * esDueno matters only in MEDICO mode, for Membresia and Comprobante.
     */
    fun permitida(screen: Screen, modo: ModoApp, esDueno: Boolean = true): Boolean = when (modo) {
        ModoApp.PACIENTE -> screen !is Screen.PanelMedico &&
            screen !is Screen.AgendaConsultorio &&
            screen !is Screen.ConocerCausa &&
            screen !is Screen.Membresia &&
            screen !is Screen.Comprobante &&
            !(screen is Screen.Conversaciones && screen.medico)
        ModoApp.MEDICO -> when (screen) {
            is Screen.PanelMedico,
            is Screen.AgendaConsultorio,
            is Screen.Acceso,
            is Screen.ConocerCausa -> true
            // En el espacio del médico solo cabe el chat entre médicos; el de pacientes no.
            is Screen.Conversaciones -> screen.medico
            // La Membresía es propia del médico DUEÑO, no del equipo: solo el dueño la gestiona.
            is Screen.Membresia, is Screen.Comprobante -> esDueno
            else -> false
        }
        // Nothing is allowed while loading, so corregir always sends the user to inicio, which is
        // Home.
        ModoApp.CARGANDO -> false
    }

    /**
     * Every mode except MEDICO, including CARGANDO, starts at Home.
     */
    fun inicio(modo: ModoApp): Screen = if (modo == ModoApp.MEDICO) Screen.PanelMedico else Screen.Home

    /** Destino del botón atrás dentro del espacio del médico. Desde el panel devuelve null y
     *  deja salir de la app; el resto vuelve al panel salvo las pantallas apiladas. */
    fun atrasMedico(screen: Screen): Screen? = when (screen) {
        // Comprobante (detalle de un cobro) vuelve a la Membresía, no de golpe al panel.
        is Screen.Comprobante -> Screen.Membresia
        // El hub de Membresía vive DENTRO de la cuenta del médico, así que al atrás vuelve ahí.
        is Screen.Membresia -> Screen.Acceso
        is Screen.PanelMedico -> null
        else -> Screen.PanelMedico
    }

    /**
     * A screen that is not allowed is replaced by the mode's start screen, not by the previous
     * screen.
     */
    fun corregir(screen: Screen, modo: ModoApp, esDueno: Boolean = true): Screen =
        if (permitida(screen, modo, esDueno)) screen else inicio(modo)

    /**
     * Counts as an open chat when a thread is open or a doctor is set. Both bottom bars then hide.
     */
    fun esChat(screen: Screen, hiloAbierto: Boolean): Boolean =
        screen is Screen.Conversaciones && (hiloAbierto || screen.doctor != null)

    fun barraPaciente(screen: Screen, hiloAbierto: Boolean): Boolean =
        !esChat(screen, hiloAbierto) && (
            screen is Screen.Home ||
                screen is Screen.Results ||
                screen is Screen.Emergencies ||
                screen is Screen.Favoritos ||
                screen is Screen.MisCitas ||
                screen is Screen.TodoPlaya ||
                (screen is Screen.Conversaciones && !screen.medico)
            )

    /**
     * Unlike barraPaciente, this shows for any Conversaciones screen, whether or not medico is
     * set.
     */
    fun barraMedico(screen: Screen, hiloAbierto: Boolean): Boolean =
        !esChat(screen, hiloAbierto) && (
            screen is Screen.PanelMedico ||
            screen is Screen.AgendaConsultorio ||
            screen is Screen.Conversaciones ||
            screen is Screen.Acceso
        )
}
