/*
 * construir in MembresiaUiMapa picks MES, ANIO or AHORA by plan, never IVA.
 */
package com.dalverio.app.ui.screens.membresia

enum class SufijoPrecio {
    MES,
    ANIO,
    IVA,
    AHORA,
}
