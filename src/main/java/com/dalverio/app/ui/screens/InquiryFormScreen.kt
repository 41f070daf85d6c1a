/*
 * Shows a form where a patient writes a question to a doctor's office, previews the exact message,
 * and sends it in two network steps. Name and question live in remembered state, and the preview
 * is rebuilt from them on every recomposition. The send button only validates and stores a pending
 * action in enviarCon. That action opens SelectorConsultaPara, and picking a recipient runs
 * MedicosRepository.enviarSolicitud and then, only if it returns Listo,
 * ConversacionesRepository.enviarSolicitud. The enviando and errorEnvio flags tie these steps to
 * the button's enabled state and label.
 */
package com.dalverio.app.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.Catalogo
import com.dalverio.app.data.ConsultaPara
import com.dalverio.app.data.ConsultorioLogica
import com.dalverio.app.data.ConversacionesRepository
import com.dalverio.app.data.MedicosRepository
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.data.ResultadoEnvio
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import com.dalverio.app.ui.components.CasillaConsentimiento
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.BarraProgresoVerde
import com.dalverio.app.ui.components.SelectorConsultaPara
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.darkBlueText
import com.dalverio.app.ui.theme.emergencyRed
import com.dalverio.app.ui.theme.grayText
import com.dalverio.app.ui.theme.tealBackground
import com.dalverio.app.ui.theme.tealDark
import com.dalverio.app.ui.theme.tealLight
import com.dalverio.app.ui.theme.tealPrimary
import kotlinx.coroutines.launch

/**
 * onSubmitSuccess receives the name captured when the send was prepared, not whatever is in the
 * field later; onEntrarConGoogle is only handed to the sign-in card.
 */
