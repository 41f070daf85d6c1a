/*
 * Picks the one composable screen that matches the current Screen value and connects that screen's
 * callbacks to shared navigation state. The caller owns the MutableState holders: currentScreen,
 * selectedTab, origenFicha, cuentaEnVistaPaciente and hiloConsultorioAbierto. The callbacks here
 * move between screens by assigning currentScreen, often together with selectedTab or with
 * origenFicha. Read-only inputs (rol, modo, esDueno, sesion, idMedico, publicados) decide which
 * variant a branch shows. Some branches compose nothing when a session uid or doctor id is
 * missing. The profile, form and confirmation branches look up their Doctor again through
 * doctorVivo against the published list before rendering it.
 */
package com.dalverio.app

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import com.dalverio.app.data.ModoApp
import com.dalverio.app.data.NegociosRepository
import com.dalverio.app.data.PacienteSesion
import com.dalverio.app.data.PromocionesRepository
import com.dalverio.app.data.RolResuelto
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.navigation.NavegacionModo
import com.dalverio.app.ui.navigation.Screen
import com.dalverio.app.ui.screens.AccesoScreen
import com.dalverio.app.ui.screens.AgendaConsultorioScreen
import com.dalverio.app.ui.screens.AltaAparicionScreen
import com.dalverio.app.ui.screens.AppointmentFormScreen
import com.dalverio.app.ui.screens.BlogSemanalScreen
import com.dalverio.app.ui.screens.CauseBlogScreen
import com.dalverio.app.ui.screens.CauseDetailScreen
import com.dalverio.app.ui.screens.ConocerCausaScreen
import com.dalverio.app.ui.screens.ConversacionesScreen
import com.dalverio.app.ui.screens.CuentaMedicoScreen
import com.dalverio.app.ui.screens.FavoritosScreen
import com.dalverio.app.ui.screens.HomeScreen
import com.dalverio.app.ui.screens.InquiryFormScreen
import com.dalverio.app.ui.screens.MessageSentScreen
import com.dalverio.app.ui.screens.MisCitasScreen
import com.dalverio.app.ui.screens.PanelMedicoScreen
import com.dalverio.app.ui.screens.ResultsScreen
import com.dalverio.app.ui.screens.SpecialistProfileScreen
import com.dalverio.app.ui.screens.TodoPlayaScreen
import com.dalverio.app.ui.screens.membresia.ComprobanteScreen
import com.dalverio.app.ui.screens.membresia.MembresiaScreen

/**
 * Renderiza el bloque `when` de la pantalla actual de MainApp.
 */
