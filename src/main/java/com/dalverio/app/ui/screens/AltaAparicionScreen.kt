/*
 * Builds the sign-up form for appearing in the app, first asking for a health or business listing
 * unless the business type is fixed, then loading, editing and saving that listing. The form keeps
 * every field as a string in one Bundle and the schedule as encoded block strings, both held in
 * saveable state so edits survive recreation. camposDe fills the Bundle from the loaded record
 * once, the field composables replace it on each edit through cambiar, and guardar checks it with
 * validarFormulario before handing it to the repository as a draft or for review. Messages,
 * loading errors and the leave-without-saving prompt are separate flags shown as dialogs or inline
 * text.
 */
package com.dalverio.app.ui.screens

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.AltaAparicion
import com.dalverio.app.data.AltaAparicionRepository
import com.dalverio.app.data.Catalogo
import com.dalverio.app.data.EstadoAparicion
import com.dalverio.app.data.Registro
import com.dalverio.app.data.TipoAparicion
import com.dalverio.app.data.normalizarEnlaceAlta
import com.dalverio.app.data.telefonoAlta
import com.dalverio.app.model.HorarioBloque
import com.dalverio.app.model.CatalogoTodoPlaya
import com.dalverio.app.model.HorarioFormato
import com.dalverio.app.ui.components.BotonPrincipal
import com.dalverio.app.ui.components.BotonSecundario
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.tealBackground
import kotlinx.coroutines.launch
import java.net.URI
import java.util.concurrent.CancellationException

