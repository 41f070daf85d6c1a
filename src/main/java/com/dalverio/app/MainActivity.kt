/*
 * Hosts the app's single Activity and its Compose shell. The Activity wraps its base context
 * through IdiomaPrefs, launches Google sign-in, and hands incoming access links to
 * PacientesRepository. When the repository reports that an email is needed, it opens a dialog.
 * MainApp collects the auth, session and role flows and shows a spinner or the access screen until
 * a mode is settled. It then keeps the current Screen in saveable state, corrects it for that
 * mode, and wires back handling, bottom bars and unread counters before delegating the body to
 * MainAppContenido. The small internal helpers rewrite that shared screen state for profile and
 * contact navigation.
 */
package com.dalverio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.view.WindowCompat
import com.dalverio.app.data.Conversacion
import com.dalverio.app.data.ConversacionesRepository
import com.dalverio.app.data.DatosConsultorio
import com.dalverio.app.data.EstadoAcceso
import com.dalverio.app.data.IdiomaPrefs
import com.dalverio.app.data.MedicosRepository
import com.dalverio.app.data.MensajesLeidos
import com.dalverio.app.data.ModoApp
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.data.PanelMedicoRepository
import com.dalverio.app.data.RolLogica
import com.dalverio.app.data.estadoAcceso
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.components.BarraMedico
import com.dalverio.app.ui.components.BarraNavegacion
import com.dalverio.app.ui.components.DestinoBarra
import com.dalverio.app.ui.components.DestinoMedico
import com.dalverio.app.ui.components.LocalAvisos
import com.dalverio.app.ui.navigation.EncabezadoLogica
import com.dalverio.app.ui.navigation.EstadoNavegacion
import com.dalverio.app.ui.navigation.NavegacionModo
import com.dalverio.app.ui.navigation.Screen
import com.dalverio.app.ui.screens.AccesoScreen
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.emergencyRed
import com.dalverio.app.ui.theme.tealBackground
import com.dalverio.app.ui.theme.tealPrimary

/** La única Activity: aplica el idioma, lanza la entrada con Google y completa los enlaces de acceso. */
class MainActivity : ComponentActivity() {
    /** Enlace de acceso que espera el correo del paciente (diálogo abierto). */
    private var enlacePendiente by mutableStateOf<String?>(null)
    /**
     * True while a link completion request is in flight; the dialog disables its buttons, field
     * and outside dismissal while it is set, so a second attempt cannot start until the callback
     * clears it.
     */
    private var enlaceOcupado by mutableStateOf(false)
    /**
     * String resource id shown inside the dialog; it is only assigned while the dialog is open,
     * and is cleared on success or when the dialog closes.
     */
    private var enlaceError by mutableStateOf<Int?>(null)

