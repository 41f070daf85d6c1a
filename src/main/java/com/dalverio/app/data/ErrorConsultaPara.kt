package com.dalverio.app.data

/** Cinta de error de "Consulta para": qué dato falta, para señalar EXACTAMENTE eso. */
enum class ErrorConsultaPara { NOMBRE, EDAD, PARENTESCO, CASILLA }
