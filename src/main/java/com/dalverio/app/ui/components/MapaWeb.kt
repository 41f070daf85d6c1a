package com.dalverio.app.ui.components

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.ui.graphics.toArgb
import com.dalverio.app.ui.theme.mapaFondo

/** Visor de mapa local (mapa_pin.html en assets). */
const val URL_MAPA_LOCAL = "file:///android_asset/mapa_pin.html"

/** Configuración base del WebView del mapa. */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.configurarMapaLocal() {
    // The viewer's iniciar and acomodar functions run through evaluateJavascript, so they need
    // JavaScript turned on.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.allowFileAccess = true          // para archivos de assets/
    settings.allowContentAccess = true
    settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    settings.loadsImagesAutomatically = true
    settings.blockNetworkImage = false
    settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
    setBackgroundColor(mapaFondo.toArgb())
    setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
}

/** URL del mapa con el modo. */
fun urlMapaPin(modo: String, lat: Double? = null, lng: Double? = null): String {
    // For example, urlMapaPin("ver", 1.5, -2.0) returns the asset URL followed by
    // "?modo=ver&lat=1.5&lng=-2.0".
    var url = "$URL_MAPA_LOCAL?modo=$modo"
    // Coordinates are appended only when both are given; a lone lat or lng is left out.
    if (lat != null && lng != null) url += "&lat=$lat&lng=$lng"
    return url
}

/** Pide al visor que reajuste el mapa, si la función existe. */
fun WebView.acomodarMapa()   = evaluateJavascript("typeof acomodar==='function'&&acomodar()", null)

/** Inicia el visor con el modo y las coordenadas dadas, si la función existe. */
fun WebView.iniciarMapa(modo: String, lat: Double, lng: Double) =
    evaluateJavascript("typeof iniciar==='function'&&iniciar('$modo',$lat,$lng)", null)
