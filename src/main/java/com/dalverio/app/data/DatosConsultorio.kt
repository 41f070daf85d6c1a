package com.dalverio.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Dueño del ciclo de vida de los listeners en vivo del consultorio (bandeja, citas y ficha).
 *
 * Se abren al ENTRAR al modo consultorio y se cierran al SALIR. Los ViewModels leen
 * desde aquí y no abren listeners propios.
 */
object DatosConsultorio {

    private val _bandeja = MutableStateFlow(ListaEnVivo<Conversacion>())
    val bandeja: StateFlow<ListaEnVivo<Conversacion>> = _bandeja.asStateFlow()

    private val _citas = MutableStateFlow(ListaEnVivo<Cita>())
    val citas: StateFlow<ListaEnVivo<Cita>> = _citas.asStateFlow()

    private val _ficha = MutableStateFlow(ListaEnVivo<FichaResumen>())
    val ficha: StateFlow<ListaEnVivo<FichaResumen>> = _ficha.asStateFlow()

    private var consultorioId: String? = null
    private var detener: (() -> Unit)? = null

    /**
     * Generación del consultorio abierto. Cada listener lleva su generación al nacer:
     * un listener de una apertura anterior no puede asignar nada.
     */
    private var generacion: Long = 0

    /** Abre los listeners del consultorio. No hace nada si ya están abiertos para ese id. */
    fun abrir(id: String) {
        // The early return applies only when the same id is already open. A different id, or the
        // same id after cerrar, closes and reopens everything.
        if (id == consultorioId && detener != null) return
        cerrar()
        consultorioId = id
        // Captured after cerrar has raised generacion. A callback from an earlier opening compares
        // against a newer value and writes nothing, even if it fires after unsubscribing.
        val mio = generacion

        val offBandeja = ConversacionesRepository.escucharBandeja(id, true) { datos, error ->
            if (mio != generacion) return@escucharBandeja
            // Con error se conserva el último dato bueno y solo se marca el fallo.
            _bandeja.value = if (error) _bandeja.value.copy(cargando = false, error = true)
            else ListaEnVivo(datos ?: emptyList(), false, false)
        }
        val offCitas = CitasRepository.escucharCitasConsultorio(id) { datos, error ->
            if (mio != generacion) return@escucharCitasConsultorio
            _citas.value = if (error) _citas.value.copy(cargando = false, error = true)
            else ListaEnVivo(datos ?: emptyList(), false, false)
        }
        // La ficha puede no existir: la lista queda vacía y el error se marca aparte.
        val offFicha = PanelMedicoRepository.escucharFicha(id) { ficha, error ->
            if (mio != generacion) return@escucharFicha
            // A missing ficha gives an empty list. The error flag is kept separately, so an empty
            // list alone does not mean failure.
            _ficha.value = ListaEnVivo(listOfNotNull(ficha), false, error)
        }

        // Set only once all three subscriptions exist, so cerrar always stops all three together.
        detener = { offBandeja(); offCitas(); offFicha() }
    }

    /** Abre de nuevo todos los listeners desde cero. */
    fun reintentar() {
        val id = consultorioId ?: return
        cerrar()
        abrir(id)
    }

    /** Cierra los listeners. Llamar al SALIR del modo consultorio. */
    fun cerrar() {
        // Raised before detener runs, so any callback delivered during or after unsubscribing is
        // already stale.
        generacion += 1
        detener?.invoke()
        detener = null
        consultorioId = null
        _bandeja.value = ListaEnVivo()
        _citas.value = ListaEnVivo()
        _ficha.value = ListaEnVivo()
    }

    /** Total de pendientes de la bandeja completa (conversaciones sin responder). */
    fun pendientes(bandeja: List<Conversacion>): Int =
        ConsultorioLogica.contarSinResponder(bandeja)
}
