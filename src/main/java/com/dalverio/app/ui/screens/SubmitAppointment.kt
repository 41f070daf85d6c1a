package com.dalverio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dalverio.app.data.ConversacionesRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality

/**
 * Nothing is sent here. The function stores a sender in enviarCon, and that sender runs only when
 * called with a ConsultaPara.
 */
suspend fun submitAppointment(
                        formattedMessage: String,
                        doctor: Doctor,
                        visitAddress: String,
                        onSubmitSuccess: (String, String, String, Modality) -> Unit,
                        enviando: MutableState<Boolean>,
                        errorEnvio: MutableState<Boolean>,
                        patientName: MutableState<String>,
                        preferredDate: MutableState<String>,
                        selectedTime: MutableState<String>,
                        currentModality: MutableState<Modality>,
                        enviarCon: MutableState<(com.dalverio.app.data.ConsultaPara) -> Unit>,
                        age: MutableState<String>,
                        symptoms: MutableState<String>,
                        hotelNombre: MutableState<String>,
                        habitacion: MutableState<String>,
                        addressReferences: MutableState<String>,
                        puntoVisita: MutableState<com.dalverio.app.ui.components.PuntoVisita?>,
                        consentimiento: MutableState<Boolean>
                    ) {
    enviando.value = true
                        errorEnvio.value = false
                        enviando.value = false
                        // The name and message are captured now, so later edits to patientName do
                        // not change what is sent.
                        val nombre = patientName.value
                        val mensaje = formattedMessage
                        // Each call replaces the previous sender. enviando stays true until the
                        // repository callback reports a result.
                        enviarCon.value = { consultaPara ->
                            enviando.value = true
                            ConversacionesRepository.enviarSolicitud(
                                doctor = doctor,
                                nombrePaciente = nombre,
                                mensaje = mensaje,
                                consultaPara = consultaPara
                            ) { exito ->
                                enviando.value = false
                                // On success the callback reads the state values current at reply
                                // time. The name it passes on may differ from the captured one
                                // that was sent.
                                if (exito) {
                                    errorEnvio.value = false 
                                    // Pasar el nombre, la fecha, la hora y la modalidad al flujo de éxito
                                    onSubmitSuccess(patientName.value, preferredDate.value, selectedTime.value, currentModality.value)
                                } else {
                                    errorEnvio.value = true
                                }
                            }
                        }
}
