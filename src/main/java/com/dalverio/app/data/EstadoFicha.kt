package com.dalverio.app.data

/** Estado visible de la ficha; deriva de la publicación, la pausa y la revisión. */
enum class EstadoFicha { PUBLICADA, PAUSADA, EN_REVISION, REQUIERE_CORRECCIONES }
