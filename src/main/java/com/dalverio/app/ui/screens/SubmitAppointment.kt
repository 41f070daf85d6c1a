package com.dalverio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dalverio.app.data.ConversacionesRepository
import com.dalverio.app.data.MedicosRepository
import com.dalverio.app.data.ResultadoEnvio
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing is sent here. The function stores a sender in enviarCon, and that sender runs only when
 * called with a ConsultaPara: it saves the request (MedicosRepository.enviarSolicitud) in [scope]
 * and then writes to the chat. A failed save sets errorEnvio and writes no message.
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
                        enviarCon: MutableState<((com.dalverio.app.data.ConsultaPara) -> Unit)?>,
                        age: MutableState<String>,
                        symptoms: MutableState<String>,
                        hotelNombre: MutableState<String>,
                        habitacion: MutableState<String>,
                        addressReferences: MutableState<String>,
                        puntoVisita: MutableState<com.dalverio.app.ui.components.PuntoVisita>,
                        consentimiento: MutableState<Boolean>,
                        scope: CoroutineScope
                    ) {
                        errorEnvio.value = false
                        // Hotel and room stand in for the address of a hotel visit.
                        val direccion = if (currentModality.value == Modality.HOTEL) {
                            listOf(hotelNombre.value, habitacion.value).filter { it.isNotBlank() }.joinToString(", ")
                        } else visitAddress
                        val pin = puntoVisita.value.takeIf { it.pin }
                        // The name is captured now, so later edits to patientName do not change
                        // what is sent.
                        val nombre = patientName.value
                        // Each call replaces the previous sender. enviando stays true until the
                        // repository callback reports a result.
                        enviarCon.value = { consultaPara ->
                            enviando.value = true
                            scope.launch {
                                val resultado = MedicosRepository.enviarSolicitud(
                                    doctor = doctor,
                                    paciente = nombre,
                                    edad = age.value,
                                    modalidad = currentModality.value,
                                    fechaPedida = preferredDate.value,
                                    horaPedida = selectedTime.value,
                                    sintomas = symptoms.value,
                                    direccionVisita = direccion,
                                    referenciasVisita = addressReferences.value,
                                    latVisita = pin?.lat,
                                    lngVisita = pin?.lng,
                                    consentimiento = consentimiento.value,
                                )
                                if (resultado != ResultadoEnvio.Listo) {
                                    enviando.value = false
                                    errorEnvio.value = true
                                    return@launch
                                }
                                ConversacionesRepository.enviarSolicitud(
                                    doctor = doctor,
                                    paciente = nombre,
                                    texto = formattedMessage,
                                    consultaPara = consultaPara
                                ) { exito ->
                                    enviando.value = false
                                    // On success the callback passes the captured name that was sent;
                                    // the date, time and modality are read at reply time.
                                    if (exito) {
                                        errorEnvio.value = false 
                                        // Pasar el nombre, la fecha, la hora y la modalidad al flujo de éxito
                                        onSubmitSuccess(nombre, preferredDate.value, selectedTime.value, currentModality.value)
                                    } else {
                                        errorEnvio.value = true
                                    }
                                }
                            }
                        }
}
