/*
 * Composes the owner's membership screen and a smaller entry card, both built on the same data
 * holder from recordarDatosMembresia. That holder listens to the payments and the subscription of
 * a uid, and rereads the clock and the locally saved payment start whenever the app resumes. The
 * screen shows an error card, a loading card or MembresiaContenido, checked in that order. Paying
 * runs through estadoPagar: onPagar launches membresiaPagoLaunch, which receives that state. When
 * the state turns Listo, a LaunchedEffect opens the checkout, stores the start time and refreshes
 * the data.
 */
package com.dalverio.app.ui.screens.membresia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dalverio.app.R
import com.dalverio.app.data.pagos.AbrirPago
import com.dalverio.app.data.pagos.ClienteCrearPreferencia
import com.dalverio.app.data.pagos.CreadorPreferencia
import com.dalverio.app.data.pagos.FuentePagos
import com.dalverio.app.data.pagos.FuenteSuscripcion
import com.dalverio.app.data.pagos.MembresiaWeb
import com.dalverio.app.data.pagos.PagoIniciadoLocal
import com.dalverio.app.data.pagos.PagoMembresia
import com.dalverio.app.data.pagos.PagosMembresiaRepository
import com.dalverio.app.data.pagos.PreciosPlanes
import com.dalverio.app.data.pagos.SuscripcionDoctor
import com.dalverio.app.data.pagos.SuscripcionRepository
import com.dalverio.app.ui.theme.FondoSuave
import com.dalverio.app.ui.theme.darkBlueText
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Membresía del dueño: estado, pago (hoja de planes → checkout en el navegador), historial y
 * acceso a los comprobantes ([onVerComprobante] recibe el pago de la fila elegida).
 */
@Composable
fun MembresiaScreen(
    uidMedico: String,
    onBackClick: () -> Unit,
    onVerComprobante: (PagoMembresia) -> Unit,
    creador: CreadorPreferencia = remember { ClienteCrearPreferencia.predeterminado() },
) {
    val contexto = LocalContext.current
    // datos is a new snapshot built from remembered state on every recomposition, so its fields
    // always reflect the latest listener results.
    val datos = recordarDatosMembresia(uidMedico)
    // Kept as a MutableState object rather than a delegate so the same holder can be handed to
    // membresiaPagoLaunch and written from a coroutine.
    val estadoPagar = remember { mutableStateOf<EstadoPagar>(EstadoPagar.Inactivo) }
    // One remembered AtomicBoolean is shared by every membresiaPagoLaunch call from this screen,
    // so what it records survives recompositions and repeated taps.
    val enCurso = remember { AtomicBoolean(false) }
    var hojaVisible by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so payment coroutines still running when the screen
    // leaves are cancelled with it.
    val alcance = rememberCoroutineScope()
    // pagar is read once per composition and is the key of the effect below, so each change of the
    // payment state restarts that effect.
    val pagar = estadoPagar.value

    // Link listo: se abre el checkout y se guarda la hora de inicio (la ventana de pago pendiente).
    LaunchedEffect(pagar) {
        // Only Listo acts here; a restart caused by Inactivo or Fallo does nothing.
        if (pagar is EstadoPagar.Listo) {
            // If the browser can't be opened, the state becomes Fallo(GENERICO) and hojaVisible is
            // left as it was.
            if (AbrirPago.abrir(contexto, pagar.url)) {
                // The start time is saved before datos.actualizar() runs, because actualizar calls
                // refrescar, which rereads PagoIniciadoLocal and so picks up this new value.
                PagoIniciadoLocal.guardar(contexto, uidMedico, System.currentTimeMillis())
                hojaVisible = false
                // Going back to Inactivo changes the effect key, so a later Listo restarts the
                // effect even if it carries the same url.
                estadoPagar.value = EstadoPagar.Inactivo
                // Refreshes the clock and the start time; the listeners are only re-subscribed if
                // the last load had failed.
                datos.actualizar()
            } else {
                estadoPagar.value = EstadoPagar.Fallo(MensajePago.GENERICO)
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(FondoSuave)
            .verticalScroll(rememberScrollState()),
    ) {
        CabeceraMembresia(
            sobretitulo = stringResource(R.string.pagos_titulo),
            titulo = stringResource(R.string.pagos_estado_titulo),
            onBack = onBackClick,
        )
        Column(
            Modifier
                .padding(16.dp)
                .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ui() is null until the data is ready and selects the loading card below.
            val ui = datos.ui()
            // The error is checked first, so a load failure shows the retry card even when some
            // data has already arrived.
            when {
                // The error content receives datos.actualizar as its retry action, which
                // re-subscribes because error is true in this branch.
                datos.error -> TarjetaPago { MembresiaContenidoErrorContent(datos.actualizar)(this) }
                ui == null -> TarjetaPago(contenido = CargaMembresia.contenido)
                else -> MembresiaContenido(
                    ui = ui,
                    pagar = pagar,
                    hojaVisible = hojaVisible,
                    planes = PreciosPlanes.RESPALDO,
                    onAccion = { accion ->
                        if (accion == AccionMembresia.ACTUALIZAR) {
                            // Every action other than ACTUALIZAR opens the plan sheet.
                            datos.actualizar()
                        } else {
                            // Un fallo anterior no se arrastra a la hoja nueva.
                            if (pagar is EstadoPagar.Fallo) estadoPagar.value = EstadoPagar.Inactivo
                            hojaVisible = true
                        }
                    },
                    onFila = { fila -> datos.pagos?.firstOrNull { it.id == fila.id }?.let(onVerComprobante) },
                    onWeb = { MembresiaWeb.abrir(contexto) },
                    onPagar = { plan -> alcance.launch { membresiaPagoLaunch(plan, creador, enCurso, estadoPagar) } },
                    onCerrarHoja = { hojaVisible = false },
                )
            }
        }
    }
}

/** Tarjeta de entrada a la membresía en la cuenta del dueño, con el chip del estado. */
@Composable
fun EntradaMembresia(idMedico: String, onAbrir: () -> Unit) {
    // Each call sets up its own listeners for idMedico; the card shows no chip while loading or
    // after an error, because ui stays null then.
    val ui = recordarDatosMembresia(idMedico).ui()
    TarjetaPago(onClick = onAbrir) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.pagos_titulo),
                modifier = Modifier.weight(1f),
                color = darkBlueText,
                style = MaterialTheme.typography.titleMedium,
            )
            if (ui != null) ChipDeMembresia(ui)
        }
    }
}