@Composable
fun AltaAparicionScreen(
    uid: String,
    correo: String,
    negocio: Boolean,
    volver: () -> Unit,
) {
    // Keyed by uid and negocio, so a different user or a fixed-business entry starts from a fresh
    // choice; when negocio is true the type is NEGOCIO from the start and the chooser is never
    // shown.
    var tipo by rememberSaveable(uid, negocio) {
        mutableStateOf(if (negocio) TipoAparicion.NEGOCIO else null)
    }
    // A local copy lets the null check below smart-cast it, and lets volverTipo see the type that
    // was on screen when it was built.
    val tipoActual = tipo
    // Volver desde el formulario regresa a la elección de tipo salvo que el tipo venga fijado
    val volverTipo: () -> Unit = {
        if (negocio || tipoActual == null) volver()
        else {
            // Clearing the type shows the chooser again on the next recomposition and removes
            // FormularioAparicion, so its state keyed on the type is created anew if a type is
            // picked again.
            tipo = null
        }
    }
    // No type chosen yet: only the two type buttons are shown, and back leaves the screen.
    if (tipoActual == null) {
        ContenedorAlta(volver) {
            Text(stringResource(R.string.alta_app_elegir))
            BotonPrincipal(
                texto = stringResource(R.string.alta_app_salud),
                onClick = { tipo = TipoAparicion.SALUD },
                modifier = Modifier.fillMaxWidth(),
            )
            BotonSecundario(
                texto = stringResource(R.string.alta_app_negocio),
                onClick = { tipo = TipoAparicion.NEGOCIO },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    } else {
        FormularioAparicion(uid, correo, tipoActual, volverTipo)
    }
}

@Composable
private fun FormularioAparicion(
    uid: String,
    correo: String,
    tipoActual: TipoAparicion,
    volver: () -> Unit,
) {
    // ficha uses plain remember, so it is lost on recreation and filled again by the
    // LaunchedEffect; base, horario and modificado are saveable, so restored edits stay and the
    // effect's null check keeps them from being overwritten.
    val ficha = remember(uid, tipoActual) { mutableStateOf<AltaAparicion?>(null) }
    val base = rememberSaveable(uid, tipoActual) { mutableStateOf<Bundle?>(null) }
    // Schedule blocks are kept as encoded strings in an ArrayList<String>, a type the default
    // saver can store; codificarBloque and decodificarBloque convert to and from HorarioBloque.
    val horario = rememberSaveable(uid, tipoActual) { mutableStateOf(arrayListOf<String>()) }
    // enviando, reintentos, error and mensaje are plain remember, so a recreation resets them to
    // their initial values.
    val enviando = remember { mutableStateOf(false) }
    // Each increment is a new key for the LaunchedEffect below, which runs the load again.
    val reintentos = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf(false) }
    val mensaje = remember { mutableStateOf<Int?>(null) }
    val modificado = rememberSaveable(uid, tipoActual) { mutableStateOf(false) }
    val pedirSalida = remember { mutableStateOf(false) }
    val alcance = rememberCoroutineScope()
    val foco = LocalFocusManager.current
    val contentResolver = LocalContext.current.contentResolver
    val salud = tipoActual == TipoAparicion.SALUD
    // Con cambios sin guardar se pide confirmación antes de salir; mientras se envía no se sale
    val alVolver: () -> Unit = {
        if (!enviando.value) {
            if (modificado.value) pedirSalida.value = true else volver()
        }
    }

    // System back uses the same rule as the header's back arrow.
    BackHandler(onBack = alVolver)

    // Runs on first composition and again whenever uid, type or the retry counter changes; the
    // error flag is cleared first so a retry shows the loading text rather than the old error.
    LaunchedEffect(uid, tipoActual, reintentos.value) {
        error.value = false
        try {
            val leida = AltaAparicionRepository.leer(uid, tipoActual)
            ficha.value = leida
            // Solo se rellenan los campos la primera vez para no pisar lo que el usuario ya editó
            if (base.value == null) {
                base.value = camposDe(leida, salud)
                horario.value = arrayListOf<String>().apply {
                    addAll(HorarioFormato.desdeFirestore(leida.datos["horarioBloques"])
                        .map(::codificarBloque))
                }
            }
        } catch (excepcion: CancellationException) {
            // Cancellation is passed on so that leaving the screen or a key change stops the load
            // instead of being shown as a loading error.
            throw excepcion
        } catch (excepcion: Exception) {
            // Only the exception's class name is logged, not its message.
            Registro.advertencia("alta_app.carga_fallida", detalle = excepcion.javaClass.simpleName)
            error.value = true
        }
    }

    ContenedorAlta(
        alVolver = alVolver,
        titulo = if (salud) R.string.alta_app_salud else R.string.alta_app_negocio,
    ) {
        // The record's status is shown as soon as it has loaded, above the error or the form.
        ficha.value?.let { Text(stringResource(estadoTexto(it.estado))) }
        if (error.value) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.alta_app_error))
                BotonSecundario(stringResource(R.string.alta_app_reintentar), { reintentos.value++ }, Modifier.fillMaxWidth())
            }
            // Ends the content lambda early, so the form is hidden while the error and retry
            // button are shown.
            return@ContenedorAlta
        }
        // v is the Bundle for this composition; every helper below reads from it, and each edit
        // creates a new Bundle from it rather than changing it.
        val v = base.value
        if (v == null) {
            Text(stringResource(R.string.alta_app_cargando))
            return@ContenedorAlta
        }
        // Reads a key trimmed and with null turned into an empty string; the fields below show the
        // raw value instead, so spaces the user typed stay visible while validation sees the
        // trimmed text.
        fun texto(clave: String): String = v.getString(clave)?.trim().orEmpty()
        fun cambiar(clave: String, valor: String) {
            modificado.value = true
            // The Bundle is copied and the state gets the new object, because changing v in place
            // would not trigger recomposition in Compose.
            base.value = Bundle(v).apply { putString(clave, valor) }
        }
        fun quitarAdjunto(clave: String) {
            modificado.value = true
            // Removing an attachment sets three keys at once: the picked value becomes empty,
            // "<key>Quitar" becomes "true" and "<key>Existente" becomes "false", and these flags
            // travel with the Bundle to the save calls.
            base.value = Bundle(v).apply { putString(clave, ""); putString("${clave}Quitar", "true"); putString("${clave}Existente", "false") }
        }
        // Wires an attachment picker to the Bundle keys clave and "<clave>Existente", and marks
        // the form as changed when a file is picked or removed.
        @Composable
        fun adjunto(@StringRes textoId: Int, clave: String, permitirPdf: Boolean = false) = AdjuntoSeleccionable(
            textoId, texto(clave), texto("${clave}Existente") == "true", permitirPdf, { cambiar(clave, it) }, { quitarAdjunto(clave) },
        )
        // Validation runs synchronously first, so an invalid form shows its message without
        // starting a request; only a valid form launches the save or send.
        fun guardar(enviar: Boolean) {
            val bloques = horario.value.map(::decodificarBloque)
            // Counts as a specialist only when the listing is health and tipoSalud is neither
            // blank nor "salud"; tipoSalud is set only by camposDe at load, so picking a different
            // category in the form does not change it.
            val especialista = salud && texto("tipoSalud").let { it.isNotBlank() && it != "salud" }
            val invalido = validarFormulario(::texto, salud, especialista, bloques, enviar)
            if (invalido != null) {
                mensaje.value = invalido
                return
            }
            // Focus is cleared before the request starts so the keyboard closes.
            foco.clearFocus()
            // The coroutine runs in the composable's scope and is cancelled if the form leaves
            // composition.
            alcance.launch {
                enviando.value = true
                try {
                    // The repository's result replaces the record, so the status line shows the
                    // new state after a save or send.
                    ficha.value = if (enviar) {
                        AltaAparicionRepository.enviarARevision(uid, correo, tipoActual, v, bloques, contentResolver)
                    } else {
                        AltaAparicionRepository.guardarBorrador(uid, correo, tipoActual, v, bloques, contentResolver)
                    }
                    // The unsaved-changes flag is cleared only after a successful save or send, and
                    // only when nothing was edited while it ran.
                    if (base.value === v && horario.value.map(::decodificarBloque) == bloques) modificado.value = false
                    // The message is chosen here, only after the call has returned without error.
                    mensaje.value = if (enviar) R.string.alta_app_enviada else R.string.alta_app_guardada
                } catch (excepcion: CancellationException) {
                    throw excepcion
                } catch (excepcion: Exception) {
                    // Any other failure shows the generic error message; nothing is logged on this
                    // path.
                    mensaje.value = R.string.alta_app_error
                } finally {
                    // Runs on success, failure and cancellation, so the buttons work again after
                    // every attempt.
                    enviando.value = false
                }
            }
        }
        // mensaje holds a string resource id; closing the dialog sets it back to null, which
        // removes the dialog.
        mensaje.value?.let {
            AlertDialog(
                onDismissRequest = { mensaje.value = null },
                confirmButton = { TextButton({ mensaje.value = null }) { Text(stringResource(R.string.alta_app_entendido)) } },
                text = { Text(stringResource(it)) },
            )
        }
        // Health categories store the catalogue id and show its name, so an unknown id shows the
        // placeholder; business categories use the name as both stored key and label.
        OpcionesAlta(
            R.string.alta_app_categoria,
            if (salud) Catalogo.porId(texto("categoria"))?.nombre else texto("categoria"),
            if (salud) Catalogo.categorias.map { it.id to it.nombre } else CatalogoTodoPlaya.categorias.map { it to it },
        ) { cambiar("categoria", it) }
        CampoAlta(R.string.alta_app_nombre, v.getString("nombre") ?: "") { cambiar("nombre", it) }
        CampoAlta(R.string.alta_app_descripcion, v.getString("descripcion") ?: "", onValor = { cambiar("descripcion", it) }, lineas = 3)
        adjunto(R.string.alta_app_foto, "foto")
        if (salud) {
            CampoAlta(R.string.alta_app_consultorio, v.getString("consultorio") ?: "") { cambiar("consultorio", it) }
            CampoAlta(R.string.alta_app_servicios, v.getString("etiquetas") ?: "", onValor = { cambiar("etiquetas", it) }, lineas = 3)
            CampoAlta(R.string.alta_app_whatsapp, v.getString("whatsapp") ?: "", onValor = { cambiar("whatsapp", it) }, teclado = KeyboardType.Phone)
            CampoAlta(R.string.alta_app_ubicacion, v.getString("direccion") ?: "") { cambiar("direccion", it) }
            CampoAlta(R.string.alta_app_referencias, v.getString("referencias") ?: "") { cambiar("referencias", it) }
            // A schedule change marks the form as changed before the new list replaces the old
            // one.
            HorarioAlta(horario.value) { modificado.value = true; horario.value = it }
            // Checkbox values are stored as the strings "true" and "false", because every field in
            // the Bundle is a string.
            CasillaAlta(stringResource(R.string.alta_app_urgencias), v.getString("atiendeUrgencias") == "true") { cambiar("atiendeUrgencias", it.toString()) }
            CampoAlta(R.string.alta_app_cedula, v.getString("cedulaNumero") ?: "") { cambiar("cedulaNumero", it) }
            adjunto(R.string.alta_app_documento, "documento", permitirPdf = true)
            // Checked unless the stored value is exactly "false", so a missing key counts as an
            // active office.
            CasillaAlta(stringResource(R.string.alta_app_consultorio_activo), v.getString("consultorioActivo") != "false") { cambiar("consultorioActivo", it.toString()) }
            // Only digits are kept, so typing "1,200" stores "1200"; the same filter applies to
            // the home-visit price and the review count.
            CampoAlta(R.string.alta_app_precio, v.getString("precioConsultorio") ?: "", onValor = { cambiar("precioConsultorio", it.filter { c -> c.isDigit() }) }, teclado = KeyboardType.Number)
            CasillaAlta(stringResource(R.string.alta_app_domicilio), v.getString("domicilio") == "true") { cambiar("domicilio", it.toString()) }
            CampoAlta(R.string.alta_app_precio_domicilio, v.getString("precioDomicilio") ?: "", onValor = { cambiar("precioDomicilio", it.filter { c -> c.isDigit() }) }, teclado = KeyboardType.Number)
            CampoAlta(R.string.alta_app_zona, v.getString("zonaDomicilio") ?: "") { cambiar("zonaDomicilio", it) }
            CampoAlta(R.string.alta_app_especialidad, v.getString("especialidad") ?: "") { cambiar("especialidad", it) }
            CampoAlta(R.string.alta_app_doctoralia, v.getString("urlDoctoralia") ?: "") { cambiar("urlDoctoralia", it) }
            // The rating field is not filtered; validarFormulario checks that it parses and lies
            // between 1 and 5.
            CampoAlta(R.string.alta_app_calificacion, v.getString("calificacionDoctoralia") ?: "", onValor = { cambiar("calificacionDoctoralia", it) }, teclado = KeyboardType.Decimal)
            CampoAlta(R.string.alta_app_opiniones, v.getString("opinionesDoctoralia") ?: "", onValor = { cambiar("opinionesDoctoralia", it.filter { c -> c.isDigit() }) }, teclado = KeyboardType.Number)
            CasillaAlta(stringResource(R.string.alta_app_mostrar_doctoralia), v.getString("mostrarDoctoraliaPublico") == "true") { cambiar("mostrarDoctoraliaPublico", it.toString()) }
        } else {
            CampoAlta(R.string.alta_app_productos, v.getString("productosServicios") ?: "") { cambiar("productosServicios", it) }
            CampoAlta(R.string.alta_app_enlace, v.getString("enlace") ?: "") { cambiar("enlace", it) }
            CampoAlta(R.string.alta_app_red, v.getString("redSocial") ?: "") { cambiar("redSocial", it) }
            CampoAlta(R.string.alta_app_tipo_promocion, v.getString("tituloPromocion") ?: "") { cambiar("tituloPromocion", it) }
            CampoAlta(R.string.alta_app_beneficio, v.getString("descripcionPromocion") ?: "") { cambiar("descripcionPromocion", it) }
            FechaSeleccionable(v.getString("vigenciaPromocion") ?: "") { cambiar("vigenciaPromocion", it) }
            adjunto(R.string.alta_app_foto_promocion, "fotoPromocion")
            CampoAlta(R.string.alta_app_enlace_promocion, v.getString("enlacePromocion") ?: "") { cambiar("enlacePromocion", it) }
            CampoAlta(R.string.alta_app_promocion_pensada, v.getString("promocionesPensadas") ?: "") { cambiar("promocionesPensadas", it) }
            CasillaAlta(stringResource(R.string.alta_app_domicilio), v.getString("domicilio") == "true") { cambiar("domicilio", it.toString()) }
            CampoAlta(R.string.alta_app_ubicacion, v.getString("direccion") ?: "") { cambiar("direccion", it) }
        }
        // Both buttons do nothing while a request is running, so a double tap cannot start a
        // second save; a draft uses the lighter validation.
        BotonPrincipal(stringResource(R.string.alta_app_guardar), { if (!enviando.value) guardar(false) }, Modifier.fillMaxWidth())
        BotonSecundario(stringResource(R.string.alta_app_enviar), { if (!enviando.value) guardar(true) }, Modifier.fillMaxWidth())
    }
    // Drawn outside ContenedorAlta, so the prompt can appear even while the loading error is
    // shown; confirming calls volver directly and skips the unsaved-changes check.
    if (pedirSalida.value) {
        AlertDialog(
            onDismissRequest = { pedirSalida.value = false },
            confirmButton = {
                TextButton(volver) { Text(stringResource(R.string.alta_app_salir_confirmar)) }
            },
            dismissButton = { TextButton({ pedirSalida.value = false }) { Text(stringResource(R.string.alta_app_seguir_editar)) } },
            text = { Text(stringResource(R.string.alta_app_salir_sin_guardar)) },
        )
    }
}

