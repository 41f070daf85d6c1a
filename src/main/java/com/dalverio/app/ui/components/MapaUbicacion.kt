package com.dalverio.app.ui.components

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalverio.app.model.Doctor
import com.dalverio.app.ui.abrirEnMapas

/** Mapa del consultorio en un WebView con el visor local; al tocarlo abre Mapas.
 *  Si el médico no tiene pin, no muestra nada. */
@Composable
fun MapaUbicacion(doctor: Doctor, modifier: Modifier = Modifier) {
    // Returns before the context is read or a WebView is created, so a doctor without a pin takes
    // no space on screen.
    if (!doctor.hasMapPin) return
    val context = LocalContext.current
    // Read through state, so the page handler built once in the factory starts the viewer at the
    // current doctor's coordinates after a reload.
    val lat by rememberUpdatedState(doctor.latitude)
    val lng by rememberUpdatedState(doctor.longitude)
    val url = urlMapaPin("ver", lat, lng)
    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable { abrirEnMapas(context, doctor) },
        factory = { ctx ->
            WebView(ctx).apply {
                // Fills the box that the Compose modifier sizes, which is full width and 180dp
                // high.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                configurarMapaLocal()
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, loaded: String?) {
                        // Da tiempo al visor a cargar sus scripts antes de iniciarlo.
                        view?.postDelayed({ view.iniciarMapa("ver", lat, lng) }, 200L)
                    }
                }
                loadUrl(url)
            }
        },
        update = { view ->
            if (view.url != url) {
                // A different url means the coordinates changed; the page reloads and
                // onPageFinished starts the viewer again.
                view.loadUrl(url)
            } else {
                // The same page is already loaded, so recomposition restarts the viewer and refits
                // it without reloading.
                view.iniciarMapa("ver", lat, lng)
                view.acomodarMapa()
            }
        }
    )
}
