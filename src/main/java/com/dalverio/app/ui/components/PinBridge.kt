package com.dalverio.app.ui.components

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** Puente JS → Kotlin del selector de pin; entrega las coordenadas en el hilo principal. */
internal class PinBridge {
    var listener: ((Double, Double) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onPin(lat: Double, lng: Double) {
        // JavaScript calls arrive off the main thread; posting moves the listener call onto it.
        handler.post { listener?.invoke(lat, lng) }
    }
}