@Composable
fun InquiryFormScreen(
    doctor: Doctor,
    onBack: () -> Unit,
    onSubmitSuccess: (patientName: String) -> Unit,
    onEntrarConGoogle: (Intent) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null session means nobody is signed in; the screen then shows the access card and the
    // button refuses to send.
    val sesion by PacientesRepository.sesion.collectAsState()
    var patientName by remember { mutableStateOf("") }
    var nombreError by remember { mutableStateOf(false) }
    var question by remember { mutableStateOf("") }
    var consentimiento by remember { mutableStateOf(false) }
    var enviando by remember { mutableStateOf(false) }
    var errorEnvio by remember { mutableStateOf(false) }

    // Keyed on the session, so this runs again after sign-in. It only fills an empty name field,
    // so a name the user already typed is never overwritten by the profile name.
    LaunchedEffect(sesion) {
        val cuenta =
            ConsultorioLogica
                .nombreParaConversacion(
                    nombreCuenta = null,
                    nombrePerfil = sesion?.nombre
                )
        if (cuenta.isNotBlank() && patientName.isBlank()) {
            patientName = cuenta
        }
    }

    // A null, empty or whitespace-only address falls back to the fixed city, so both the preview's
    // last line and the "acude en" text always have a location.
    val sede = doctor.address?.takeIf { it.isNotBlank() } ?: "Playa del Carmen"

    // Mensaje para el consultorio: saludo "Hola, vi …", nombre opcional, "Quiero preguntar por el servicio.", pregunta y dirección al cierre.
    // This is rebuilt on every recomposition, so the preview card shows exactly the text that will
    // be sent. For example, with name "Ana" and question " ¿Precio? " the lines are the greeting,
    // "Soy Ana.", the fixed line, "¿Precio?" and "Acude en: …".
    val formattedForBusiness =
        buildString {
            append("Hola, vi ${doctor.name} en MiDoc Playa.\n")
            // The name goes in untrimmed, unlike the question, and is left out entirely when
            // blank.
            if (patientName.isNotBlank()) append("Soy $patientName.\n")
            append("Quiero preguntar por el servicio.\n")
            question.takeIf { it.isNotBlank() }?.let { append("${it.trim()}\n") }
            append("Acude en: $sede")
        }

    // Holds the pending send while the recipient selector is open. It stays null until the button
    // passes validation, and it is reset to null both when the user continues and when the
    // selector is closed.
    var enviarCon by remember { mutableStateOf<((ConsultaPara) -> Unit)?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(tealBackground)
    ) {
        EncabezadoVerde(
            variante = PantallaEncabezado.FORMULARIO_PREGUNTA.variante!!,
            titulo = stringResource(R.string.agendar_cita),
            sobretitulo = doctor.name,
            subtitulo = stringResource(R.string.form_listo),
            onBack = onBack
        ) {
            // Counts how many of the two fields are non-blank, giving 0, 0.5 or 1; with only the
            // name filled the bar shows half progress. Consent is not counted.
            val completadoEstimado = listOf(patientName, question)
                .count { it.isNotBlank() }
            BarraProgresoVerde(
                progreso = completadoEstimado / 2f
            )
        }

        // weight(1f) gives the scrolling part only the height left over, so the consent and send
        // bar below stays pinned at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(
                stringResource(R.string.chat_pregunta_app),
                fontSize = 14.sp,
                color = grayText,
                lineHeight = 20.sp
            )

            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.form_acude_en, sede),
                fontSize = 14.sp,
                color = darkBlueText,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = patientName,
                onValueChange = {
                    patientName = it
                    nombreError = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Tu nombre") },
                supportingText = if (nombreError) {
                    { Text("Escribe tu nombre") }
                } else null,
                isError = nombreError,
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = tealPrimary,
                    focusedLabelColor = tealPrimary
                )
            )

            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                modifier = Modifier.fillMaxWidth().height(140.dp),
                label = { Text("Tu pregunta") },
                placeholder = { Text("Escribe tu pregunta") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = tealPrimary,
                    focusedLabelColor = tealPrimary
                )
            )

            // Vista previa del mensaje que se envía (verde suave).
            Spacer(Modifier.height(18.dp))
            Text(
                stringResource(R.string.chat_vista_solicitud),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = darkBlueText
            )
            Spacer(Modifier.height(6.dp))
            Card(
                colors = CardDefaults.cardColors(containerColor = tealLight),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    formattedForBusiness,
                    modifier = Modifier.padding(14.dp),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    color = tealDark
                )
            }
            Spacer(Modifier.height(12.dp))

            Text(
                sede,
                fontSize = 13.sp,
                color = grayText
            )

            // The sign-in card appears only with no session; it disappears once the session flow
            // emits a user.
            if (sesion == null) {
                Spacer(Modifier.height(20.dp))
                TarjetaAcceso(
                    kicker = stringResource(R.string.acceso_kicker),
                    titulo = stringResource(R.string.form_necesita_cuenta_pregunta),
                    bajada = stringResource(R.string.acceso_bajada),
                    onEntrarConGoogle = onEntrarConGoogle
                )
            }
        }

        // Consentimiento + selector de destinatario + envío
        Surface(Modifier.fillMaxWidth(), color = cardBackground, shadowElevation = 8.dp) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Consent is part of canSubmit, so the send button stays disabled until this is
                // checked, and its value is also passed with the request.
                CasillaConsentimiento(
                    aceptado = consentimiento,
                    alCambiar = { consentimiento = it }
                )

                // Aviso si el envío falló.
                if (errorEnvio) {
                    // Shown after either send step fails; it is cleared again when the button is
                    // pressed.
                    Text(stringResource(R.string.aviso_envio_fallo), fontSize = 13.sp, color = emergencyRed, lineHeight = 18.sp, modifier = Modifier.padding(bottom = 8.dp))
                }

                // The selector is drawn only while a pending send exists. Clearing enviarCon
                // before calling enviar hides the selector at once; closing it drops the send
                // without touching enviando.
                enviarCon?.let { enviar ->
                    SelectorConsultaPara(
                        actual = null,
                        onContinuar = { p -> enviarCon = null; enviar(p) },
                        onCerrar = { enviarCon = null }
                    )
                }

                // enviando keeps the button disabled while a request is in flight, preventing a
                // second send.
                val canSubmit = consentimiento && !enviando
                Button(
                    onClick = {
                        if (sesion == null) {
                            Toast.makeText(context, R.string.form_necesita_cuenta_pregunta, Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (!ConsultorioLogica.nombreValido(patientName)) {
                            nombreError = true
                            return@Button
                        }
                        if (!ConsultorioLogica.nombreValido(sesion?.nombre.orEmpty())) {
                            PacientesRepository.guardarNombre(patientName)
                        }
                        if (question.isBlank()) {
                            Toast.makeText(context, R.string.aviso_escribe_tu_pregunta, Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        scope.launch {
                            enviando = true
                            // Resetting the failure flag here removes the warning and turns the
                            // button label back from retry to send.
                            errorEnvio = false
                            enviando = false      // se limpia; el envío real empieza al elegir en el selector

                            // The name is copied now, so the request and the success callback use
                            // the value that passed validation even if the field is edited while
                            // the selector is open.
                            val nombre = patientName
                            // Runs when a recipient is chosen: the button is disabled first, then
                            // both requests run in a new coroutine.
                            enviarCon = { para ->
                                enviando = true
                                scope.launch {
                                    // First step registers the request with the doctor. Age, date
                                    // and time are sent empty, the modality is fixed to clinic and
                                    // the type to a consultation.
                                    val resultado = MedicosRepository.enviarSolicitud(
                                        doctor = doctor,
                                        paciente = nombre,
                                        edad = "",
                                        modalidad = Modality.CLINIC,
                                        fechaPedida = "",
                                        horaPedida = "",
                                        sintomas = question,
                                        tipoSolicitud = Catalogo.TIPO_CONSULTA,
                                        consentimiento = consentimiento,
                                    )
                                    // Any result other than Listo ends the attempt here: the
                                    // button is re-enabled, the warning appears, and no
                                    // conversation is created.
                                    if (resultado != ResultadoEnvio.Listo) {
                                        enviando = false
                                        errorEnvio = true
                                        return@launch
                                    }
                                    // Second step sends the preview text built when the button was
                                    // pressed, together with the chosen recipient; its callback
                                    // reports success as a boolean.
                                    ConversacionesRepository.enviarSolicitud(
                                        doctor = doctor,
                                        paciente = nombre,
                                        texto = formattedForBusiness,
                                        consultaPara = para
                                    ) { ok ->
                                        enviando = false
                                        errorEnvio = !ok
                                        // Success is reported only when both steps succeeded;
                                        // otherwise errorEnvio stays true and the user can retry
                                        // with the same form.
                                        if (ok) onSubmitSuccess(nombre)
                                    }
                                }
                            }
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).height(52.dp).microPresion(0.98f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary)
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(8.dp))
                    // After a failed attempt the same button reads as retry, and pressing it
                    // repeats the whole validation and recipient choice.
                    Text(if (errorEnvio) stringResource(R.string.reintentar) else stringResource(R.string.chat_enviar), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
            }
        }
    }
}
