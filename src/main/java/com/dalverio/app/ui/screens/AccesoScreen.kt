/*
 * Builds the sign-in screen and its reusable sign-in card. AccesoScreen lays out a scrolling
 * column with a green header, an optional block supplied by the caller, and the card;
 * TarjetaAcceso holds all the sign-in state. The card reads the session from PacientesRepository:
 * a non-null session shows the account with sign-out and delete buttons, and null shows the
 * sign-in flow. That flow moves between three views (method choice, email form and link-sent
 * confirmation) driven by mostrarCorreo and correoEnviado, with an optional paste-link field under
 * both email views. Repository calls report back through callbacks that clear the busy flags
 * enviandoCorreo and completandoEnlace, which disable the email-view buttons while a request runs.
 */
package com.dalverio.app.ui.screens

import android.content.ActivityNotFoundException
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.dalverio.app.R
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.EsperaAcceso
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.data.Registro
import com.dalverio.app.ui.components.BotonEliminarCuenta
import com.dalverio.app.ui.components.BotonPrincipal
import com.dalverio.app.ui.components.BotonSecundario
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.*
import kotlinx.coroutines.delay

/** Inicio de sesión: Google o enlace mágico por correo. */
@Composable
fun AccesoScreen(
    onBack: () -> Unit,
    onEntrarConGoogle: (android.content.Intent) -> Unit,
    onAccesoExitoso: () -> Unit = {},
    mostrarVolver: Boolean = true,
    contenido: (@Composable () -> Unit)? = null
) {
    val scrollState = rememberScrollState()

    // imePadding comes before verticalScroll so the scrollable area shrinks above the keyboard and
    // a focused field can still be scrolled into view; the bottom padding follows the scroll
    // modifier, so it adds space after the card inside the scrolled content rather than outside
    // it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TealBackground)
            .imePadding()
            .verticalScroll(scrollState)
            .padding(bottom = 24.dp)
    ) {
        // The variant is asserted with !!, so the ACCESO entry must define one or composition
        // throws. The back arrow is passed only when mostrarVolver is true; passing null hides it.
        EncabezadoVerde(
            variante = PantallaEncabezado.ACCESO.variante!!,
            titulo = stringResource(R.string.tu_cuenta),
            sobretitulo = stringResource(R.string.acceso_kicker),
            onBack = if (mostrarVolver) onBack else null,
            acciones = {
                Icon(
                    Icons.Default.AccountCircle,
                    contentDescription = null
                )
            }
        )

        Spacer(Modifier.height(20.dp))

        // Caller content sits above the card with the same 20 dp side inset; when it is null
        // nothing is emitted and the card follows the spacer directly.
        if (contenido != null) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 12.dp)
            ) { contenido() }
        }

        // kicker, titulo and bajada are not passed here, so the card falls back to its own string
        // resources for them.
        TarjetaAcceso(
            onEntrarConGoogle = onEntrarConGoogle,
            modifier = Modifier.padding(horizontal = 20.dp),
            onAccesoExitoso = onAccesoExitoso
        )
    }
}

/**
 * Tarjeta de acceso con Google y enlace por correo; si ya hay sesión muestra la cuenta activa.
 */
