/*
 * Shows the patient's saved and followed doctors, built from state flows in PacientesRepository
 * and MedicosRepository; any emission recomposes the screen and recomputes both lists. Saved
 * doctors come from FavoritosLogica.guardados over the published directory. Followed doctors are
 * published ones the patient follows but has not saved. The list shows at most one status row
 * (error, loading or empty) and then the saved cards and the followed section. Taps hand the
 * chosen Doctor to the caller's callbacks, and the empty state's button calls onExplorar.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.dalverio.app.R
import com.dalverio.app.data.FavoritosLogica
import com.dalverio.app.data.MedicosRepository
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.model.Doctor
import com.dalverio.app.ui.components.CargaMedico
import com.dalverio.app.ui.components.DoctorCard
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.ErrorConReintento
import com.dalverio.app.ui.components.EtiquetaSeccion
import com.dalverio.app.ui.components.VacioLista
import com.dalverio.app.ui.motion.microEntrada
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.cardBackground
import com.dalverio.app.ui.theme.tealBackground
import com.dalverio.app.ui.theme.tealPrimary

@Composable
fun FavoritosScreen(
    onDoctorClick: (Doctor) -> Unit,
    onContactClick: (Doctor) -> Unit,
    onExplorar: () -> Unit
) {
    val favoritos by PacientesRepository.favoritos.collectAsState()
    val seguimiento by PacientesRepository.seguimiento.collectAsState()
    val cargando by MedicosRepository.cargando.collectAsState()
    val error by MedicosRepository.error.collectAsState()
    // Read once during composition so the retry callback below can pass it to reintentar, since
    // the item lambda runs outside composition.
    val context = LocalContext.current
    val publicados by MedicosRepository.publicados.collectAsState()
    Column(Modifier.fillMaxSize().background(tealBackground), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Assumes PantallaEncabezado.FAVORITOS has a non-null variante; the !! throws during
        // composition if it does not.
        EncabezadoVerde(
            variante = PantallaEncabezado.FAVORITOS.variante!!,
            titulo = stringResource(R.string.fav_titulo),
            subtitulo = stringResource(R.string.fav_bajada),
            acciones = { }
        )
        Spacer(Modifier.height(12.dp))
        val guardados = FavoritosLogica.guardados(publicados, favoritos)
        // Médicos que sigues pero que no guardaste; los guardados ya salen en la lista de arriba.
        val enSeguimiento = publicados.filter { it.id in seguimiento && it.id !in favoritos }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The first true branch wins, so error hides the loading row and the empty state only
            // shows when neither applies. The card sections below are not part of this when and
            // render whatever branch is taken.
            when {
                error -> item { ErrorConReintento(texto = stringResource(R.string.aud_directorio_error), onReintentar = { MedicosRepository.reintentar(context) }) }
                cargando -> item { CargaMedico() }
                // noDisponibles switches the text when the patient has saved or followed ids yet
                // no card came out of them, as opposed to having none at all.
                FavoritosLogica.vacio(guardados, enSeguimiento) -> item { VacioFavoritos(onExplorar, noDisponibles = favoritos.isNotEmpty() || seguimiento.isNotEmpty()) }
            }
            if (guardados.isNotEmpty()) {
                // The prefixes keep keys unique across both sections, since LazyColumn needs
                // unique keys. Id-based keys keep each card's item state with its doctor when the
                // list changes.
                items(guardados.size, key = { "fav-${guardados[it].id}" }) { i ->
                    val d = guardados[i]
                    DoctorCard(d, { onDoctorClick(d) }, { onContactClick(d) },
                        Modifier.microEntrada(1))
                }
            }
            if (enSeguimiento.isNotEmpty()) {
                // The section label is emitted only when there is at least one followed card under
                // it.
                item { EtiquetaSeccion(stringResource(R.string.fav_en_seguimiento)) }
                items(enSeguimiento.size, key = { "seg-${enSeguimiento[it].id}" }) { i ->
                    val d = enSeguimiento[i]
                    // Followed doctors get no entry motion; only saved cards use it.
                    DoctorCard(d, { onDoctorClick(d) }, { onContactClick(d) })
                }
            }
        }
    }
}

@Composable
fun VacioFavoritos(onExplorar: () -> Unit, noDisponibles: Boolean = false) {
    // The title is always fav_titulo; only the body text depends on noDisponibles.
    VacioLista(
        titulo = stringResource(R.string.fav_titulo),
        texto = stringResource(if (noDisponibles) R.string.aud_favoritos_no_disponibles else R.string.fav_vacio),
        favorito = true,
        accion = {
            Button(
                onClick = onExplorar,
                colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = cardBackground),
                modifier = Modifier.height(48.dp)
            ) { Text(stringResource(R.string.fav_explorar)) }
        }
    )
}

/**
 * Renders the default noDisponibles = false case, that is the fav_vacio text, at phone width.
 */
@Preview(showBackground = true, widthDp = 360)
@Composable
private fun VacioFavoritosPreview() = DalveRioTheme { VacioFavoritos(onExplorar = {}) }
