package com.dalverio.app.model

/**
 * Age, date and time are plain strings. The date defaults to "Hoy" and the time to "11:00".
 */
data class AppointmentRequest(
    val doctor: Doctor,
    val patientName: String = "",
    val age: String = "",
    val preferredDate: String = "Hoy",
    val preferredTime: String = "11:00",
    val symptoms: String = "",
    val modality: Modality = Modality.CLINIC,
    // Solo modalidad a domicilio: dirección donde se atenderá y referencias de la casa.
    val visitAddress: String = "",
    val addressReferences: String = ""
)
