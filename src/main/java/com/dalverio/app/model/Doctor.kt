package com.dalverio.app.model

data class Doctor(
    val id: String,
    val name: String,
    val specialty: String,
    val category: String,
    val clinicName: String,
    val rating: Double,
    val reviewsCount: Int,
    val distanceKm: Double,
    val priceClinic: Int,
    val priceHome: Int?,
    val isEmergency: Boolean = false,
    val address: String = "",
    val schedule: String = "lunes a viernes 09:00 – 18:00",
    val scheduleBlocks: List<HorarioBloque> = emptyList(),
    val about: String = "",
    val phone: String = "+529841234567",
    val isDoctoraliaVerified: Boolean = false,
    val doctoraliaRating: Double = 0.0,
    val doctoraliaReviews: Int = 0,
    val mediaHighlights: List<MediaItem> = emptyList(),
    /** Teléfono directo para urgencias. */
    val directPhoneEmergency: String = "",
    /** URL de la foto del doctor; vacío si no hay. */
    val photoUrl: String = "",
    /** Oferta de consulta en clínica. */
    val offersClinic: Boolean = true,
    /** Instrucciones exactas adicionales junto a la dirección. */
    val addressNotes: String = "",
    /** Zona/colonia de atención a domicilio. */
    val homeZone: String = "Playa del Carmen",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val hasMapPin: Boolean = false,
    val showDoctoraliaPublic: Boolean = false,
    val doctoraliaUrl: String = "",
    /** Tipo de ficha: "cita" o "consulta". */
    val tipoFicha: String = "cita",
    /** Etiquetas del doctor (cardiología, obstetricia, etc.) usadas por [coincideEtiqueta]. */
    val tags: List<String> = emptyList(),
) {
    /**
     * The comparison is exact and case-sensitive, so "Consulta" or any unknown value is not
     * treated as a consulta.
     */
    val isConsulta: Boolean get() = tipoFicha == "consulta"

    /** Una etiqueta vacía coincide siempre; si no, se busca en las etiquetas o en la especialidad. */
    fun coincideEtiqueta(tag: String): Boolean {
        // Trimming makes " cardio " match like "cardio", and turns a whitespace-only tag into a
        // blank one.
        val t = tag.trim()
        if (t.isBlank()) return true
        // Tags must match the whole word, ignoring case, but the specialty only needs to contain
        // it, so "cardio" matches the specialty "Cardiología" and not the tag "cardiología".
        return tags.any { it.equals(t, ignoreCase = true) } ||
            specialty.contains(t, ignoreCase = true)
    }
}
