package com.dalverio.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalverio.app.R

/** Familia única de la app: Outfit. */
val FuenteApp = FontFamily(
    Font(R.font.outfit_regular, weight = FontWeight.Normal),
    Font(R.font.outfit_semibold, weight = FontWeight.Medium),
    Font(R.font.outfit_semibold, weight = FontWeight.SemiBold),
    Font(R.font.outfit_semibold, weight = FontWeight.Bold),
)

/**
 * Default Material 3 scale: the slots not set through estilo copy it, changing only fontFamily, so
 * their size, weight, line height and spacing stay as Material's. It must stay declared above
 * AppTypography, because top-level properties in a file initialize in textual order and base would
 * not be set yet when AppTypography reads it.
 */
private val base = Typography()

/**
 * Escala tipográfica de la app; los estilos no ajustados usan los de Material 3 con la fuente de la app.
 */
val AppTypography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = FuenteApp),
    displayMedium = base.displayMedium.copy(fontFamily = FuenteApp),
    displaySmall = base.displaySmall.copy(fontFamily = FuenteApp),
    headlineLarge = estilo(FontWeight.SemiBold, 30, 36),
    headlineMedium = estilo(FontWeight.SemiBold, 24, 30),
    headlineSmall = estilo(FontWeight.SemiBold, 18, 24),
    titleLarge = estilo(FontWeight.SemiBold, 20, 26),
    titleMedium = estilo(FontWeight.SemiBold, 16, 22),
    titleSmall = base.titleSmall.copy(fontFamily = FuenteApp),
    bodyLarge = estilo(FontWeight.Normal, 15, 22),
    bodyMedium = estilo(FontWeight.Normal, 13, 18),
    bodySmall = base.bodySmall.copy(fontFamily = FuenteApp),
    labelLarge = base.labelLarge.copy(fontFamily = FuenteApp),
    labelMedium = estilo(FontWeight.SemiBold, 12, 16, espaciado = 0.6),
    labelSmall = base.labelSmall.copy(fontFamily = FuenteApp),
)

/** Crea un estilo nuevo (no derivado de [base]) con la fuente de la app. */
private fun estilo(peso: FontWeight, tamano: Int, linea: Int, espaciado: Double = 0.0) =
    TextStyle(
        fontSize = tamano.sp,
        fontWeight = peso,
        fontFamily = FuenteApp,
        letterSpacing = espaciado.sp,
        lineHeight = linea.sp,
    )
