package com.dalverio.app.data.pagos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dalverio.app.data.Registro

/**
 * Abre la página web de la membresía en el navegador.
 */
object MembresiaWeb {

    const val URL = "https://membresias.example/panel/membresia"

    fun abrir(contexto: Context): Boolean {
        // NEW_TASK lets a non-Activity context start it.
        val enlace = Intent(Intent.ACTION_VIEW, Uri.parse(URL))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            contexto.startActivity(enlace)
            true
        } catch (_: ActivityNotFoundException) {
            // Sin navegador que abra el enlace.
            Registro.advertencia("membresia.sin_navegador")
            // False only when no installed app handles the link; other exceptions propagate.
            false
        }
    }
}
