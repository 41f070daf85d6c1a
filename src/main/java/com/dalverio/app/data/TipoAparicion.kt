package com.dalverio.app.data

/** Tipos de aparición: salud o negocio. */
enum class TipoAparicion { SALUD, NEGOCIO }
