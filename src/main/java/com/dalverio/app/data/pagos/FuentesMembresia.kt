package com.dalverio.app.data.pagos

/** Escucha en vivo los pagos del médico; el Boolean marca un fallo de lectura. Devuelve cómo dejar de escuchar. */
interface FuentePagos {
    fun escucharPagos(uid: String, recibir: (List<PagoMembresia>?, Boolean) -> Unit): () -> Unit
}

/** Escucha en vivo la suscripción del médico; el Boolean marca un fallo de lectura. Devuelve cómo dejar de escuchar. */
interface FuenteSuscripcion {
    fun escuchar(uid: String, recibir: (SuscripcionDoctor?, Boolean) -> Unit): () -> Unit
}
