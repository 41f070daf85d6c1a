/*
 * Draws AvatarHalo with the summary's name, passing an empty name when the summary is null.
 */
package com.dalverio.app.ui.screens

import androidx.compose.runtime.Composable

import com.dalverio.app.data.FichaResumen
import com.dalverio.app.ui.components.AvatarHalo

internal class CabeceraAvatar(val ficha: FichaResumen?) {
    @Composable
            operator fun invoke() { AvatarHalo(
                            nombre = ficha?.nombre ?: "",
                        ) }
}
