package com.dalverio.app.model

/**
 * Item de la sección "Media".
 *
 * @param type tipo de contenido, por defecto "video".
 * @param tag chip descriptivo, por defecto "Procedimiento".
 */
data class MediaItem(
    val title: String,
    val description: String,
    val type: String = "video",
    val tag: String = "Procedimiento",
)
