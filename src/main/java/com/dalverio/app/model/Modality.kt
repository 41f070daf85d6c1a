package com.dalverio.app.model

/**
 * Every constant except CLINIC counts as a visit.
 */
enum class Modality(val displayName: String) {
    CLINIC("En consultorio"),
    HOME("A domicilio"),
    HOTEL("En hotel");

    /** Cualquier modalidad fuera del consultorio es una visita. */
    val esVisita: Boolean get() = this != CLINIC
}