@Composable
fun TarjetaAcceso(
    onEntrarConGoogle: (android.content.Intent) -> Unit,
    modifier: Modifier = Modifier,
    kicker: String? = null,
    titulo: String? = null,
    bajada: String? = null,
    onAccesoExitoso: () -> Unit = {}
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // collectAsState makes the card recompose each time the repository's session flow emits; the
    // choice between the account view and the sign-in flow depends only on this value.
    val sesion by PacientesRepository.sesion.collectAsState()

    // Values kept with rememberSaveable (view choice, typed address, sent state, paste toggle,
    // last send time) survive rotation and activity recreation, while the busy flags, error text
    // and pasted link use remember and return to their defaults when the activity is recreated.
    var mostrarCorreo by rememberSaveable { mutableStateOf(false) }
    var correo by rememberSaveable { mutableStateOf("") }
    var enviandoCorreo by remember { mutableStateOf(false) }
    var correoEnviado by rememberSaveable { mutableStateOf(false) }
    var mensajeError by remember { mutableStateOf<String?>(null) }
    var mostrarPegarEnlace by rememberSaveable { mutableStateOf(false) }
    var enlaceManual by remember { mutableStateOf("") }
    var completandoEnlace by remember { mutableStateOf(false) }
    var errorCorreo by remember { mutableStateOf(false) }
    // true mientras el selector de Google está abierto; vuelve a false en ON_RESUME.
    var googlePendiente by remember { mutableStateOf(false) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Keyed on the lifecycle, so the observer is re-registered if the owner changes and removed
    // when the card leaves composition. The Google picker is a separate activity, so returning
    // from it, whether or not the user picked an account, resumes this one and re-enables the
    // Google button.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) googlePendiente = false
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Recalcula cada segundo la espera restante a partir del último envío.
    var ultimoEnvioMs by rememberSaveable { mutableStateOf(0L) }
    // segundosEspera itself is not saved, but ultimoEnvioMs is, so after recreation the effect
    // recomputes the remaining wait and a countdown in progress resumes instead of restarting.
    var segundosEspera by remember { mutableStateOf(0) }
    LaunchedEffect(ultimoEnvioMs) {
        // The do-while runs at least once, so a value is computed on first composition even with
        // ultimoEnvioMs at its initial 0. It then ticks once a second and stops when EsperaAcceso
        // reports no positive wait; a new send changes the key, cancelling this coroutine and
        // starting a fresh one.
        do {
            segundosEspera = EsperaAcceso.segundos(
                ultimoEnvioMs,
                System.currentTimeMillis()
            )
            if (segundosEspera > 0) delay(1_000)
        } while (segundosEspera > 0)
    }
    // Atrás cierra primero el enlace pegado y luego el formulario de correo.
    val volverPosible =
        sesion == null && (mostrarCorreo || mostrarPegarEnlace || enviandoCorreo || completandoEnlace)
    // Enabled only with no session and some email view or request active; otherwise back falls
    // through to outer handlers such as navigation. During a send or link completion it stays
    // enabled but returns early, so back is consumed and the user cannot leave mid-request.
    BackHandler(enabled = volverPosible) {
        if (enviandoCorreo || completandoEnlace) return@BackHandler
        when {
            // The else branch resets correoEnviado together with mostrarCorreo so reopening email
            // starts at the form, not the confirmation; the typed address is kept.
            mostrarPegarEnlace -> { mostrarPegarEnlace = false; enlaceManual = "" }
            else -> { mostrarCorreo = false; correoEnviado = false }
        }
        mensajeError = null
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LightGrayBorder)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            if (sesion != null) {
                // sesion is a delegated property, so Kotlin cannot smart-cast it after the null
                // check; the local copy is still nullable, hence the !! on its first use, after
                // which usuario is smart-cast for the rest of the block.
                val usuario = sesion
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A non-blank photo URL is loaded into a 48 dp circle; otherwise a tinted
                    // circle of the same size with the account icon keeps the row layout
                    // identical.
                    if (usuario!!.fotoUrl.isNotBlank()) {
                        AsyncImage(
                            model = usuario.fotoUrl,
                            contentDescription = usuario.nombre,
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(TealLight),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.AccountCircle,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = TealPrimary
                            )
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The display name comes from ConsultorioLogica with null as its first
                        // argument; when the result is blank the generic account title is shown
                        // instead.
                        val nombreUsuario = ConsultorioLogica.nombreParaConversacion(
                            null,
                            usuario.nombre
                        )
                        Text(
                            text = nombreUsuario.ifBlank {
                                stringResource(R.string.tu_cuenta)
                            },
                            color = DarkBlueText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The email line is omitted for a blank address, so the name then sits
                        // alone in the column.
                        if (usuario.email.isNotBlank()) {
                            Text(
                                text = usuario.email,
                                color = GrayText,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = VerdeTexto
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.acceso_sesion_activa),
                        color = VerdeTexto,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Sign-out only calls the repository; the card switches to the sign-in flow when
                // the session flow emits null, not from any local state.
                OutlinedButton(
                    onClick = { PacientesRepository.salir() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, LightGrayBorder)
                ) {
                    Text(stringResource(R.string.cerrar_sesion))
                }
                Spacer(Modifier.height(24.dp))
                BotonEliminarCuenta(modifier = Modifier.fillMaxWidth())
            } else {
                // Launches the Google sign-in intent from the repository. intentEntrar is called
                // on every tap, even while a picker is already pending.
                val googleASeguir = {
                    mensajeError = null
                    val intent = PacientesRepository.intentEntrar()
                    if (intent == null || googlePendiente) {
                        // A pending picker turns a repeated tap into a silent no-op; only a
                        // missing intent shows the error. Example: a quick double tap launches
                        // once, because the first tap sets googlePendiente before the second
                        // arrives.
                        if (intent == null) {
                            mensajeError = context.getString(R.string.aviso_google_no_entro)
                        }
                    } else {
                        // Pending is set before launching so the button disables at once; it is
                        // cleared on the next ON_RESUME or, below, when no activity can handle the
                        // intent.
                        googlePendiente = true
                        try {
                            onEntrarConGoogle(intent)
                        } catch (e: ActivityNotFoundException) {
                            // The failure is logged and the button re-enabled so the user can
                            // retry or switch to email.
                            Registro.advertencia("acceso.google_no_disponible", e)
                            googlePendiente = false
                            mensajeError = context.getString(R.string.aviso_google_no_entro)
                        }
                    }
                }
                // The guard repeats the send button's enabled conditions because the keyboard Send
                // action calls this lambda directly and does not check the button's habilitado.
                val enviarCorreo = {
                    if (!enviandoCorreo && !completandoEnlace && segundosEspera == 0 && correo.isNotBlank()) {
                        focusManager.clearFocus()
                        enviandoCorreo = true
                        mensajeError = null
                        errorCorreo = false
                        // The address goes to the repository as typed; only after success is the
                        // stored value trimmed, so the confirmation text and any retry use the
                        // trimmed form.
                        PacientesRepository.enviarEnlaceCorreo(correo, context) { ok, errorId ->
                            enviandoCorreo = false
                            if (ok) {
                                correo = correo.trim()
                                correoEnviado = true
                                // Cambiar la clave relanza el LaunchedEffect de la espera.
                                ultimoEnvioMs = System.currentTimeMillis()
                                // Setting 30 at once disables the retry button in the same frame,
                                // before the relaunched effect replaces it with the value from
                                // EsperaAcceso.
                                segundosEspera = 30
                            } else if (errorId != null) {
                                mensajeError = context.getString(errorId)
                                errorCorreo = errorId == R.string.aviso_correo_invalido
                            }
                        }
                    }
                }
                // The optional kicker is uppercased and shown only in the method-choice view.
                if (kicker != null && !mostrarCorreo) {
                    Text(
                        text = kicker.uppercase(),
                        color = TealPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // Priority runs sent, then email form, then caller title, then default. Example:
                // after a successful send both mostrarCorreo and correoEnviado are true, and the
                // first match wins, giving the check-your-email title.
                val tituloMostrado = when {
                    correoEnviado -> stringResource(R.string.acceso_revisa_correo)
                    mostrarCorreo -> stringResource(R.string.acceso_por_correo)
                    titulo != null -> titulo
                    else -> stringResource(R.string.acceso_titulo)
                }
                Text(
                    text = tituloMostrado,
                    color = DarkBlueText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                // Once sent, the subtitle embeds the trimmed address the link was sent to; the
                // caller's bajada applies only to the method-choice view.
                val bajadaMostrada = when {
                    correoEnviado -> stringResource(R.string.acceso_destino_enlace, correo)
                    mostrarCorreo -> stringResource(R.string.acceso_correo_ayuda)
                    bajada != null -> bajada
                    else -> stringResource(R.string.acceso_elegir_metodo)
                }
                Text(
                    text = bajadaMostrada,
                    color = TextoSuave,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )

                mensajeError?.let { mensaje ->
                    Spacer(Modifier.height(12.dp))
                    // The polite live region makes screen readers announce new error text without
                    // moving focus.
                    Text(
                        text = mensaje,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = EmergencyRed,
                        fontSize = 14.sp
                    )
                }

                Spacer(Modifier.height(24.dp))

                // Three views: method choice when the email flow is closed, confirmation after a
                // send, and otherwise the address form.
                if (!mostrarCorreo) {
                    // Disabled while the Google picker is pending, which blocks repeat launches
                    // until the activity resumes.
                    BotonPrincipal(
                        texto = stringResource(R.string.continuar_google),
                        onClick = googleASeguir,
                        modifier = Modifier.fillMaxWidth(),
                        icono = Icons.Default.AccountCircle,
                        habilitado = !googlePendiente
                    )
                    Spacer(Modifier.height(12.dp))
                    // Opening the email form also clears any error left by a failed Google
                    // attempt.
                    BotonSecundario(
                        texto = stringResource(R.string.acceso_por_correo),
                        onClick = {
                            mostrarCorreo = true
                            mensajeError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        icono = Icons.Default.Email
                    )
                } else if (correoEnviado) {
                    Surface(
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        shape = RoundedCornerShape(14.dp),
                        color = TealLight
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = stringResource(R.string.acceso_enlace_listo_titulo),
                                color = TealPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = stringResource(R.string.acceso_enlace_listo_cuerpo),
                                color = DarkBlueText,
                                fontSize = 14.sp,
                                lineHeight = 21.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // Retry resends to the stored address through the same guarded lambda.
                    // Example: with segundosEspera at 12 the label shows the waiting text with 12
                    // and the button stays disabled until it reaches 0.
                    BotonPrincipal(
                        texto = when {
                            segundosEspera > 0 -> stringResource(R.string.acceso_reintentar_espera, segundosEspera)
                            enviandoCorreo -> stringResource(R.string.acceso_enviando)
                            else -> stringResource(R.string.reintentar)
                        },
                        onClick = enviarCorreo,
                        modifier = Modifier.fillMaxWidth(),
                        habilitado = segundosEspera == 0 && !enviandoCorreo && !completandoEnlace
                    )
                    // Returns to the form with the address kept for editing, and closes and
                    // empties the paste-link field.
                    TextButton(
                        onClick = {
                            correoEnviado = false
                            mostrarPegarEnlace = false
                            enlaceManual = ""
                            mensajeError = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !enviandoCorreo && !completandoEnlace
                    ) {
                        Text(stringResource(R.string.acceso_usar_otro_correo))
                    }
                } else {
                    // Each edit clears the error text and the red field state, so an
                    // invalid-address warning disappears as soon as the user types.
                    OutlinedTextField(
                        value = correo,
                        onValueChange = {
                            correo = it
                            mensajeError = null
                            errorCorreo = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !enviandoCorreo && !completandoEnlace,
                        label = { Text(stringResource(R.string.campo_correo)) },
                        supportingText = if (errorCorreo) {
                            { Text(stringResource(R.string.aviso_correo_invalido)) }
                        } else {
                            null
                        },
                        isError = errorCorreo,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Send
                        ),
                        keyboardActions = KeyboardActions(onSend = { enviarCorreo() }),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = CardBackground,
                            unfocusedContainerColor = CardBackground,
                            focusedBorderColor = TealPrimary,
                            unfocusedBorderColor = LightGrayBorder
                        )
                    )
                    Spacer(Modifier.height(16.dp))
                    // Unlike retry, this button also requires a non-blank address; the label shows
                    // the countdown first, then the sending state.
                    BotonPrincipal(
                        texto = when {
                            segundosEspera > 0 -> stringResource(R.string.acceso_reintentar_espera, segundosEspera)
                            enviandoCorreo -> stringResource(R.string.acceso_enviando)
                            else -> stringResource(R.string.acceso_enviar_enlace)
                        },
                        onClick = enviarCorreo,
                        modifier = Modifier.fillMaxWidth(),
                        icono = Icons.Default.Email,
                        habilitado = correo.isNotBlank() && segundosEspera == 0 && !enviandoCorreo &&
                            !completandoEnlace
                    )
                    // Back to method choice; the typed address and any pasted link text are kept.
                    TextButton(
                        onClick = {
                            mostrarCorreo = false
                            mostrarPegarEnlace = false
                            mensajeError = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !enviandoCorreo && !completandoEnlace
                    ) {
                        Text(stringResource(R.string.acceso_volver_google))
                    }
                }

                // The paste-link toggle appears under both the form and the confirmation, so a
                // link from the email can be completed without leaving the app's flow.
                if (mostrarCorreo) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = { mostrarPegarEnlace = !mostrarPegarEnlace },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !completandoEnlace && !enviandoCorreo
                    ) {
                        Text(
                            stringResource(
                                if (mostrarPegarEnlace) R.string.acceso_ocultar_pegar_enlace
                                else R.string.acceso_pegar_enlace
                            )
                        )
                    }
                    if (mostrarPegarEnlace) {
                        // This field is locked only while completing, not while a send runs; the
                        // completion button below is still disabled during a send.
                        OutlinedTextField(
                            value = enlaceManual,
                            onValueChange = {
                                enlaceManual = it
                                mensajeError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !completandoEnlace,
                            label = { Text(stringResource(R.string.campo_enlace_correo)) },
                            shape = RoundedCornerShape(14.dp),
                            singleLine = true
                        )
                        Spacer(Modifier.height(12.dp))
                        // Sends the trimmed link and passes the typed address only when it is
                        // non-blank, otherwise null, leaving the repository to work without it.
                        OutlinedButton(
                            onClick = {
                                focusManager.clearFocus()
                                completandoEnlace = true
                                mensajeError = null
                                PacientesRepository.completarEntradaConEnlace(
                                    enlaceManual.trim(),
                                    correo.takeIf { it.isNotBlank() },
                                    context
                                ) { ok, errorId ->
                                    completandoEnlace = false
                                    // On success a short toast is shown and the caller is
                                    // notified; the card does not change view itself and switches
                                    // to the account view only when the session flow emits a user.
                                    if (ok) {
                                        Toast.makeText(
                                            context,
                                            R.string.aviso_sesion_iniciada,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        onAccesoExitoso()
                                    } else if (errorId != null) {
                                        mensajeError = context.getString(errorId)
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = enlaceManual.isNotBlank() && !completandoEnlace &&
                                !enviandoCorreo,
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Text(
                                stringResource(
                                    if (completandoEnlace) R.string.acceso_completando
                                    else R.string.acceso_completar_enlace
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
