package com.dalverio.app.data.pagos

/** La consulta de Firestore de los pagos de un médico: `coleccion` where `campo` == `valor`. */
data class ConsultaPagos(val coleccion: String, val campo: String, val valor: String) {
    companion object {
        /** Colección de los pagos de membresía. */
        const val COLECCION = "pagos"

        fun delMedico(uid: String): ConsultaPagos = ConsultaPagos(COLECCION, "doctorId", uid)
    }
}
