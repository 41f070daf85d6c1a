package com.dalverio.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalverio.app.R
import com.dalverio.app.ui.theme.DarkBlueText
import com.dalverio.app.ui.theme.HaloBorde
import com.dalverio.app.ui.theme.Vidrio

/**
 * Invitación a aparecer en el directorio (alta de aparición): un texto y el botón que la abre.
 * Sirve en Home y al pie de Todo Playa.
 */
@Composable
fun TarjetaQuieroAparecer(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Vidrio),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, HaloBorde),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.quiero_aparecer_texto),
                color = DarkBlueText,
                fontSize = 15.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            BotonPrincipal(
                texto = stringResource(R.string.aparecer_boton),
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
