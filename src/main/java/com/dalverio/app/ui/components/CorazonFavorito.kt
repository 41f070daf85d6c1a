package com.dalverio.app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.PacientesRepository
import com.dalverio.app.ui.theme.EmergencyRed
import com.dalverio.app.ui.theme.DalveRioTheme
import com.dalverio.app.ui.theme.TealPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Estado [SnackbarHostState] que se entrega a [CorazonFavorito] vía
 * composition local, para no tener que pasarlo explícitamente por cada pantalla
 * de doctor: así un error al guardar/quitar un favorito se hace visible con un
 * mensaje breve, no un fallo silencioso.
 *
 * Por defecto `null`: sin un estado provisto, [rememberAlternarFavorito]
 * simplemente no muestra avisos.
 */
val LocalAvisos = staticCompositionLocalOf<SnackbarHostState?> { null }

/**
 * Toggle de favorito. Corazón rojo relleno = guardado, teal con contorno =
 * no guardado.
 *
 * Alterna vía [PacientesRepository.alternarFavorito].
 *
 * @param onFallback se invoca cuando el cambio no se persiste.
 */
@Composable
fun CorazonFavorito(
    doctorId: String,
    modifier: Modifier = Modifier,
    onFallback: () -> Unit = {},
) {
    // Collecting the repository's favorites as state recomposes the icon whenever any favorite
    // changes, so its look always follows the repository rather than a local flag.
    val favoritos by PacientesRepository.favoritos.collectAsState()
    val guardado = doctorId in favoritos
    // The fallback receives the doctor id, but `onFallback` takes none, so the lambda drops it.
    val alternar = rememberAlternarFavorito(onFallback = { onFallback() })

    IconButton(
        onClick = { alternar(doctorId) },
        modifier = modifier.size(48.dp),
    ) {
        Icon(
            imageVector = if (guardado) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = stringResource(
                if (guardado) R.string.guardado_favoritos else R.string.guardar_favoritos,
            ),
            tint = if (guardado) EmergencyRed else TealPrimary,
        )
    }
}

/**
 * Alternador de favorito reutilizable por todas las pantallas de doctor:
 * alterna vía [PacientesRepository.alternarFavorito] y, si no se pudo guardar
 * o quitar, muestra un mensaje breve en vez de fallar en silencio.
 *
 * @param onFallback invocado cuando el cambio no se persiste; la pantalla
 *   decide qué aviso mostrar.
 */
@Composable
fun rememberAlternarFavorito(
    onFallback: (String) -> Unit = {},
): (String) -> Unit {
    val avisos = LocalAvisos.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The toggler is rebuilt only when the scope, the snackbar state, the context or the fallback
    // changes.
    return remember(scope, avisos, context, onFallback) {
        { doctorId: String ->
            val nuevoEstado = PacientesRepository.alternarFavorito(doctorId) { guardando, exito ->
                if (!exito) {
                    // The callback reports the attempted direction, so a failure message names
                    // what could not be saved or removed.
                    val resId = if (guardando) R.string.fav_error_guardar else R.string.fav_error_quitar
                    mostrarAviso(scope, avisos, context, resId)
                }
            }
            // A null result means the change is not persisted, so the screen's fallback runs
            // instead of a confirmation.
            if (nuevoEstado == null) {
                // Sin persistencia: la pantalla decide qué aviso mostrar.
                onFallback(doctorId)
            } else {
                // The confirmation shows the new state at once; if the callback later reports a
                // failure, that message replaces it.
                mostrarAviso(
                    scope = scope,
                    avisos = avisos,
                    context = context,
                    resId = if (nuevoEstado) R.string.guardado_favoritos else R.string.fav_quitado_aviso,
                )
            }
        }
    }
}

private fun mostrarAviso(
    scope: CoroutineScope,
    avisos: SnackbarHostState?,
    context: Context,
    resId: Int,
) {
    // `showSnackbar` suspends until the message is hidden, so it runs in a coroutine. With no
    // snackbar state provided, nothing is shown.
    scope.launch {
        // Cerrar el aviso anterior antes de mostrar el nuevo.
        avisos?.currentSnackbarData?.dismiss()
        avisos?.showSnackbar(context.getString(resId), duration = SnackbarDuration.Short)
    }
}

// MARK: - Preview

@Preview(name = "Corazón Guardado", showBackground = true)
@Composable
private fun CorazonFavoritoPreview() {
    DalveRioTheme {
        // Vista previa estática
    }
}