/**
 * Suscribe los pagos y la suscripción de [uid] mientras esté en composición, con el reloj y el
 * inicio local del pago, que se releen al volver a primer plano (después del navegador).
 * `actualizar` relee ambos y, tras un error de carga, vuelve a suscribir.
 */
@Composable
internal fun recordarDatosMembresia(
    uid: String,
    pagos: FuentePagos = PagosMembresiaRepository,
    suscripcion: FuenteSuscripcion = SuscripcionRepository,
): DatosMembresia {
    val contexto = LocalContext.current
    // null means nothing has been received yet, which is different from an empty list of payments.
    val listaPagos = remember { mutableStateOf<List<PagoMembresia>?>(null) }
    val suscripcionDoctor = remember { mutableStateOf<SuscripcionDoctor?>(null) }
    // A separate flag is needed because a finished read can still leave suscripcionDoctor null
    // when there is no subscription.
    val suscripcionLeida = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // ciclo is a key of the listener effect: incrementing it disposes the listeners and registers
    // them again.
    var ciclo by remember { mutableIntStateOf(0) }
    // The clock is frozen between refreshes; only refrescar moves it, so anything derived from
    // ahoraMs does not tick on its own.
    var ahoraMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on uid, so switching accounts reads that account's stored start time; otherwise only
    // refrescar updates it.
    var pagoIniciadoEn by remember(uid) { mutableStateOf(PagoIniciadoLocal.leer(contexto, uid)) }

    // Restarts whenever uid or ciclo changes; EscuchaMembresia receives both sources and the four
    // state holders that the listeners report into.
    DisposableEffect(
        uid,
        ciclo,
        effect = EscuchaMembresia(pagos, uid, suscripcion, listaPagos, suscripcionDoctor, suscripcionLeida, error),
    )

    // Writes only remembered state, so the copy captured by the observer below keeps working after
    // later recompositions.
    val refrescar = {
        ahoraMs = System.currentTimeMillis()
        pagoIniciadoEn = PagoIniciadoLocal.leer(contexto, uid)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle and uid, so a new uid registers an observer whose refrescar reads that
    // uid.
    DisposableEffect(lifecycle, uid) {
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) refrescar()
        }
        lifecycle.addObserver(observador)
        // The effect's disposal result is built from the same lifecycle and observer that were
        // just added.
        MembresiaDisposeObserver(lifecycle, observador)
    }

    // actualizar always calls refrescar, but bumps ciclo only after an error, so a working
    // subscription is not torn down on a plain refresh.
    return DatosMembresia(
        pagos = listaPagos.value,
        suscripcion = suscripcionDoctor.value,
        suscripcionLeida = suscripcionLeida.value,
        error = error.value,
        ahoraMs = ahoraMs,
        pagoIniciadoEn = pagoIniciadoEn,
        actualizar = {
            refrescar()
            if (error.value) ciclo++
        },
    )
}
