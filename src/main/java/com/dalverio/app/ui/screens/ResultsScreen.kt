/*
 * Renders the doctor directory's results list. It reads the loading, error and published-doctor
 * state from MedicosRepository and asks the repository for the entries that match the category,
 * emergency mode and location. It then narrows those entries locally by the selected label and the
 * home/hotel option, and can sort them by clinic price. The filter toggles live in saveable local
 * state, so every recomposition rebuilds the chips and the list from the same values. The list
 * body shows, in order of priority, an error with retry, a spinner, an empty message or the doctor
 * cards, and FilterChip draws every toggle.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.data.Catalogo
import com.dalverio.app.data.MedicosRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.ui.components.DoctorCard
import com.dalverio.app.ui.components.VacioLista
import com.dalverio.app.ui.motion.microEntrada
import com.dalverio.app.ui.motion.microPresion
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.ChipUnselectedBg
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.LightGrayBorder
import com.dalverio.app.ui.theme.TealBackground
import com.dalverio.app.ui.theme.TealPrimary
import com.dalverio.app.ui.theme.TextoSobreOscuro

// Lista de resultados del directorio de médicos, con filtros por etiqueta, menor precio y domicilio/hotel.
// En modo ‹Urgencias› cambia el encabezado y no ofrece los filtros de precio ni domicilio/hotel.
@Composable
fun ResultsScreen(
    title: String,
    categoriaId: String? = null,
    ubicacion: String? = null,
    isEmergencyOnly: Boolean = false,
    onBack: () -> Unit,
    onDoctorClick: (Doctor) -> Unit,   // abrir el perfil del médico
    onContactClick: (Doctor) -> Unit   // "Contactar"
) {
    // Estado local de UI (se conserva al rotar/volver).
    var filterPrice by rememberSaveable { mutableStateOf(false) }
    // When true (outside consultation), only doctors whose priceHome is not null are kept.
    var filterHomeVisit by rememberSaveable { mutableStateOf(false) }
    // Etiqueta del filtro (una a la vez; null = sin filtro).
    var etiquetaSel by rememberSaveable { mutableStateOf<String?>(null) }

    // Captured during composition so the retry lambda below can pass a context to the repository.
    val contexto = LocalContext.current
    // Directorio público vía MedicosRepository: estado de carga, error y médicos publicados.
    val dirCargando by MedicosRepository.cargando.collectAsState()
    // Boolean flag. It takes precedence over loading and over the list when the body is chosen.
    val dirError by MedicosRepository.error.collectAsState()
    // Not read directly. It is a remember key, so each new emission of published doctors reruns
    // the query below.
    val directorio by MedicosRepository.publicados.collectAsState()

    // En consulta médica no se filtra por domicilio/hotel ni se ordena por precio.
    val catalogo = Catalogo.porId(categoriaId)
    // When true, the price sort and home/hotel filter are bypassed even if their saved flags are
    // still on.
    val esConsulta = Catalogo.esConsulta(categoriaId)
    // Se recalcula al cambiar el directorio o los criterios de búsqueda.
    val filtrados = remember(directorio, categoriaId, isEmergencyOnly, ubicacion) {
        // The matching is done by the repository, and this screen only refines the result. A
        // change to categoriaId, isEmergencyOnly or ubicacion also recomputes it.
        MedicosRepository.filtrar(categoriaId, isEmergencyOnly, ubicacion)
    }
    // Etiquetas disponibles = las del catálogo + tags/specialty de los médicos listados, sin repetir.
    val etiquetasDisponibles = remember(filtrados, catalogo) {
        (catalogo?.etiquetas.orEmpty() + filtrados.flatMap { (it.tags + it.specialty) })
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
    }
    // Checks the single selected label through coincideEtiqueta. A null selection passes every
    // doctor.
    val porEtiqueta = filtrados.filter { etiquetaSel == null || it.coincideEtiqueta(etiquetaSel!!) }
    // Example: with filterHomeVisit on outside consultation, a doctor with priceHome = null is
    // dropped, while one with priceHome = 0 is kept because only null is tested.
    val porDomicilio = porEtiqueta.filter { esConsulta || !filterHomeVisit || it.priceHome != null }
    // Con "menor precio" activo, los precios de clínica no positivos van al final.
    val lista = porDomicilio.sortedBy { if (esConsulta || !filterPrice) 0 else (it.priceClinic.takeIf { p -> p > 0 } ?: Int.MAX_VALUE) }

    // Vertical stack of the header, the filter row and the list, filling the screen on the teal
    // background.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TealBackground)
    ) {
        // Picks the header variant by mode. The !! requires that both enum entries carry a
        // variante.
        val variante = (if (isEmergencyOnly) PantallaEncabezado.URGENCIAS else PantallaEncabezado.RESULTADOS).variante!!
        // Emergency mode replaces the caller's title with a fixed string resource.
        val tituloResultado = if (isEmergencyOnly) stringResource(R.string.urgencias) else title
        com.dalverio.app.ui.components.EncabezadoVerde(
            variante = variante,
            titulo = tituloResultado,
            subtitulo = stringResource(if (isEmergencyOnly) R.string.lista_urgencias_bajada else R.string.en_playa),
            // En Urgencias no se muestra el botón de volver.
            onBack = if (isEmergencyOnly) null else onBack,
            acciones = if (isEmergencyOnly) {
                { Icon(Icons.Filled.Warning, contentDescription = null, tint = TextoSobreOscuro) }
            } else null
        )
        // Filtros en una fila con desplazamiento horizontal.
        Row(modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 4.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Filtro por etiqueta (sub-especialidad).
            if (etiquetasDisponibles.isNotEmpty()) {
                // Catalog labels come first in the list, so when the case-insensitive dedup drops
                // a repeat, the catalog's spelling is the one kept. Example: "Pediatría" from the
                // catalog and " pediatría" from a doctor yield one chip, "Pediatría". Tapping the
                // selected chip clears it, and tapping another chip replaces the selection.
                etiquetasDisponibles.forEach { etq ->
                    FilterChip(
                        label = etq,
                        isSelected = etiquetaSel == etq,
                        onClick = { etiquetaSel = if (etiquetaSel == etq) null else etq }
                    )
                }
            }
            // Menor precio y domicilio/hotel solo fuera de consulta médica y de Urgencias.
            if (!esConsulta && !isEmergencyOnly) {
                // Toggles the ascending clinic-price sort. sortedBy is stable, so while it is off
                // every key is 0 and the repository's order is preserved. Example: clinic prices
                // 300, 0 and 150 get keys 300, Int.MAX_VALUE and 150, which shows them as 150,
                // 300, 0.
                FilterChip(
                    label = stringResource(R.string.aud_menor_precio),
                    isSelected = filterPrice,
                    onClick = { filterPrice = !filterPrice }
                )
                // Toggles the priceHome requirement applied when porDomicilio is built.
                FilterChip(
                    label = stringResource(R.string.filtro_domicilio_hotel),
                    isSelected = filterHomeVisit,
                    onClick = { filterHomeVisit = !filterHomeVisit }
                )
            }
        }

        // Lista: perezosa (LazyColumn) por rendimiento.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Retry passes the captured context to MedicosRepository.reintentar. The loading and
            // error flows are expected to update the screen afterwards.
            if (dirError) item { com.dalverio.app.ui.components.ErrorConReintento(stringResource(R.string.aud_directorio_error), { MedicosRepository.reintentar(contexto) }) }
            else if (dirCargando) item { CircularProgressIndicator(color = TealPrimary) }
            else if (lista.isEmpty()) {
                // Sin coincidencias: título + texto y, si hay filtros activos, un control que los limpia todos.
                item {
                    // Reached only when there is no error, nothing is loading and the locally
                    // filtered list is empty. The urgencia flag and the message resource both
                    // follow emergency mode.
                    VacioLista(
                        titulo = stringResource(R.string.lista_vacio_titulo),
                        texto = stringResource(if (isEmergencyOnly) R.string.lista_vacio_urgencias else R.string.lista_vacio),
                        urgencia = isEmergencyOnly
                    ) {
                        // Offered only when at least one local filter is active. Otherwise the
                        // empty state comes from the repository query itself, and clearing would
                        // not change it.
                        if (etiquetaSel != null || filterHomeVisit || filterPrice) {
                            // Resetting all three saveable states recomposes the screen, which
                            // rebuilds porEtiqueta, porDomicilio and lista from the unfiltered
                            // query result.
                            TextButton(onClick = {
                                etiquetaSel = null
                                filterHomeVisit = false
                                filterPrice = false
                            }) { Text(stringResource(R.string.quitar_filtros)) }
                        }
                    }
                }
            } else itemsIndexed(lista, key = { _, medico -> medico.id }) { index, medico ->
                // Tarjeta compartida (DoctorCard).
                DoctorCard(
                    doctor = medico,
                    onCardClick = { onDoctorClick(medico) },
                    onContactClick = { onContactClick(medico) },
                    modifier = Modifier
                        .microEntrada(index)
                )
            }
        }
    }
}

/**
 * Toggle chip with a selected state. It holds no state of its own, so the caller owns isSelected
 * and flips it inside onClick.
 */
@Composable
fun FilterChip(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // The semantics modifier exposes the selected state to accessibility services. A selected chip
    // is filled with TealPrimary and has no border, while an unselected chip uses ChipUnselectedBg
    // with a 1dp gray border.
    Surface(
        modifier = Modifier
            .microPresion()
            .semantics { selected = isSelected }
            .clickable { onClick() },
        shape = RoundedCornerShape(20.dp),
        color = if (isSelected) TealPrimary else ChipUnselectedBg,
        border = if (!isSelected) BorderStroke(1.dp, LightGrayBorder) else null
    ) {
        // Without the minimum height, 13sp text plus 7dp vertical padding would give a shorter tap
        // target, so the row is forced to at least 48dp.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)  // área táctil mínima 48dp
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Selected chips switch to light text and semibold weight to stay readable on the
            // filled teal background.
            Text(
                text = label,
                fontSize = 13.sp,
                color = if (isSelected) TextoSobreOscuro else DarkBlueText,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}