    /**
     * Registered as a property initializer, so registration happens before the Activity is
     * started, as the Activity Result API requires; the raw result Intent (possibly null) and this
     * Activity go to completarEntrada.
     */
    private val entrarConGoogle = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultado ->
        PacientesRepository.completarEntrada(resultado.data, this)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the context before super means every resource lookup in this Activity,
        // including stringResource in Compose, uses the wrapped configuration.
        super.attachBaseContext(IdiomaPrefs.envolver(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog is composed next to MainApp inside the theme, so it overlays whatever screen
        // is current and recomposes as the three state fields change.
        setContent {
            DalveRioTheme {
                MainApp(onEntrarConGoogle = entrarConGoogle::launch)
                // The dialog exists only while enlacePendiente is non-null; closing it clears the
                // link and the error but leaves enlaceOcupado as it is.
                enlacePendiente?.let { enlace ->
                    DialogoCorreoEnlace(
                        ocupado = enlaceOcupado,
                        error = enlaceError,
                        onCompletar = { correo -> completarEnlace(enlace, correo) },
                        onCerrar = { enlacePendiente = null; enlaceError = null }
                    )
                }
            }
        }
        // A recreated Activity keeps its intent; its link was already used.
        if (savedInstanceState == null) abrirEnlace(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent consistent with the link being handled now,
        // not the one that first launched the Activity.
        setIntent(intent)
        abrirEnlace(intent)
    }

    private fun abrirEnlace(intent: Intent?) {
        // Intents without a data URI, or whose URI esEnlaceDeAcceso rejects, are ignored; the
        // first attempt passes a null email, so the repository must use whatever it already has.
        val enlace = intent?.data?.toString()
        if (enlace != null && PacientesRepository.esEnlaceDeAcceso(enlace)) completarEnlace(enlace, null)
    }

    /** Sin correo guardado se pide en el diálogo, que reintenta con el escrito. */
    private fun completarEnlace(enlace: String, correo: String?) {
        enlaceOcupado = true
        // The callback reports a success flag and an optional string resource id; the busy flag is
        // cleared before the outcome is handled.
        PacientesRepository.completarEntradaConEnlace(enlace, correo, this) { listo, error ->
            enlaceOcupado = false
            // Order matters: success closes the dialog first; the email-needed error opens the
            // dialog and keeps the link for the retry instead of toasting; any other error goes
            // into the open dialog, or into a Toast when none is open. Example: a link arrives
            // with no saved email, so the dialog opens; the user submits an address and a
            // different error comes back, so it now lands in enlaceError. A failure with a null
            // error and no dialog shows nothing.
            when {
                listo -> { enlacePendiente = null; enlaceError = null }
                error == R.string.aviso_correo_necesario_para_enlace -> enlacePendiente = enlace
                enlacePendiente != null -> enlaceError = error
                error != null -> Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Shell único de la app. Mantiene estado de navegación y decide si el usuario ve acceso, médico o paciente.
 */
@Composable
fun MainApp(onEntrarConGoogle: (Intent) -> Unit) {
    // Converts a Screen to a saveable list and back through EstadoNavegacion, so the screen
    // survives rotation and process death; both screen states share this saver.
    val navSaver = remember {
        listSaver(
            save = { estado: MutableState<Screen> -> EstadoNavegacion.guardar(estado.value) },
            restore = { mutableStateOf(EstadoNavegacion.restaurar(it)) }
        )
    }
    // The State holder is kept, not just its value, so MainAppContenido can write navigation
    // through it.
    val currentScreenState = rememberSaveable(saver = navSaver) { mutableStateOf<Screen>(Screen.Home) }
    var currentScreen by currentScreenState
    /** Pantalla a la que vuelve la ficha del especialista. */
    val origenFichaState = rememberSaveable(saver = navSaver) { mutableStateOf<Screen>(Screen.Home) }
    var origenFicha by origenFichaState
    // This file writes 0 for home, 3 for appointments and 4 for messages into the tab index.
    val selectedTabState = rememberSaveable { mutableStateOf(0) }
    var selectedTab by selectedTabState
    /** Cuenta y modo servidos por [currentScreen]; ayuda a detectar el primer frame tras un cambio. */
    var cuentaNavegacion by rememberSaveable { mutableStateOf("") }
    // Both markers start empty, so the first composition with a session always counts as a change
    // and runs the reset effect below.
    var modoNavegacion by rememberSaveable { mutableStateOf("") }
    // Passed down as a State so doctorVivo reads the latest published list whenever it is called.
    val publicadosState = MedicosRepository.publicados.collectAsState()
    val consultorioId by PanelMedicoRepository.consultorioId.collectAsState()
    /** Hilo abierto en Mensajes; decide si se muestra la barra inferior. */
    val hiloConsultorioAbiertoState = remember { mutableStateOf(false) }
    var hiloConsultorioAbierto by hiloConsultorioAbiertoState
    val sesionState = PacientesRepository.sesion.collectAsState()
    val sesion by sesionState
    val authListo by PacientesRepository.authListo.collectAsState()
    // Mientras la autenticación no está lista se muestra un indicador de carga.
    val acceso = estadoAcceso(authListo, sesion != null)
    // Returning early here skips every state holder and effect below, so none of them exists until
    // auth is ready.
    if (acceso == EstadoAcceso.CARGANDO) {
        // Dark icons over the teal loading background.
        IconosBarraEstado(clara = false)
        Box(
            Modifier
                .fillMaxSize()
                .background(tealBackground),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(color = tealPrimary) }
        return
    }
    // Sin sesión solo se muestra la pantalla de acceso.
    if (acceso == EstadoAcceso.SIN_SESION) {
        // Al quedar sin sesión, la navegación vuelve al inicio.
        LaunchedEffect(Unit) {
            // Runs once each time this branch enters composition, so the next session starts from
            // Home on the first tab.
            currentScreen = Screen.Home
            selectedTab = 0
        }
        IconosBarraEstado(clara = true)
        Box(Modifier.fillMaxSize().windowInsetsPadding(
            WindowInsets.safeDrawing.only(
                WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom
            )
        )) {
            // There is nothing to go back to from this screen, so the back button is hidden and
            // onBack does nothing.
            AccesoScreen(
                onBack = {},
                onEntrarConGoogle = onEntrarConGoogle,
                mostrarVolver = false
            )
        }
        return
    }
    val consulta by PanelMedicoRepository.consulta.collectAsState()
    val cacheRol by PanelMedicoRepository.cacheRol.collectAsState()
    // The resolved role supplies both the app mode and the consultorio id that every branch below
    // relies on.
    val rol = RolLogica.resolver(true, consultorioId, consulta, cacheRol)
    // Mientras el rol no está resuelto se muestra un indicador de carga.
    if (rol.modo == ModoApp.CARGANDO) {
        IconosBarraEstado(clara = false)
        Box(
            Modifier
                .fillMaxSize()
                .background(tealBackground),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(color = tealPrimary) }
        return
    }
    // Cuenta que eligió ver la app como paciente.
    val cuentaEnVistaPacienteState = rememberSaveable { mutableStateOf("") }
    val cuentaEnVistaPaciente by cuentaEnVistaPacienteState
    // A saved uid equal to the current one forces patient mode whatever the role is. Example: a
    // doctor account with uid "abc" stores "abc" and gets PACIENTE; signing in as "xyz" falls back
    // to that account's role.
    val modo = if (sesion?.uid == cuentaEnVistaPaciente) ModoApp.PACIENTE else rol.modo
    val consultorioIdActual = rol.consultorioId
    /** La UI puede tener un frame local mientras LaunchedEffect corrige el estado guardado. */
    val cambioCuenta = cuentaNavegacion != sesion?.uid || modoNavegacion != modo.name
    // Resets navigation to the mode's start screen only when the recorded markers differ, then
    // records the uid and mode so the next recomposition sees cambioCuenta as false.
    LaunchedEffect(modo, sesion?.uid) {
        if (cambioCuenta) {
            currentScreen = NavegacionModo.inicio(modo)
            origenFicha = Screen.Home
            selectedTab = 0
            cuentaNavegacion = sesion?.uid ?: ""
            modoNavegacion = modo.name
        }
    }
    // While that reset is pending, a spinner is shown instead of the previous account's screen
    // drawn under the new mode.
    if (cambioCuenta) {
        Box(
            Modifier
                .fillMaxSize()
                .background(tealBackground),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(color = tealPrimary) }
        return
    }
    // Abre los datos del consultorio solo en modo médico.
    DisposableEffect(modo, consultorioIdActual) {
        // A change to either key first disposes the previous effect, which closes the data, and
        // then opens the data for the new consultorio.
        if (modo == ModoApp.MEDICO && consultorioIdActual != null) {
            DatosConsultorio.abrir(consultorioIdActual)
        } else {
            DatosConsultorio.cerrar()
        }
        // Also closes the data when this part leaves composition, for example when the session
        // ends and an early return above is taken.
        onDispose { DatosConsultorio.cerrar() }
    }
    // The doctor's inbox; it feeds only the unread count on the doctor bar.
    val bandeja by DatosConsultorio.bandeja.collectAsState()
    // El médico es dueño si el consultorio es su propia cuenta.
    val esDueno = consultorioIdActual != null &&
        consultorioIdActual == sesion?.uid
    // Una pantalla que no corresponde al modo se corrige.
    val pantalla = NavegacionModo.corregir(
        if (cambioCuenta) {
            NavegacionModo.inicio(modo)
        } else {
            currentScreen
        },
        modo,
        esDueno
    )
    // Writes the corrected screen back, so saved state and the back handlers see it; the
    // comparison avoids a redundant write.
    LaunchedEffect(pantalla) {
        if (pantalla != currentScreen) currentScreen = pantalla
    }
    // Resolved here because stringResource is composable; the content receives them as plain
    // strings.
    val medicosLocales = stringResource(R.string.medicos_locales)
    val tituloUrgencias = stringResource(R.string.urgencias)
    // Remembered once for the shell, so snackbars survive screen changes and every screen posts to
    // the same host.
    val avisos = remember { SnackbarHostState() }
    // Último visto por hilo; alimenta los contadores de no leídos.
    val vistos by MensajesLeidos.vistos.collectAsState()
    val uid = sesion?.uid
    // Keyed on uid, so a newly signed-in account starts with an empty list instead of the previous
    // account's threads.
    var conversacionesBandeja by remember(uid) { mutableStateOf(emptyList<Conversacion>()) }
    DisposableEffect(modo, uid) {
        // Listens only in patient mode with a signed-in user; a null thread list leaves the
        // previous list unchanged.
        val cancelar = if (modo == ModoApp.PACIENTE && uid != null) {
            ConversacionesRepository.escucharBandeja(uid, false) { hilos, _ ->
                if (hilos != null) conversacionesBandeja = hilos
            }
        } else {
            conversacionesBandeja = emptyList()
            null
        }
        // The listener is cancelled whenever mode or uid changes or the shell leaves composition.
        onDispose { cancelar?.invoke() }
    }
    // Without a uid there is nothing to count, so the badge is zero.
    val noLeidos = if (uid == null) 0
    else MensajesLeidos.contar(conversacionesBandeja, uid, vistos)
    // El estado de la pestaña sale del valor final de la navegación y no de una regla paralela.
    val enMensajes = pantalla is Screen.Conversaciones &&
        !pantalla.medico &&
        pantalla.doctor == null
    // On the panel this handler is disabled, so back falls through to the system; elsewhere
    // atrasMedico picks the previous doctor screen, and PanelMedico is the fallback when it
    // returns null.
    BackHandler(modo == ModoApp.MEDICO && pantalla !is Screen.PanelMedico) {
        currentScreen = NavegacionModo.atrasMedico(pantalla) ?: Screen.PanelMedico
    }
    BackHandler(modo == ModoApp.PACIENTE && currentScreen !is Screen.Home) {
        currentScreen = when (val actual = currentScreen) {
            is Screen.CauseDetail -> Screen.Home
            is Screen.ConocerCausa -> Screen.Home
            is Screen.CauseBlog -> Screen.Home
            is Screen.BlogSemanal -> Screen.Home
            is Screen.Results -> Screen.Home
            is Screen.Emergencies -> Screen.Home
            is Screen.TodoPlaya -> Screen.Home
            is Screen.AltaAparicion -> if (actual.soloNegocio) Screen.TodoPlaya else Screen.Home
            is Screen.Favoritos -> Screen.Home
            is Screen.Acceso -> Screen.Home
            is Screen.MisCitas -> Screen.Home
            is Screen.AgendaConsultorio,
            is Screen.PanelMedico,
            is Screen.Conversaciones,
            is Screen.Membresia,
            is Screen.Comprobante -> Screen.Home
            is Screen.SpecialistProfile -> origenFicha
            is Screen.InquiryForm -> Screen.SpecialistProfile(actual.doctor)
            is Screen.AppointmentForm -> Screen.SpecialistProfile(actual.doctor, actual.modality)
            is Screen.MessageSent -> Screen.Home
            Screen.Home -> Screen.Home
        }
        // Landing on Home also resets the tab, keeping the tab index consistent with the screen.
        if (currentScreen is Screen.Home) selectedTab = 0
    }
    // The status bar icon style follows the final corrected screen, not the raw saved one.
    IconosBarraEstado(EncabezadoLogica.barraEstadoClara(pantalla))

    // Only the horizontal and bottom system bar insets reach innerPadding; the top inset is left
    // to each screen's own header.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = tealBackground,
        contentWindowInsets = WindowInsets.systemBars.only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom
        ),
        bottomBar = {
            if (modo == ModoApp.PACIENTE &&
                NavegacionModo.barraPaciente(pantalla, hiloConsultorioAbierto)
            ) {
                // The highlighted destination comes from the corrected screen; a doctor-specific
                // or medical conversation highlights nothing.
                BarraNavegacion(
                    when (pantalla) {
                        is Screen.Home -> DestinoBarra.INICIO
                        is Screen.TodoPlaya -> DestinoBarra.TODO_PLAYA
                        is Screen.MisCitas -> DestinoBarra.CITAS
                        else -> if (enMensajes) DestinoBarra.MENSAJES else null
                    },
                    noLeidos
                ) { destino: DestinoBarra ->
                    when (destino) {
                        // Choosing Home also resets the tab index.
                        DestinoBarra.INICIO -> {
                            selectedTab = 0
                            currentScreen = Screen.Home
                        }
                        DestinoBarra.TODO_PLAYA -> currentScreen = Screen.TodoPlaya
                        DestinoBarra.MENSAJES -> {
                            selectedTab = 4
                            currentScreen = Screen.Conversaciones()
                        }
                        DestinoBarra.CITAS -> {
                            selectedTab = 3
                            currentScreen = Screen.MisCitas
                        }
                    }
                }
            } else if (
                modo == ModoApp.MEDICO &&
                NavegacionModo.barraMedico(pantalla, hiloConsultorioAbierto)
            ) {
                // The doctor's unread count comes from the consultorio inbox and the same
                // last-seen map the patient count uses.
                val sinLeer = MensajesLeidos.contarSinLeerMedico(
                    bandeja.datos, vistos
                )
                // Any screen not listed maps to the conversations destination.
                BarraMedico(
                    when (pantalla) {
                        is Screen.PanelMedico -> DestinoMedico.PANEL
                        is Screen.AgendaConsultorio -> DestinoMedico.CITAS
                        is Screen.Acceso -> DestinoMedico.CUENTA
                        else -> DestinoMedico.CONVERSACIONES
                    },
                    sinLeer
                ) { destino: DestinoMedico ->
                    currentScreen = when (destino) {
                        DestinoMedico.PANEL -> Screen.PanelMedico
                        DestinoMedico.CONVERSACIONES -> Screen.Conversaciones(medico = true)
                        DestinoMedico.CITAS -> Screen.AgendaConsultorio
                        DestinoMedico.CUENTA -> Screen.Acceso
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(avisos) }
    ) { innerPadding ->
        // Los avisos quedan disponibles para todas las pantallas.
        CompositionLocalProvider(LocalAvisos provides avisos) {
            // State holders are passed instead of values, so the content can both read and write
            // navigation, view mode and thread state.
            MainAppContenido(
                innerPadding, pantalla, sesionState, currentScreenState, selectedTabState, origenFichaState, rol,
                cuentaEnVistaPacienteState, medicosLocales, tituloUrgencias, onEntrarConGoogle, modo, esDueno,
                consultorioIdActual, hiloConsultorioAbiertoState, publicadosState
            )
        }
    }
}

// Versión vigente del médico según la lista publicada.
internal fun doctorVivo(publicados: State<List<Doctor>>, doctor: Doctor): Doctor =
    publicados.value.firstOrNull { it.id == doctor.id } ?: doctor

/**
 * Returns to the screen recorded as the profile's origin.
 */
internal fun volverLista(origenFicha: MutableState<Screen>, currentScreen: MutableState<Screen>) {
    currentScreen.value = origenFicha.value
}

// Los médicos de consulta reciben una pregunta; el resto, una cita.
internal fun abrirContacto(currentScreen: MutableState<Screen>, doctor: Doctor, modality: Modality = Modality.CLINIC) {
    // Doctors flagged isConsulta get the inquiry form; every other doctor gets an appointment form
    // with the given modality, which defaults to clinic.
    currentScreen.value = if (doctor.isConsulta) {
        Screen.InquiryForm(doctor)
    } else {
        Screen.AppointmentForm(doctor, modality)
    }
}

/** Ajusta el color de los íconos de la barra de estado. */
@Composable
private fun IconosBarraEstado(clara: Boolean) {
    // En modo edición (Preview) no hay ventana que ajustar.
    val vista = LocalView.current
    // In preview there is no window to adjust.
    if (vista.isInEditMode) return
    // Runs after every successful composition, so the window follows the latest value of clara.
    SideEffect {
        // When the view's context is not an Activity, there is no window and nothing is changed.
        val ventana = (vista.context as? Activity)?.window
        if (ventana != null) {
            // Íconos oscuros salvo que el fondo pida íconos claros.
            WindowCompat.getInsetsController(ventana, vista)
                .isAppearanceLightStatusBars = !clara
        }
    }
}

/** Pide el correo necesario para completar el enlace de la cuenta. */
@Composable
private fun DialogoCorreoEnlace(
    ocupado: Boolean,
    error: Int?,
    onCompletar: (String) -> Unit,
    onCerrar: () -> Unit
) {
    // rememberSaveable keeps the typed text across rotation; it is trimmed before it is submitted.
    var correo by rememberSaveable { mutableStateOf("") }
    // Outside taps and the back press cannot dismiss the dialog while a request is in flight.
    AlertDialog(
        onDismissRequest = { if (!ocupado) onCerrar() },
        confirmButton = {
            TextButton(
                onClick = { onCompletar(correo.trim()) },
                enabled = correo.isNotBlank() && !ocupado
            ) { Text("") }
        },
        dismissButton = {
            TextButton(onClick = onCerrar, enabled = !ocupado) { Text("") }
        },
        text = {
            Column {
                Text(stringResource(R.string.aviso_correo_necesario_para_enlace))
                OutlinedTextField(
                    value = correo,
                    onValueChange = { correo = it },
                    enabled = !ocupado,
                    label = { Text("") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
                // The error is drawn in red inside a polite live region, so accessibility services
                // announce it when it appears.
                if (error != null) {
                    Text(
                        stringResource(error),
                        color = emergencyRed,
                        modifier = Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite
                        }
                    )
                }
            }
        },
        title = { Text("") }
    )
}
