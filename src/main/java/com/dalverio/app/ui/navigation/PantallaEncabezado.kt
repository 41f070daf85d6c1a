package com.dalverio.app.ui.navigation

/** Pantallas y la forma de su cabecera verde; las que no la llevan tienen variante null. */
enum class PantallaEncabezado(val variante: VarianteEncabezado?) {
    /**
     * Several screens share one variant. The variant, not the screen, decides the header shape.
     */
    PANEL_MEDICO(VarianteEncabezado.SALUDO),
    CONVERSACIONES_MEDICO(VarianteEncabezado.LISTA),
    CHAT_MEDICO(VarianteEncabezado.CHAT),
    CITAS_MEDICO(VarianteEncabezado.LISTA),
    NUEVA_CITA(VarianteEncabezado.DETALLE),
    CUENTA_MEDICO(VarianteEncabezado.SALUDO),

    INICIO(VarianteEncabezado.SALUDO),
    MENSAJES(VarianteEncabezado.LISTA),
    CHAT_PACIENTE(VarianteEncabezado.CHAT),
    MIS_CITAS(VarianteEncabezado.LISTA),
    FAVORITOS(VarianteEncabezado.LISTA),
    ACCESO(VarianteEncabezado.DETALLE),
    FORMULARIO_CITA(VarianteEncabezado.DETALLE),
    FORMULARIO_PREGUNTA(VarianteEncabezado.DETALLE),
    RESULTADOS(VarianteEncabezado.DETALLE),
    URGENCIAS(VarianteEncabezado.DETALLE),
    PERFIL_ESPECIALISTA(VarianteEncabezado.DETALLE),
    CAUSA_DETALLE(VarianteEncabezado.DETALLE),
    CAUSA_BLOG(VarianteEncabezado.DETALLE),
    BLOG_SEMANAL(VarianteEncabezado.DETALLE),

    /**
     * With a null variant, these screens draw no green header and conEncabezadoVerde returns
     * false.
     */
    CONOCER_CAUSA(null),
    MENSAJE_ENVIADO(null);

    /** Si la pantalla lleva cabecera verde (tiene variante). */
    val conEncabezadoVerde: Boolean get() = variante != null
}
