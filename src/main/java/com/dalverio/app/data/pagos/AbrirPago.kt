package com.dalverio.app.data.pagos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dalverio.app.data.Registro

/**
 * El puente de intents del flujo de pago: abre la URL en el navegador del
 * sistema, solo si [UrlPago.esValida] la acepta.
 */
object AbrirPago {
    /**
     * Abre [url]; devuelve `true` si se inició la vista. `false` significa que la
     * URL no pasó la validación o que no hay navegador capaz.
     */
    fun abrir(contexto: Context, url: String?): Boolean {
        if (!UrlPago.esValida(url)) {
            Registro.advertencia("pagos.url_rechazada")
            return false
        }
        // NEW_TASK lets this start from a non-Activity context, which otherwise throws.
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no app able to handle the view, startActivity throws; that case returns false
        // instead of crashing the caller.
        return try {
            contexto.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            Registro.advertencia("pagos.sin_navegador")
            false
        }
    }
}