/**
 * Shared layout for the chooser and the form: a header with a back action over scrolling content
 * that stays clear of the keyboard.
 */
@Composable
private fun ContenedorAlta(
    alVolver: () -> Unit,
    @StringRes titulo: Int = R.string.aparecer_boton,
    contenido: @Composable () -> Unit,
) {
    // imePadding shrinks the column when the keyboard opens, so the focused field can scroll into
    // view.
    Column(Modifier.fillMaxSize().background(tealBackground).imePadding()) {
        EncabezadoVerde(PantallaEncabezado.ACCESO.variante!!, stringResource(titulo), onBack = alVolver)
        // Only the inner column scrolls, so the header stays in place.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = { contenido() },
        )
    }
}

@Composable
private fun CampoAlta(
    @StringRes etiqueta: Int,
    valor: String,
    lineas: Int = 1,
    teclado: KeyboardType = KeyboardType.Text,
    onValor: (String) -> Unit,
) {
    // A field is single-line only when lineas is 1; larger values set its minimum height in lines
    // and allow it to wrap.
    OutlinedTextField(
        value = valor,
        onValueChange = onValor,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(etiqueta)) },
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        singleLine = lineas == 1,
        minLines = lineas,
    )
}

@Composable
private fun OpcionesAlta(
    @StringRes titulo: Int,
    seleccionado: String?,
    opciones: List<Pair<String, String>>,
    onSeleccionado: (String) -> Unit,
) {
    // The open state is local to each selector, so opening one does not affect others.
    var abierto by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(titulo))
        // A null or blank selection shows the placeholder text instead of an empty button.
        BotonSecundario(
            texto = seleccionado?.takeIf(String::isNotBlank) ?: stringResource(R.string.alta_app_elegir_opcion),
            onClick = { abierto = true },
            modifier = Modifier.fillMaxWidth(),
        )
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Selecting an item passes its key, not its label, and closes the menu.
            opciones.forEach { (clave, texto) ->
                DropdownMenuItem(text = { Text(texto) }, onClick = {
                    onSeleccionado(clave)
                    abierto = false
                })
            }
        }
    }
}

