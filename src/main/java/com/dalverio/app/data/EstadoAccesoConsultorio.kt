package com.dalverio.app.data

/**
 * Sigue el acceso al consultorio a través de las lecturas que tardan en contestar
 * (ficha e invitación). Quien llama conoce primero su uid y su correo (sesión), así
 * que crea el seguidor con eso; luego le va entregando cada respuesta y recibe el
 * acceso final aplicando la regla de [ConsultorioLogica.acceso]. Mantiene por
 * separado lo que cada lectura respondió, para que una no borre a la otra.
 */
class EstadoAccesoConsultorio(private val uid: String, private val correoVerificado: Boolean) {
    /**
     * Both start as "not found". Each reading overwrites only its own field, so a late ficha
     * answer never erases the invitation, and the reverse.
     */
    var tieneFicha = false
        private set
    var invitacionDoctorId: String? = null
        private set

    /** Aplica la lectura de la ficha (existe o falta) y resuelve. */
    fun conFicha(existe: Boolean): ConsultorioLogica.Acceso {
        tieneFicha = existe
        // The second argument is always false here. Every call re-resolves with the latest value
        // of both readings, so the order in which answers arrive does not matter.
        return ConsultorioLogica.acceso(uid, false, tieneFicha, correoVerificado, invitacionDoctorId)
    }

    /** Última lectura de la invitación: id de la médica que la mandó, o null si no hay. */
    fun conInvitacion(doctorId: String?): ConsultorioLogica.Acceso {
        invitacionDoctorId = doctorId
        return ConsultorioLogica.acceso(uid, false, tieneFicha, correoVerificado, invitacionDoctorId)
    }

    /** Resolución con lo que se tenga hasta ahora (antes de cargar ambas lecturas). */
    fun acceso(): ConsultorioLogica.Acceso =
        ConsultorioLogica.acceso(uid, false, tieneFicha, correoVerificado, invitacionDoctorId)
}
