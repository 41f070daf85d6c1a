/*
 * Defines the closed set of destinations the UI can navigate to, each carrying the arguments its
 * screen needs. Screens without input are singleton data objects, while the others are data
 * classes, so two destinations are equal only when their arguments match. Because the class is
 * sealed, a `when` over Screen can be exhaustive.
 */
package com.dalverio.app.ui.navigation

import com.dalverio.app.data.pagos.PagoMembresia
import com.dalverio.app.model.Doctor
import com.dalverio.app.model.Modality

sealed class Screen {
    data object Acceso : Screen()
    data object Home : Screen()
    /**
     * Both categoryId and searchQuery may be null; nothing here requires either one to be set.
     */
    data class Results(
        val categoryTitle: String,
        val categoryId: String? = null,
        val searchQuery: String? = null
    ) : Screen()
    /**
     * Opens on the clinic modality unless the caller passes another.
     */
    data class SpecialistProfile(
        val doctor: Doctor,
        val initialModality: Modality = Modality.CLINIC
    ) : Screen()
    data class AppointmentForm(val doctor: Doctor, val modality: Modality) : Screen()
    /**
     * Carries the submitted date and time as plain strings, with no parsing at this level.
     */
    data class MessageSent(
        val doctor: Doctor, val patientName: String, val preferredDate: String,
        val preferredTime: String, val modality: Modality
    ) : Screen()
    data object ConocerCausa : Screen()
    data object CauseDetail : Screen()
    data object CauseBlog : Screen()
    data class BlogSemanal(val notaId: String) : Screen()
    data object MisCitas : Screen()
    data object TodoPlaya : Screen()
    data object Favoritos : Screen()
    data object Emergencies : Screen()
    data object PanelMedico : Screen()
    data object AgendaConsultorio : Screen()
    data object Membresia : Screen()
    data class AltaAparicion(val soloNegocio: Boolean = false) : Screen()
    data class Comprobante(val pago: com.dalverio.app.data.pagos.PagoMembresia) : Screen()
    /**
     * Conversaciones (chat). [medico] indica la vista de médico; [doctor], [hilo] y
     * [soloPendientes] son opcionales.
     */
    data class Conversaciones(
        val medico: Boolean = false,
        val doctor: Doctor? = null,
        val hilo: String? = null,
        val soloPendientes: Boolean = false,
    ) : Screen()
    /**
     * Unlike AppointmentForm, takes only the doctor and no modality.
     */
    data class InquiryForm(val doctor: Doctor) : Screen()
}