@Composable
private fun CasillaAlta(texto: String, marcado: Boolean, onMarcado: (Boolean) -> Unit) {
    // The whole row is the toggle target with checkbox semantics; the Checkbox has no handler of
    // its own, so a tap toggles the value once.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = marcado, role = Role.Checkbox, onValueChange = onMarcado),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = marcado, onCheckedChange = null, modifier = Modifier.padding(12.dp))
        Text(texto)
    }
}

@Composable
private fun HorarioAlta(
    bloques: ArrayList<String>,
    onBloques: (ArrayList<String>) -> Unit,
) {
    // The position in this array is the day number stored in a block, so the order of the array
    // resource defines which number means which day.
    val dias = stringArrayResource(R.array.horario_dias)
    Text(stringResource(R.string.alta_app_horario), style = MaterialTheme.typography.titleMedium)
    // Each block is decoded again on every recomposition and shown with a 1-based heading.
    bloques.forEachIndexed { indice, codificado ->
        val bloque = decodificarBloque(codificado)
        Text(stringResource(R.string.alta_app_bloque, indice + 1))
        // Ticking a day adds its index and unticking removes it, and the list is sorted, so
        // ticking day 4 and then day 1 stores [1, 4].
        dias.forEachIndexed { dia, texto ->
            CasillaAlta(
                texto = texto,
                marcado = dia in bloque.dias,
                onMarcado = { marcado ->
                    val nuevos = if (marcado) bloque.dias + dia else bloque.dias - dia
                    actualizarBloque(onBloques, bloques, indice, bloque.copy(dias = nuevos.sorted()))
                },
            )
        }
        HoraSeleccionable(R.string.alta_app_abre, bloque.desde.orEmpty()) {
            actualizarBloque(onBloques, bloques, indice, bloque.copy(desde = it))
        }
        HoraSeleccionable(R.string.alta_app_cierra, bloque.hasta.orEmpty()) {
            actualizarBloque(onBloques, bloques, indice, bloque.copy(hasta = it))
        }
        // Turning the break on sets both times to empty strings, not null, so the block counts as
        // having a break and its time pickers appear; turning it off sets both to null.
        CasillaAlta(stringResource(R.string.alta_app_pausa), bloque.pausaDesde != null) { activa ->
            actualizarBloque(
                onBloques,
                bloques,
                indice,
                bloque.copy(
                    pausaDesde = if (activa) "" else null,
                    pausaHasta = if (activa) "" else null,
                ),
            )
        }
        if (bloque.pausaDesde != null) {
            HoraSeleccionable(R.string.alta_app_pausa_desde, bloque.pausaDesde.orEmpty()) {
                actualizarBloque(onBloques, bloques, indice, bloque.copy(pausaDesde = it))
            }
            HoraSeleccionable(R.string.alta_app_pausa_hasta, bloque.pausaHasta.orEmpty()) {
                actualizarBloque(onBloques, bloques, indice, bloque.copy(pausaHasta = it))
            }
        }
        TextButton(
            onClick = { quitarBloque(onBloques, bloques, indice) },
            content = { Text(stringResource(R.string.alta_app_quitar_horario)) },
        )
    }
    // The add button is shown only while there are fewer than seven blocks.
    if (bloques.size < 7) {
        BotonSecundario(stringResource(R.string.alta_app_agregar_horario), { agregarBloque(onBloques, bloques) })
    }
}

