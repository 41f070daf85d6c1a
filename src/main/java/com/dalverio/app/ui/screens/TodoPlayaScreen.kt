package com.dalverio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalverio.app.R
import com.dalverio.app.data.PromocionesRepository
import com.dalverio.app.model.Negocio
import com.dalverio.app.model.Promocion
import com.dalverio.app.ui.components.TarjetaQuieroAparecer
import com.dalverio.app.ui.components.EncabezadoVerde
import com.dalverio.app.ui.components.ErrorConReintento
import com.dalverio.app.ui.modeloFoto
import com.dalverio.app.ui.navigation.VarianteEncabezado
import com.dalverio.app.ui.theme.CardBackground
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.GrayText
import com.dalverio.app.ui.theme.TealBackground
import com.dalverio.app.ui.theme.TealBordeSuave
import com.dalverio.app.ui.theme.TealPrimary
import java.text.DateFormat
import java.util.Date

/** Directorio "Todo Playa": promociones de negocios locales, filtrables por categoría. */
@Composable
fun TodoPlayaScreen(
    promociones: List<Promocion>,
    categorias: List<String>,
    negociosPorId: Map<String, Negocio>,
    cargando: Boolean,
    errorRed: Boolean,
    onAgregarPromocion: () -> Unit,
    onEscribirNegocio: (Negocio) -> Unit,
) {
    val contexto = LocalContext.current
    // Una categoría a la vez; null = todas.
    var categoria by rememberSaveable { mutableStateOf<String?>(null) }
    val lista = promociones.filter { categoria == null || it.categoria == categoria }

    Column(Modifier.fillMaxSize().background(TealBackground)) {
        EncabezadoVerde(variante = VarianteEncabezado.LISTA, titulo = stringResource(R.string.nav_todo_playa))
        if (categorias.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 16.dp, top = 4.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                categorias.forEach { cat ->
                    FilterChip(selected = categoria == cat, onClick = { categoria = if (categoria == cat) null else cat }, label = { Text(cat) })
                }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (errorRed) item { ErrorConReintento(stringResource(R.string.todo_playa_error), { PromocionesRepository.reintentar(contexto) }) }
            else if (cargando) item { CircularProgressIndicator(color = TealPrimary) }
            else if (lista.isEmpty()) item { Text(stringResource(R.string.todo_playa_vacio), color = GrayText) }
            items(
                count = lista.size,
                key = TodoPlayaKeyLookup({ it.id }, lista).invoke,
                contentType = TodoPlayaContentTypeLookup(TodoPlayaTipoNulo().invoke, lista).invoke,
                itemContent = TodoPlayaPromocionItem(lista, negociosPorId, onEscribirNegocio).invoke
            )
            item(content = TodoPlayaScreenPieItem(onAgregarPromocion).invoke)
        }
    }
}

/** Tarjeta de una promoción; "escribir" solo aparece con un [negocio] que recibe mensajes. */
@Composable
fun TarjetaPromocion(promocion: Promocion, negocio: Negocio?, onEscribir: (Negocio) -> Unit) {
    val uriHandler = LocalUriHandler.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = BorderStroke(1.dp, TealBordeSuave)
    ) {
        modeloFoto(promocion.imagenUrl)?.let { foto ->
            AsyncImage(
                model = foto,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (promocion.destacada) Text(stringResource(R.string.todo_playa_destacada), color = TealPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(promocion.negocio, color = GrayText, fontSize = 12.sp)
            Text(promocion.titulo, color = DarkBlueText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (promocion.descripcion.isNotBlank()) Text(promocion.descripcion, color = DarkBlueText, fontSize = 14.sp)
            if (promocion.colonia.isNotBlank()) Text(promocion.colonia, color = GrayText, fontSize = 12.sp)
            if (promocion.vigenciaHasta > 0L) {
                Text(stringResource(R.string.todo_playa_vigencia, DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(promocion.vigenciaHasta))), color = GrayText, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (promocion.tieneContacto) {
                    if (promocion.whatsapp.isNotBlank()) TextButton(onClick = {
                        runCatching { uriHandler.openUri("https://wa.me/${promocion.whatsapp.filter(Char::isDigit)}") }
                    }) { Text(stringResource(R.string.todo_playa_whatsapp)) }
                    if (promocion.enlace.isNotBlank()) TextButton(onClick = {
                        runCatching { uriHandler.openUri(promocion.enlace) }
                    }) { Text(stringResource(R.string.todo_playa_enlace)) }
                }
                if (negocio != null) {
                    TextButton(onClick = { onEscribir(negocio) }) { Text(stringResource(R.string.todo_playa_escribir)) }
                }
            }
        }
    }
}

/** Pie del directorio: invita a un negocio a anunciarse. */
@Composable
fun PieAnunciate(onAnunciar: () -> Unit) {
    TarjetaQuieroAparecer(onClick = onAnunciar, modifier = Modifier.padding(vertical = 8.dp))
}
