/*
 * Unit-checks the pure routing rules in NavegacionModo without Android. permitida decides whether
 * a Screen may be shown in a ModoApp, taking an esDueno flag as well. corregir redirects a
 * disallowed screen: to PanelMedico in doctor mode, and to Home in patient or loading mode.
 * atrasMedico gives the back target on the doctor side, and barraMedico decides from the screen
 * and hiloAbierto whether the doctor bar shows.
 */
package com.dalverio.app.ui.navigation

import com.dalverio.app.data.ModoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Qué pantallas caben en cada modo, a dónde lleva atrás y cuándo se ve la barra del médico. */
class NavegacionModoTest {
    @Test
    fun cadaModoSoloAdmiteSusPantallas() {
        assertFalse(NavegacionModo.permitida(Screen.PanelMedico, ModoApp.PACIENTE))
        // The medico flag on Conversaciones decides the mode: the medico = true variant is refused
        // for patients, while the default one is refused for doctors.
        assertFalse(NavegacionModo.permitida(Screen.Conversaciones(medico = true), ModoApp.PACIENTE))
        assertTrue(NavegacionModo.permitida(Screen.Home, ModoApp.PACIENTE))
        assertTrue(NavegacionModo.permitida(Screen.AgendaConsultorio, ModoApp.MEDICO))
        assertFalse(NavegacionModo.permitida(Screen.Home, ModoApp.MEDICO))
        assertFalse(NavegacionModo.permitida(Screen.Conversaciones(), ModoApp.MEDICO))
        // Membresia is refused in doctor mode when esDueno is false.
        assertFalse(NavegacionModo.permitida(Screen.Membresia, ModoApp.MEDICO, esDueno = false))
        assertEquals(Screen.PanelMedico, NavegacionModo.corregir(Screen.Home, ModoApp.MEDICO))
        assertEquals(Screen.Home, NavegacionModo.corregir(Screen.AgendaConsultorio, ModoApp.PACIENTE))
        assertEquals(Screen.Home, NavegacionModo.corregir(Screen.PanelMedico, ModoApp.CARGANDO))
    }

    @Test
    fun atrasYBarraDelMedico() {
        // PanelMedico is the root of doctor back navigation, so null means there is nothing
        // further back. Membresia goes back to Acceso, not to the panel.
        assertNull(NavegacionModo.atrasMedico(Screen.PanelMedico))
        assertEquals(Screen.PanelMedico, NavegacionModo.atrasMedico(Screen.AgendaConsultorio))
        assertEquals(Screen.Acceso, NavegacionModo.atrasMedico(Screen.Membresia))
        assertTrue(NavegacionModo.barraMedico(Screen.AgendaConsultorio, hiloAbierto = false))
        // An open thread hides the bar even on the doctor conversations screen, and patient Home
        // never shows it.
        assertFalse(NavegacionModo.barraMedico(Screen.Conversaciones(medico = true), hiloAbierto = true))
        assertFalse(NavegacionModo.barraMedico(Screen.Home, hiloAbierto = false))
    }
}