/**
 * Each helper builds a new list instead of changing the one passed in, so the state receives a new
 * object and recomposes, and the saved list is never changed in place.
 */
private fun actualizarBloque(
    onBloques: (ArrayList<String>) -> Unit,
    bloques: ArrayList<String>,
    indice: Int,
    bloque: HorarioBloque,
) {
    onBloques(ArrayList(bloques).apply { set(indice, codificarBloque(bloque)) })
}

private fun quitarBloque(onBloques: (ArrayList<String>) -> Unit, bloques: ArrayList<String>, indice: Int) {
    onBloques(ArrayList(bloques).apply { removeAt(indice) })
}

/**
 * A new block has no days and empty opening and closing times.
 */
private fun agregarBloque(onBloques: (ArrayList<String>) -> Unit, bloques: ArrayList<String>) {
    onBloques(ArrayList(bloques).apply { add(codificarBloque(HorarioBloque(emptyList(), "", ""))) })
}

// Formato: "dias|desde|hasta|pausaDesde|pausaHasta", con "-" cuando no hay pausa
private fun codificarBloque(bloque: HorarioBloque): String =
    listOf(
        bloque.dias.joinToString(","),
        bloque.desde,
        bloque.hasta,
        bloque.pausaDesde ?: "-",
        bloque.pausaHasta ?: "-",
    ).joinToString("|")

