/*
 * Shows a circular, teal-bordered specialist photo with Coil's AsyncImage. The photo string goes
 * through modeloFoto first, so data-URL photos arrive as bitmaps and other strings as URLs. A
 * blank or undecodable photo gives a null model, and then the bundled placeholder is shown.
 */
package com.dalverio.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalverio.app.R
import com.dalverio.app.ui.modeloFoto
import com.dalverio.app.ui.theme.tealPrimary

@Composable
fun AvatarEspecialista(
    nombre: String,
    fotoUrl: String = "",
    size: Dp = 56.dp,
) {
    val placeholder = painterResource(R.drawable.foto_especialista)
    // El mismo recurso sirve mientras carga, ante error y sin foto.
    AsyncImage(
        model = modeloFoto(fotoUrl),
        contentDescription = nombre,
        modifier = Modifier
            .size(size)
            .border(2.dp, tealPrimary, CircleShape)
            .clip(CircleShape),
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
        contentScale = ContentScale.Crop,
    )
}
