package com.dalverio.app.data

/** Estado de revisión del perfil. */
enum class EstadoAparicion { BORRADOR, EN_REVISION, DEVUELTA, VALIDADA, PUBLICADA, SUSPENDIDA }
