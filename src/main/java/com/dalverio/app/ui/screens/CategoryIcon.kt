/*
 * Chooses a Material icon for a medical category by matching its iconName string, then draws it in
 * the teal theme colour. The category name becomes the icon's accessibility description.
 */
package com.dalverio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Biotech
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PregnantWoman
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalverio.app.model.MedicalCategory
import com.dalverio.app.ui.theme.TealPrimary

/** Icono de categoría según su nombre de icono. */
@Composable
fun CategoryIcon(category: MedicalCategory) {
    // Matching is exact and case-sensitive, so "psychology" in lowercase falls to the else branch
    // and shows HealthAndSafety. Most names map to the icon of the same name, but
    // "SentimentSatisfied" maps to Face.
    val icon = when (category.iconName) {
        "MedicalServices" -> Icons.Filled.MedicalServices
        "Psychology" -> Icons.Filled.Psychology
        "SentimentSatisfied" -> Icons.Filled.Face
        "Biotech" -> Icons.Filled.Biotech
        "ChildCare" -> Icons.Filled.ChildCare
        "Pets" -> Icons.Filled.Pets
        "Healing" -> Icons.Filled.Healing
        "LocalPharmacy" -> Icons.Filled.LocalPharmacy
        "PregnantWoman" -> Icons.Filled.PregnantWoman
        "Storefront" -> Icons.Filled.Storefront
        "LocalHospital" -> Icons.Filled.LocalHospital
        "Emergency" -> Icons.Filled.Emergency
        "Spa" -> Icons.Filled.Spa
        else -> Icons.Filled.HealthAndSafety
    }
    // Screen readers announce category.name in place of the icon. The 7 dp padding insets the
    // glyph inside whatever space the caller gives it.
    Icon(icon, contentDescription = category.name, tint = TealPrimary, modifier = Modifier.padding(7.dp))
}
