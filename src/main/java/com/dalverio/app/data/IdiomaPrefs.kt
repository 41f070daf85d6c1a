package com.dalverio.app.data

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Idioma elegido en el selector (persiste). Por defecto español. */
object IdiomaPrefs {
    const val CLAVE = "midoc.idioma"
    private const val PREFS = "midoc"

    /**
     * Any stored value other than "en", including a missing key, reads as "es".
     */
    fun leer(context: Context): String =
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(CLAVE, "es") == "en") "en" else "es"

    fun guardar(context: Context, idioma: String) {
        // Only "en" or "es" is ever stored, whatever the caller passes.
        val v = if (idioma == "en") "en" else "es"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CLAVE, v).apply()
    }

    /**
     * Cambia el idioma y recrea la Activity para que TODA la UI se redibuje
     * al instante.
     */
    fun cambiar(context: Context, idioma: String) {
        // apply() updates the in-memory preferences at once, so envolver in the recreated Activity
        // already reads the new language.
        guardar(context, idioma)
        (context as? Activity)?.recreate()
    }

    /**
     * Devuelve un Context con el idioma guardado + la regional MX ("es-MX").
     */
    fun envolver(base: Context): Context {
        val locale = if (leer(base) == "en") Locale.ENGLISH else Locale("es", "MX")
        // Changes the process-wide default locale, not just the returned Context.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    /** Si el idioma activo es inglés. */
    fun esIngles(context: Context): Boolean = leer(context) == "en"
}