/**
 * Expects five '|' separated parts; the limit of 5 puts any extra '|' into the last part, and
 * fewer parts make the destructuring throw. An empty day part decodes to an empty list, because
 * the single empty piece fails toIntOrNull, and "-" decodes to a null break time, while "" stays
 * an active break with no time.
 */
private fun decodificarBloque(codificado: String): HorarioBloque {
    val (dias, desde, hasta, pausaDesde, pausaHasta) = codificado.split('|', limit = 5)
    return HorarioBloque(
        dias = dias.split(',').mapNotNull { it.toIntOrNull() },
        desde = desde,
        hasta = hasta,
        pausaDesde = pausaDesde.takeUnless { it == "-" },
        pausaHasta = pausaHasta.takeUnless { it == "-" },
    )
}

/**
 * Flattens the loaded record into string keys for the form: text values with toString, string
 * lists joined with newlines, and booleans and attachment flags as "true" or "false".
 */
private fun camposDe(ficha: AltaAparicion, salud: Boolean): Bundle {
    fun texto(clave: String) = ficha.datos[clave]?.toString().orEmpty()
    // Items that are not strings are dropped, so ["x", 3, "y"] becomes "x\ny".
    fun lista(clave: String) = (ficha.datos[clave] as? List<*>).orEmpty()
        .filterIsInstance<String>()
        .joinToString("\n")
    val ubicacion = ficha.datos["ubicacion"] as? Map<*, *>
    // Joins the non-blank calle, numero, colonia and cp values in that order, so calle "Juárez",
    // numero "12", a blank colonia and cp "01000" give "Juárez 12 01000".
    fun direccion() = "calle numero colonia cp".split(' ')
        .mapNotNull { ubicacion?.get(it) as? String }
        .filter(String::isNotBlank)
        .joinToString(" ")
    return Bundle().apply {
        putString(
            "categoria",
            if (salud) (ficha.datos["categoria"] as? String)?.takeIf(String::isNotBlank)
                ?.let { Catalogo.idDesdeNombre(it) }.orEmpty()
            else (ficha.datos["categoria"] as? String).orEmpty(),
        )
        putString("etiquetas", lista("etiquetas"))
        listOf(
            "nombre", "consultorio", "descripcion", "whatsapp", "cedulaNumero", "precioConsultorio",
            "precioDomicilio", "zonaDomicilio", "productosServicios", "tituloPromocion",
            "descripcionPromocion", "especialidad", "urlDoctoralia", "calificacionDoctoralia",
            "opinionesDoctoralia", "redSocial", "promocionesPensadas", "enlacePromocion", "vigenciaPromocion"
        ).forEach { putString(it, texto(it)) }
        putString("enlace", ficha.datos["enlace"] as? String ?: "")
        // The "Existente" flags only record whether a non-blank URL string is present, so the
        // pickers know a file is already on record.
        putString("fotoExistente", ((ficha.datos["fotoUrl"] as? String).orEmpty().isNotBlank()).toString())
        putString("fotoPromocionExistente", ((ficha.datos["fotoPromocion"] as? String).orEmpty().isNotBlank()).toString())
        putString("documentoExistente", ((ficha.datos["cedulaUrl"] as? String).orEmpty().isNotBlank()).toString())
        // Only a stored boolean true gives "true"; a missing value or the string "true" gives
        // "false".
        putString("atiendeUrgencias", (ficha.datos["atiendeUrgencias"] == true).toString())
        putString("mostrarDoctoraliaPublico", (ficha.datos["mostrarDoctoraliaPublico"] == true).toString())
        // Laboratorios y farmacias se tratan como salud general
        val grupo = Catalogo.porId(getString("categoria"))?.grupo.orEmpty()
        // An empty group, when no category matches, stays empty, so that listing does not count as
        // a specialist.
        putString("tipoSalud", grupo.takeUnless { it in listOf("laboratorios", "farmacias") } ?: "salud")
        // Only an explicit false turns the office off; a missing value gives "true".
        putString("consultorioActivo", (ficha.datos["consultorioActivo"] != false).toString())
        putString("domicilio", (ficha.datos["domicilioActivo"] == true).toString())
        // A formatted address wins; when it is blank, the address is rebuilt from its parts.
        putString("direccion", (ubicacion?.get("direccionFormateada") as? String).orEmpty().ifBlank { direccion() })
        // A top-level colonia takes priority over the one inside ubicacion.
        putString("colonia", (ficha.datos["colonia"] ?: ubicacion?.get("colonia"))?.toString().orEmpty())
        listOf("calle", "numero", "cp", "lat", "lng", "referencias").forEach { putString(it, ubicacion?.get(it)?.toString().orEmpty()) }
        // The pin counts as adjusted when the flag is true or a non-blank placeId is present.
        putString(
            "pinAjustado",
            (ubicacion?.get("pinAjustado") == true || !(ubicacion?.get("placeId") as? String).isNullOrBlank()).toString(),
        )
    }
}

