package com.dalverio.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalverio.app.R
import com.dalverio.app.data.AgendarLogica
import com.dalverio.app.data.Cita
import com.dalverio.app.data.Conversacion
import com.dalverio.app.ui.components.AvatarIniciales
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.ErrorConReintento
import com.dalverio.app.ui.components.EstadoVacio
import com.dalverio.app.ui.components.MedidasConsultorio
import com.dalverio.app.ui.components.MedidasMedico
import com.dalverio.app.ui.components.TarjetaMedico
import com.dalverio.app.ui.components.textoConsultaPara
import com.dalverio.app.ui.navigation.PantallaEncabezado
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.FondoSuave
import com.dalverio.app.ui.theme.TextoSuave

/**
 * Buscador de pacientes para agendar: los de la bandeja del consultorio, por última actividad y
 * filtrados por nombre ([AgendarLogica.recientes]). Tocar uno lo entrega a [onAgendar]; con
 * [error] ofrece reintentar la lectura.
 */
@Composable
fun BuscadorPacientes(
    bandeja: List<Conversacion>,
    citas: List<Cita>,
    error: Boolean,
    onReintentar: () -> Unit,
    onAgendar: (Conversacion) -> Unit,
    onCerrar: () -> Unit,
) {
    var busqueda by rememberSaveable { mutableStateOf("") }
    BackHandler(onBack = onCerrar)
    val pacientes = AgendarLogica.recientes(
        bandeja, citas, busqueda, System.currentTimeMillis(), stringResource(R.string.cal_paciente),
    )
    Column(
        Modifier
            .fillMaxSize()
            .background(FondoSuave),
    ) {
        EncabezadoVerde(
            PantallaEncabezado.CITAS_MEDICO.variante!!,
            stringResource(R.string.cita_agendar_consulta),
            onBack = onCerrar,
        )
        OutlinedTextField(
            value = busqueda,
            onValueChange = { busqueda = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(MedidasConsultorio.margen),
            singleLine = true,
            label = { Text(stringResource(R.string.buscador_pacientes)) },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            shape = RoundedCornerShape(14.dp),
        )
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(MedidasConsultorio.margen, 4.dp),
            verticalArrangement = Arrangement.spacedBy(MedidasConsultorio.espacio),
        ) {
            // With an error the last good list stays below the retry card.
            if (error) {
                item(key = "error") { ErrorConReintento(stringResource(R.string.notif_error_cargar), onReintentar) }
            } else if (pacientes.isEmpty()) {
                item(key = "vacio") {
                    EstadoVacio(texto = stringResource(R.string.buscador_sin_pacientes), icono = Icons.Outlined.PersonSearch)
                }
            }
            items(pacientes, key = { it.conversacion.id }) { p ->
                TarjetaMedico(onClick = { onAgendar(p.conversacion) }) {
                    Row(Modifier.padding(MedidasMedico.paddingFila), verticalAlignment = Alignment.CenterVertically) {
                        AvatarIniciales(p.nombre, coloreado = true)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.nombre, style = MaterialTheme.typography.titleMedium, color = DarkBlueText)
                            p.conversacion.consultaPara?.let {
                                Text(textoConsultaPara(it), style = MaterialTheme.typography.bodyMedium, color = TextoSuave)
                            }
                        }
                    }
                }
            }
        }
    }
}
