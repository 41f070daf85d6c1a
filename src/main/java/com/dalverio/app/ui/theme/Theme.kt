/*
 * Maps the brand colors onto one fixed Material 3 light scheme and applies it, with AppTypography,
 * to whatever content DalveRioTheme wraps.
 */
package com.dalverio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as tertiary, keep the Material 3 light defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = TealPrimary,
    onPrimary = CardBackground,
    primaryContainer = TealLight,
    onPrimaryContainer = TealDark,
    secondary = TealAccent,
    onSecondary = CardBackground,
    background = TealBackground,
    onBackground = DarkBlueText,
    surface = CardBackground,
    onSurface = DarkBlueText,
    surfaceVariant = GrisClaroFondo,
    onSurfaceVariant = GrayText,
    error = EmergencyRed,
    onError = CardBackground,
    outline = LightGrayBorder
)

@Composable
fun DalveRioTheme(
    content: @Composable () -> Unit
) {
    // Content gets these colors from MaterialTheme.colorScheme only when it runs inside this
    // wrapper.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = AppTypography,
        content = content
    )
}
