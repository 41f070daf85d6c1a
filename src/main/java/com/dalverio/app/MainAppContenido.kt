package com.dalverio.app

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.dalverio.app.data.ModoApp
import com.dalverio.app.data.PacienteSesion
import com.dalverio.app.data.RolResuelto
import com.dalverio.app.model.Doctor
import com.dalverio.app.ui.navigation.EstadoNavegacion
import com.dalverio.app.ui.navigation.Screen

// Contenido de la pantalla actual dentro del padding del Scaffold.
@Composable
internal fun MainAppContenido(
    innerPadding: PaddingValues,
    pantalla: Screen,
    sesion: State<PacienteSesion?>,
    currentScreen: MutableState<Screen>,
    selectedTab: MutableState<Int>,
    origenFicha: MutableState<Screen>,
    rol: RolResuelto,
    cuentaEnVistaPaciente: MutableState<String>,
    medicosLocales: String,
    tituloUrgencias: String,
    onEntrarConGoogle: (Intent) -> Unit,
    modo: ModoApp,
    esDueno: Boolean,
    idMedico: String?,
    hiloConsultorioAbierto: MutableState<Boolean>,
    publicados: State<List<Doctor>>
) {
    // consumeWindowInsets: los insets ya aplicados aquí no se vuelven a aplicar en las pantallas internas.
    Box(Modifier.padding(innerPadding).consumeWindowInsets(innerPadding)) {
        // Al cambiar de sesión (uid) el contenido se recrea con estado nuevo.
        // Keyed on uid, so signing in, signing out or switching patient discards all remembered
        // state below, including the holder.
        key(sesion.value?.uid) {
            // Cada pantalla guarda su estado en su propio contenedor, con clave por ruta, tipo e instancia.
            val holder = androidx.compose.runtime.saveable.rememberSaveableStateHolder()
            // Identificador de la instancia de la pantalla: cambia al abrir otro chat/médico.
            val identInstancia = when (val p = pantalla) {
                is Screen.Conversaciones -> listOf(p.doctor?.id ?: "", p.hilo ?: "", p.soloPendientes.toString()).joinToString("|")
                is Screen.SpecialistProfile -> p.doctor.id
                is Screen.AppointmentForm -> p.doctor.id + p.modality.name
                is Screen.InquiryForm -> p.doctor.id
                is Screen.BlogSemanal -> p.notaId
                else -> ""
            }
            // The key joins the saved route, the class name and the instance id, so each chat or
            // doctor keeps separate state. For example, Conversaciones with doctor "d1", no hilo
            // and soloPendientes false gives the id "d1||false".
            holder.SaveableStateProvider(EstadoNavegacion.guardar(pantalla).joinToString("|") + pantalla.javaClass.simpleName + identInstancia) {
        // Anything this screen remembers lives under that key and is restored when the same key
        // reappears.
        MainAppPantallaContent(pantalla, currentScreen, selectedTab, origenFicha, rol, cuentaEnVistaPaciente, medicosLocales, tituloUrgencias, onEntrarConGoogle, modo, esDueno, sesion, idMedico, hiloConsultorioAbierto, publicados).Content()
            }
        }
    }
}