internal class MainAppPantallaContent(
    private val pantalla: Screen,
    private val currentScreen: MutableState<Screen>,
    private val selectedTab: MutableState<Int>,
    private val origenFicha: MutableState<Screen>,
    private val rol: RolResuelto,
    private val cuentaEnVistaPaciente: MutableState<String>,
    private val medicosLocales: String,
    private val tituloUrgencias: String,
    private val onEntrarConGoogle: (Intent) -> Unit,
    private val modo: ModoApp,
    private val esDueno: Boolean,
    private val sesion: State<PacienteSesion?>,
    private val idMedico: String?,
    private val hiloConsultorioAbierto: MutableState<Boolean>,
    private val publicados: State<List<Doctor>>,
) {
    /**
     * Content switches on the constructor's pantalla, not on currentScreen.value, so what one
     * instance shows is fixed when it is built. Its callbacks only record the next target in
     * currentScreen.
     */
    @Composable
    fun Content() {
        // Binding pantalla to screen smart-casts it inside the is branches, which is how fields
        // such as notaId, hilo, soloNegocio and doctor are reached.
        when (val screen = pantalla) {
            // Home keeps the tab index in step with tab-linked targets: 2 goes with Emergencies
            // and 1 with Favoritos. A category click carries both the category's name and id into
            // Results, so the list can show the title and filter by id.
            Screen.Home -> HomeScreen(
                onCategoryClick = { category ->
                    currentScreen.value = Screen.Results(
                        categoryTitle = category.name,
                        categoryId = category.id,
                    )
                },
                onUrgencyClick = {
                    selectedTab.value = 2
                    currentScreen.value = Screen.Emergencies
                },
                onCauseClick = { currentScreen.value = Screen.CauseDetail },
                onDoctorClick = { doctor ->
                    origenFicha.value = pantalla
                    currentScreen.value = Screen.SpecialistProfile(doctor)
                },
                onBlogClick = { notaId ->
                    currentScreen.value = Screen.BlogSemanal(notaId)
                },
                onContactClick = { doctor -> abrirContacto(currentScreen, doctor) },
                onAccesoClick = { currentScreen.value = Screen.Acceso },
                onFavoritosClick = {
                    selectedTab.value = 1
                    currentScreen.value = Screen.Favoritos
                },
                onQuieroAparecerClick = { currentScreen.value = Screen.AltaAparicion() },
                onAltaClick = if (rol.modo == ModoApp.MEDICO) {
                    { cuentaEnVistaPaciente.value = "" }
                } else {
                    // onAltaClick exists only when the resolved role's mode is MEDICO, and then it
                    // sets cuentaEnVistaPaciente to an empty string. In any other mode HomeScreen
                    // gets null for this callback.
                    null
                },
            )
            is Screen.AltaAparicion -> {
                // Alta de aparición: desde el Home o desde Todo Playa; requiere sesión.
                val uid = sesion.value?.uid
                // With no signed-in uid this branch composes nothing and currentScreen stays on
                // AltaAparicion. The email is not required in the same way: it falls back to an
                // empty string.
                if (uid != null) {
                    AltaAparicionScreen(
                        uid = uid,
                        correo = sesion.value?.email ?: "",
                        negocio = screen.soloNegocio,
                        volver = {
                            // Alta de negocio → al directorio Todo Playa; el resto → al Home.
                            currentScreen.value = if (screen.soloNegocio) Screen.TodoPlaya else Screen.Home
                        },
                    )
                }
            }
            // Back goes to PanelMedico, which is also where the onCausa action opens this screen.
            Screen.ConocerCausa -> {
                ConocerCausaScreen(
                    onBack = { currentScreen.value = Screen.PanelMedico },
                )
            }
            // Both cause screens go back to Home and forward to a Results screen built from
            // medicosLocales alone, so every other Results field keeps its default.
            Screen.CauseDetail -> CauseDetailScreen(
                onBack = { currentScreen.value = Screen.Home },
                onExplorar = {
                    // Tras enterarse, va directo a la lista de médicos locales para contactar.
                    currentScreen.value = Screen.Results(medicosLocales)
                },
            )
            Screen.CauseBlog -> CauseBlogScreen(
                onBack = { currentScreen.value = Screen.Home },
                onExploreDoctors = { currentScreen.value = Screen.Results(medicosLocales) },
            )
            is Screen.BlogSemanal -> BlogSemanalScreen(
                notaId = screen.notaId,
                onBack = { currentScreen.value = Screen.Home },
                onNotaClick = { otraId -> currentScreen.value = Screen.BlogSemanal(otraId) },
            )
            is Screen.Results -> ResultsScreen(
                title = screen.categoryTitle,
                categoriaId = screen.categoryId,
                ubicacion = screen.searchQuery,
                isEmergencyOnly = false,
                onBack = { currentScreen.value = Screen.Home },
                onDoctorClick = { doctor ->
                    origenFicha.value = pantalla
                    currentScreen.value = Screen.SpecialistProfile(doctor)
                },
                onContactClick = { doctor -> abrirContacto(currentScreen, doctor) },
            )
            // The emergency list reuses ResultsScreen with isEmergencyOnly true, tituloUrgencias
            // as its title, and no category or location. Its profile and contact callbacks match
            // the regular list except for the forced HOME modality.
            Screen.Emergencies -> ResultsScreen(
                title = tituloUrgencias,
                isEmergencyOnly = true,
                onBack = { currentScreen.value = Screen.Home },
                onDoctorClick = { doctor ->
                    origenFicha.value = pantalla
                    currentScreen.value = Screen.SpecialistProfile(doctor)
                },
                onContactClick = { doctor ->
                    // En urgencias el contacto va con la modalidad HOME.
                    abrirContacto(currentScreen, doctor, modality = Modality.HOME)
                },
            )
            // Each collectAsState below subscribes to repository state, so this branch recomposes
            // whenever the promotions, the loading flag, the network error or the business map
            // changes.
            Screen.TodoPlaya -> {
                // Directorio "Todo Playa": las promociones visibles y sus categorías.
                val promociones by PromocionesRepository.promociones.collectAsState()
                val promosCargando by PromocionesRepository.cargando.collectAsState()
                val promosErrorRed by PromocionesRepository.error.collectAsState()
                // negociosPorId is keyed by business uid. In the filter below, a promo whose uid
                // has no entry gives null?.suspendido, which is null, and null == false is false.
                // That promo is therefore hidden exactly like one whose business is suspended.
                val negociosPorId by NegociosRepository.porId.collectAsState()

                // La promo aparece solo si su negocio existe y no está suspendido. Las promos
                //  sin negocioUid no se filtran.
                val promosVisibles = promociones.filter { promo ->
                    if (promo.negocioUid.isBlank()) true
                    else negociosPorId[promo.negocioUid]?.suspendido == false
                }
                // Categories come only from visible promos. For example, categories ["Café", "",
                // "Bar", "Café"] become ["Bar", "Café"]: the blank is dropped, the duplicate
                // merged, and the rest sorted in natural String order.
                val categorias = promosVisibles
                    .map { it.categoria }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted()
                // The screen receives the filtered promo list but the whole negociosPorId map.
                // Before the chat with a business opens, origenFicha records this screen and the
                // business is converted with comoDestinatarioDeChat.
                TodoPlayaScreen(
                    promociones = promosVisibles,
                    categorias = categorias,
                    negociosPorId = negociosPorId,
                    cargando = promosCargando,
                    errorRed = promosErrorRed,
                    onAgregarPromocion = {
                        // Promoción nueva: el mismo alta del Home, solo para negocio.
                        currentScreen.value = Screen.AltaAparicion(soloNegocio = true)
                    },
                    onEscribirNegocio = { negocio ->
                        // Escribirle al negocio abre el chat del paciente con él.
                        origenFicha.value = pantalla
                        currentScreen.value = Screen.Conversaciones(
                            doctor = negocio.comoDestinatarioDeChat(),
                        )
                    },
                )
            }
            // Leaving Favoritos to explore resets the pair tab 0 and Home, the same pair that
            // MisCitas back and the MessageSent home action set.
            Screen.Favoritos -> FavoritosScreen(
                onDoctorClick = { doctor ->
                    origenFicha.value = pantalla
                    currentScreen.value = Screen.SpecialistProfile(doctor)
                },
                onContactClick = { doctor -> abrirContacto(currentScreen, doctor) },
                onExplorar = {
                    selectedTab.value = 0
                    currentScreen.value = Screen.Home
                },
            )
            // The chat link opens the appointment's thread by its conversacionId without passing
            // medico, so that Conversaciones field keeps its default.
            Screen.MisCitas -> MisCitasScreen(
                onBack = {
                    selectedTab.value = 0
                    currentScreen.value = Screen.Home
                },
                onIrChat = { cita ->
                    // Al hilo de esa cita.
                    currentScreen.value = Screen.Conversaciones(hilo = cita.conversacionId)
                },
                onEntrarConGoogle = onEntrarConGoogle,
            )
            // This branch splits on modo, whereas Home checks rol.modo, so the two can differ if
            // those values disagree.
            Screen.Acceso -> if (modo == ModoApp.MEDICO) {
                // The management slot is a lambda that composes CuentaOwnerSlot with idMedico and
                // currentScreen, and it is passed only when esDueno is true. onVistaPaciente
                // copies the session uid into cuentaEnVistaPaciente, or an empty string when there
                // is no session.
                CuentaMedicoScreen(
                    contenidoGestion = if (esDueno) {
                        { CuentaOwnerSlot(idMedico, currentScreen) }
                    } else {
                        null
                    },
                    // Pasa a ver la app como paciente con su cuenta.
                    onVistaPaciente = {
                        cuentaEnVistaPaciente.value = sesion.value?.uid ?: ""
                    },
                )
            } else {
                // Both back and a successful sign-in send the user to NavegacionModo.inicio(modo)
                // rather than to a fixed screen, so the start screen depends on the mode.
                AccesoScreen(
                    onBack = { currentScreen.value = NavegacionModo.inicio(modo) },
                    onEntrarConGoogle = onEntrarConGoogle,
                    onAccesoExitoso = { currentScreen.value = NavegacionModo.inicio(modo) },
                    contenido = if (modo == ModoApp.MEDICO && esDueno) {
                        { AccesoOwnerSlot(idMedico, currentScreen) }
                    } else {
                        null
                    },
                )
            }
            Screen.Membresia -> {
                // Membresía: solo se muestra con un médico identificado.
                // No médico id means nothing is composed for Membresia. The state stays as it is
                // until a new content instance brings an id.
                if (idMedico != null) {
                    // Back from the membership screen goes to Acceso, and each payment opens
                    // Comprobante carrying that pago. Comprobante's back returns to Membresia,
                    // which again needs a non-null idMedico to render.
                    MembresiaScreen(
                        uidMedico = idMedico,
                        onBackClick = { currentScreen.value = Screen.Acceso },
                        onVerComprobante = { pago -> currentScreen.value = Screen.Comprobante(pago) },
                    )
                }
            }
            is Screen.Comprobante -> ComprobanteScreen(
                pago = screen.pago,
                nombreRespaldo = "",
                onBack = { currentScreen.value = Screen.Membresia },
            )
            // La bandeja se abre por rol: el médico pasa su id; el paciente, null.
            //  El key reinicia la pantalla al cambiar de hilo o de filtro.
            is Screen.Conversaciones -> key(screen.hilo, screen.soloPendientes) {
                // The medico flag chooses the back target and whether idMedico is sent as
                // uidMedico. onHiloConsultorioChange copies the open or closed thread state into
                // hiloConsultorioAbierto for the caller. A change only to doctor or medico, with
                // the same hilo and soloPendientes, keeps the previous screen state because the
                // key ignores those fields.
                ConversacionesScreen(
                    esMedico = screen.medico,
                    doctorDestino = screen.doctor,
                    onBackClick = {
                        currentScreen.value = if (screen.medico) {
                            Screen.PanelMedico
                        } else {
                            Screen.Home
                        }
                    },
                    onIrALogin = onEntrarConGoogle,
                    onHiloConsultorioChange = { abierto -> hiloConsultorioAbierto.value = abierto },
                    uidMedico = if (screen.medico) idMedico else null,
                    hiloInicial = screen.hilo,
                    soloPendientesInicial = screen.soloPendientes,
                )
            }
            // Panel del médico → bandeja · agenda · conocer/alta · acceso.
            Screen.PanelMedico -> if (idMedico != null) {
                // Every chat entry point here sets medico to true, so back from the inbox returns
                // to this panel. A reply opens one thread by hilo, while the pending view opens
                // the inbox filtered with soloPendientes and no thread.
                PanelMedicoScreen(
                    onResponder = { hilo ->
                        currentScreen.value = Screen.Conversaciones(medico = true, hilo = hilo)
                    },
                    onVerPendientes = {
                        currentScreen.value = Screen.Conversaciones(medico = true, soloPendientes = true)
                    },
                    onCitas = { currentScreen.value = Screen.AgendaConsultorio },
                    onCausa = { currentScreen.value = Screen.ConocerCausa },
                    onCuenta = { currentScreen.value = Screen.Acceso },
                )
            }
            // Agenda del consultorio.
            Screen.AgendaConsultorio -> if (idMedico != null) {
                // The doctor's id doubles as consultorioId. Each appointment's chat link opens the
                // doctor-side thread named by its conversacionId.
                AgendaConsultorioScreen(
                    consultorioId = idMedico,
                    onIrChat = { cita ->
                        currentScreen.value = Screen.Conversaciones(medico = true, hilo = cita.conversacionId)
                    },
                )
            }
            is Screen.SpecialistProfile -> {
                // doctorVivo receives the published list and the doctor carried by the screen. Its
                // result is used for display and for every callback below, so later screens carry
                // that value rather than screen.doctor.
                val doctor = doctorVivo(publicados, screen.doctor)
                // Back is handed to volverLista with origenFicha, which holds whichever list or
                // directory screen last opened a profile.
                SpecialistProfileScreen(
                    doctor = doctor,
                    initialModality = screen.initialModality,
                    onBackClick = { volverLista(origenFicha, currentScreen) },
                    onContactarEnterado = { modality -> abrirContacto(currentScreen, doctor, modality) },
                    // El paciente escribe desde el perfil del médico.
                    onEscribirMensaje = {
                        currentScreen.value = Screen.Conversaciones(doctor = doctor)
                    },
                    onIrALogin = onEntrarConGoogle,
                )
            }
            is Screen.AppointmentForm -> {
                // The form and the screens it leads to all receive the same resolved doctor.
                val doctor = doctorVivo(publicados, screen.doctor)
                // Back rebuilds SpecialistProfile with screen.modality, so the profile reopens on
                // the modality the form was started with. On success the four submitted values are
                // ignored and navigation goes straight to the chat with the doctor.
                AppointmentFormScreen(
                    doctor = doctor,
                    initialModality = screen.modality,
                    onBack = { currentScreen.value = Screen.SpecialistProfile(doctor, screen.modality) },
                    onSubmitSuccess = { _, _, _, _ ->
                        // El pedido va al chat con el médico.
                        currentScreen.value = Screen.Conversaciones(doctor = doctor)
                    },
                    onEntrarConGoogle = onEntrarConGoogle,
                )
            }
            is Screen.InquiryForm -> {
                val doctor = doctorVivo(publicados, screen.doctor)
                // Back rebuilds the profile without a modality, so initialModality takes its
                // default. A successful inquiry also lands in the patient's chat with the doctor.
                InquiryFormScreen(
                    doctor = doctor,
                    onBack = { currentScreen.value = Screen.SpecialistProfile(doctor) },
                    onSubmitSuccess = { _ ->
                        currentScreen.value = Screen.Conversaciones(doctor = doctor)
                    },
                    onEntrarConGoogle = onEntrarConGoogle,
                )
            }
            is Screen.MessageSent -> {
                val doctor = doctorVivo(publicados, screen.doctor)
                // The home action resets tab 0 together with Home. onVerCitaClick receives
                // onEntrarConGoogle itself, so that button runs the same Intent-based sign-in
                // callback that the other screens get.
                MessageSentScreen(
                    doctor = doctor,
                    patientName = screen.patientName,
                    preferredDate = screen.preferredDate,
                    preferredTime = screen.preferredTime,
                    modality = screen.modality,
                    onHomeClick = {
                        selectedTab.value = 0
                        currentScreen.value = Screen.Home
                    },
                    onVerCitaClick = onEntrarConGoogle,
                )
            }
        }
    }

}