/**
 * An exhaustive when over the enum, so adding a new status will not compile until a label is given
 * here.
 */
@StringRes
private fun estadoTexto(estado: EstadoAparicion): Int = when (estado) {
    EstadoAparicion.BORRADOR -> R.string.alta_app_borrador
    EstadoAparicion.EN_REVISION -> R.string.alta_app_en_revision
    EstadoAparicion.DEVUELTA -> R.string.alta_app_devuelta
    EstadoAparicion.VALIDADA -> R.string.alta_app_validada
    EstadoAparicion.PUBLICADA -> R.string.alta_app_publicada
    EstadoAparicion.SUSPENDIDA -> R.string.alta_app_suspendida
}

/**
 * Returns the resource id of the first rule that fails, or null when all pass, so the order of
 * checks decides which message is shown. Format checks run for drafts too; required fields follow
 * the early return for drafts.
 */
@StringRes
private fun validarFormulario(
    v: (String) -> String,
    salud: Boolean,
    especialista: Boolean,
    horario: List<HorarioBloque>,
    enviar: Boolean,
): Int? {
    // Schedules are checked only when at least one block exists; an empty schedule is only
    // rejected later, for a health listing being sent.
    if (horario.isNotEmpty() && !HorarioFormato.sonValidos(horario)) return R.string.alta_app_horario_error
    // A postal code is optional, but when given it must be exactly 5 characters, so "123" fails.
    if (v("cp").isNotBlank() && v("cp").length != 5) return R.string.alta_app_cp_error
    if (especialista) {
        // The review-site link must be valid when it is filled in or when public display is on,
        // and it is checked as typed, without the normalization used for business links.
        if ((v("urlDoctoralia").isNotBlank() || v("mostrarDoctoraliaPublico") == "true") &&
            !enlaceValido(v("urlDoctoralia"))
        ) {
            return R.string.alta_app_url_error
        }
        if (v("calificacionDoctoralia").isNotBlank()) {
            // The rating must parse as a decimal and fall within 1 to 5, so "4.5" passes while
            // "4,5" fails to parse and "0.5" is out of range.
            val calificacion = v("calificacionDoctoralia").toDoubleOrNull()
                ?: return R.string.alta_app_calificacion_error
            if (calificacion !in 1.0..5.0) return R.string.alta_app_calificacion_error
        }
        if (v("opinionesDoctoralia").isNotBlank() && v("opinionesDoctoralia").toLongOrNull() == null) {
            return R.string.alta_app_opiniones_error
        }
    }
    if (!salud) {
        // Business links are normalized first and then must be http or https with a host; blank
        // links are skipped here.
        if (listOf("enlace", "redSocial", "enlacePromocion").any {
                v(it).isNotBlank() && !enlaceValido(normalizarEnlaceAlta(v(it)))
            }) return R.string.alta_app_enlace_error
    }
    // Los campos obligatorios solo se exigen al enviar a revisión
    if (!enviar) return null
    if (v("categoria").isBlank()) return R.string.alta_app_categoria_error
    if (v("nombre").isBlank()) return R.string.alta_app_nombre_error
    // Texts are already trimmed by texto, so the description needs at least 20 characters besides
    // leading and trailing spaces.
    if (v("descripcion").trim().length < 20) return R.string.alta_app_descripcion_error
    if (salud) {
        if (v("consultorio").isBlank() || v("etiquetas").isBlank()) return R.string.alta_app_servicios_error
        // The phone passes only if telefonoAlta returns exactly 10 characters.
        if (telefonoAlta(v("whatsapp")).length != 10) return R.string.alta_app_telefono_error
        // Without a full address, street and colonia together must hold at least 8 letters, so
        // "Calle 5" with an empty colonia has 5 letters and fails.
        val direccion = v("direccion").ifBlank { "${v("calle")} ${v("colonia")}" }
        if (direccion.count(Char::isLetter) < 8 || v("referencias").isBlank()) return R.string.alta_app_direccion_error
        if (horario.isEmpty()) return R.string.alta_app_horario_error
        if (especialista) {
            if (v("cedulaNumero").length < 6) return R.string.alta_app_cedula_error
            // At least one way to be seen is required: an office, which is on unless "false", or
            // home visits.
            if (v("consultorioActivo") == "false" && v("domicilio") != "true") return R.string.alta_app_modalidad_error
            // A missing or unparsable price counts as 0 and fails, for the office price when the
            // office is on and for the home price when home visits are on.
            if (v("consultorioActivo") != "false" && (v("precioConsultorio").toIntOrNull() ?: 0) <= 0) return R.string.alta_app_precio_error
            if (v("domicilio") == "true" && ((v("precioDomicilio").toIntOrNull() ?: 0) <= 0 || v("zonaDomicilio").isBlank())) {
                return R.string.alta_app_zona_error
            }
        }
    } else {
        if (v("productosServicios").isBlank()) return R.string.alta_app_productos_error
        // A business needs at least one of a link or a social profile.
        if (v("enlace").isBlank() && v("redSocial").isBlank()) return R.string.alta_app_enlace_error
        if (v("tituloPromocion").isBlank()) return R.string.alta_app_promocion_error
    }
    return null
}

/**
 * Parses the trimmed text as a URI; text that cannot be parsed, a scheme other than lowercase http
 * or https, or a missing host gives false, so a bare domain with no scheme fails.
 */
private fun enlaceValido(valor: String): Boolean =
    runCatching { URI(valor.trim()) }.getOrNull()?.let { it.scheme in listOf("https", "http") && !it.host.isNullOrBlank() } == true
