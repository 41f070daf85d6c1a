package com.dalverio.app.data

/**
 * Resultado de pedir una lista de citas.
 */
enum class ResultadoCita {
    /**
     * Reordering changes ordinal() and renaming changes name().
     */
    LISTA,
    ERROR,
    SIN_PERMISO,
    CAMBIO_CONSULTA_PARA,
    FICHA_NO_PUBLICADA
}
