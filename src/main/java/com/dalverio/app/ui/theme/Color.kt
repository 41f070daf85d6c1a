package com.dalverio.app.ui.theme

import androidx.compose.ui.graphics.Color

// --- Paleta de marca DalveRio ---

// Colores principales (turquesas de marca)
val TealPrimary = Color(0xFF007686)   // Turquesa principal de marca
/**
 * All colors are 0xAARRGGBB with alpha first, so a leading FF means fully opaque.
 */
val TealDark = Color(0xFF00606E)      // Turquesa oscuro
val TealLight = Color(0xFFE3F2F3)     // Turquesa muy claro (fondos suaves)
val TealBackground = Color(0xFFE8F2F4) // Fondo general de la app
val TealAccent = Color(0xFF0093B4)    // Acento
val FondoSuave = Color(0xFFF4F8F8)     // Fondo suave

// Rojos (urgencia / emergencia / alertas)
val EmergencyRed = Color(0xFFA83345)   // Rojo (emergencia/urgencia)
val EmergencyRedDark = Color(0xFF8A2A38) // Rojo oscuro
val EmergencyRedLight = Color(0xFFFBE6E9) // Rojo muy suave

// Verdes WhatsApp
val WhatsAppGreen = Color(0xFF25D366)      // Verde WhatsApp vivo
val WhatsAppGreenDark = Color(0xFF128C7E)  // Verde WhatsApp oscuro
val WhatsAppGreenLight = Color(0xFFDCFCE7) // Verde WhatsApp muy suave

// Colores de texto
val DarkBlueText = Color(0xFF152428)  // Texto oscuro principal
val GrayText = Color(0xFF4C6367)      // Texto gris secundario

// Texto y fondos
val TextoSuave = Color(0xFF5F7679)     // Texto secundario
val LightGrayBorder = Color(0xFFE2EBEC) // Gris claro para bordes
val CardBackground = Color(0xFFFFFFFF)   // Fondo de tarjetas/inputs (blanco puro)

// Fondos de chips
val ChipSelectedBg = Color(0xFF007686)     // Chip seleccionado: turquesa de marca
/**
 * The line above repeats the hex of TealPrimary as its own literal, so changing TealPrimary does
 * not recolor selected chips.
 */
val ChipUnselectedBg = Color(0xFFF1F5F9)   // Chip sin seleccionar: gris muy claro

// Identidad visual
val Pizarra = Color(0xFF2F484D)         // Pizarra oscuro
val AvisoFondo = Color(0xFFFBF0DC)     // Fondo de aviso informativo (amarillo-anaranjado suave)
val AvisoTexto = Color(0xFF8A5A12)     // Texto del aviso (ámbar oscuro)

// Lazo rosa
val PinkRibbon = Color(0xFFEC4899)          // Rosa del lazo rosa
val PinkRibbonLight = Color(0xFFFDF2F8)     // Fondo muy tenue del lazo rosa
val PinkRibbonBorder = Color(0xFFFBCFE8)     // Borde suave del lazo rosa
val PinkRibbonDark = Color(0xFFBE185D)       // Rosa oscuro/intenso

// Chips de filtro por lugar
val ChipLugarFondo = Color(0xFFCCFBF1)      // Menta claro (fondo chip lugar)
val ChipLugarTexto = Color(0xFF007080)      // Turquesa oscuro (texto chip lugar)

// Chips y badges de calificación (estrellas)
val ChipCalifFondo = Color(0xFFFEF3C7)      // Fondo suave del chip Calificación
val ChipCalifTexto = Color(0xFF92400E)      // Texto del chip Calificación
val ChipCalifEstrella = Color(0xFFD97706)   // Ámbar de la estrella

// Chip Doctoralia
val ChipDoctoraliaFondo = Color(0xFFE0F2FE)
val ChipDoctoraliaTexto = Color(0xFF0369A1)

// Azul aval
val AvalAzul = Color(0xFF0284C7)

// Botón de llamada a la acción
val CtaOscuro = Color(0xFF006FA3)

// Selector de modalidad
val ModalidadFondo = Color(0xFFF8FAFA)        // Fondo suave de las tarjetas inactivas
val ModalidadActiva = Color(0xFFF0FDFA)       // Fondo de la tarjeta activa
val ModalidadBorde = Color(0xFFE2E8F0)        // Borde de las tarjetas inactivas
val BarraLinea = Color(0xFFE6EEEF)            // Línea de la barra inferior
val GrisClaroFondo = Color(0xFFF8FAFC)        // Gris muy claro de fondo
val MapaFondo = Color(0xFFDCE8EA)             // Fondo del mapa
val TealDegradadoClaro = Color(0xFFE0F7F6)
val TealDegradadoFin = Color(0xFF5ED4C6)

// Borde y fondo suaves
val TealBordeSuave = Color(0xFF99F6E4)
val MentaFondo = Color(0xFFE6FFFA)

// Verdes de texto y borde
val VerdeTexto = Color(0xFF14532D)
val VerdeBorde = Color(0xFFBBF7D0)

val Horizonte = Color(0xFF0E3D44)
val HaloBorde = Color(0xFF8ED9D3)
val TextoSobreOscuro = Color(0xFFF4FFFE)
// Blancos translúcidos
val SobreUrgencia = Color(0x33FFFFFF)
/**
 * Alpha 0xF2 = 242/255, about 95% opaque white; the line above uses 0x33 = 51/255, about 20%.
 */
val Vidrio = Color(0xF2FFFFFF)

// Estados de mensaje
val EstadoPendienteFondo = Color(0xFFFFE3A6)   // Fondo badge "Pendiente"
/**
 * These badge colors are separate literals, so editing one does not change its twin in the shared
 * Estado set below.
 */
val EstadoPendienteTexto = Color(0xFF5A3700)   // Texto badge "Pendiente"
val EstadoPendienteBarra = Color(0xFFE8A317)   // Barra lateral (pendiente)
val EstadoVistoFondo = Color(0xFFBEE7EC)       // Fondo badge "Visto"
val EstadoVistoTexto = Color(0xFF00404B)       // Texto badge "Visto"
/**
 * Refers to TealPrimary instead of a literal, so the visto bar follows any change to the brand
 * teal.
 */
val EstadoVistoBarra = TealPrimary             // Barra lateral (visto)
val EstadoRespondidaFondo = Color(0xFFDDE4E6)  // Fondo badge "Respondida"
val EstadoRespondidaTexto = Color(0xFF27393D)  // Texto badge "Respondida"
val EstadoRespondidaBarra = Color(0xFF9BAEB1)  // Barra lateral (respondida)
val TextoMensaje = Color(0xFF3F5559)           // Texto del mensaje del usuario (gris)
val TextoFiltro = Color(0xFF26393D)            // Texto de los chips de filtro (gris oscuro)

// Aviso ámbar
val AvisoPrivFondo = Color(0xFFFFF4D6)      // Fondo amarillo suave del aviso
val AvisoPrivBorde = Color(0xFFF0D58C)      // Borde ámbar del aviso
val AvisoPrivTexto = Color(0xFF4A3300)      // Texto ámbar oscuro del aviso
val AvisoPrivBoton = Color(0xFF7A5200)      // Botón ámbar

// Chips de coincidencia (filtro de búsqueda)
val CoincidenciaFondo = Color(0xFFFFE08A)   // Chip de coincidencia sin seleccionar
val CoincidenciaActiva = Color(0xFFFFC93C)  // Chip de coincidencia seleccionado

// Botón de envío deshabilitado (estado neutro)
val BotonDeshabilitado = Color(0xFFC5D6D8)

// Indicador
val IndicadorBarra = Color(0xFFCBE9EC)      // Franja del indicador

// Título del card de causa
val TituloCausa = Color(0xFF9D174D)

// Misceláneos de UI con alfas exclusivos
val EncabezadoCirculo = Color(0x29FFFFFF)     // Círculo decorativo translúcido del encabezado
/**
 * The line above has alpha 0x29 = 41/255, about 16% white; this dot is fully opaque.
 */
val EstadoPendientePunto = Color(0xFFFFD27A)  // Punto/estado "pendiente"

// ───────────────────────────────────────────────────────────────────
// Acentos compartidos (paleta ampliada)
// ───────────────────────────────────────────────────────────────────

// Estados
val EstadoAmbarFondo = Color(0xFFFFE3A6)
/**
 * Same values as the message states: Ambar matches Pendiente, Turquesa matches Visto and Gris
 * matches Respondida. Each is declared on its own, so keep both sets in step by hand.
 */
val EstadoAmbarTinta = Color(0xFF5A3700)
val EstadoVerdeFondo = Color(0xFFC9F2D6)
val EstadoVerdeTinta = Color(0xFF0B4222)
val EstadoRojoFondo = Color(0xFFFAD4D9)
val EstadoRojoTinta = Color(0xFF6E1522)
val EstadoGrisFondo = Color(0xFFDDE4E6)
val EstadoGrisTinta = Color(0xFF27393D)
val EstadoTurquesaFondo = Color(0xFFBEE7EC)
val EstadoTurquesaTinta = Color(0xFF00404B)

// Aviso / callout ámbar
val AvisoAmbarFondo = Color(0xFFFFF4D6)
/**
 * Same three hexes as AvisoPrivFondo, AvisoPrivBorde and AvisoPrivTexto, declared separately, so
 * editing one set leaves the other as it was.
 */
val AvisoAmbarBorde = Color(0xFFF0D58C)
val AvisoAmbarTinta = Color(0xFF4A3300)
// Aviso rojo
val AvisoRojoFondo = Color(0xFFFDECEE)
val AvisoRojoBorde = Color(0xFFF1B8C0)
val AvisoRojoTinta = Color(0xFF5E1420)

// Compartidos de componentes (grises/anillos recurrentes)
val LineaSuave = Color(0xFFEEF3F4)            // línea neutra 1px
val OpcionSeleccionadaFondo = Color(0xFFF3FAFA)
/**
 * Same hex as EstadoRespondidaBarra but not linked to it.
 */
val RadioApagado = Color(0xFF9BAEB1)          // radio de opción sin seleccionar
/**
 * Alpha 0x80 = 128/255, about 50% opacity, so whatever lies beneath stays partly visible.
 */
val VeloHoja = Color(0x800E282E)              // velo oscuro semitransparente

// ─────────────────────────────────────────────────────────────────────────────
// Módulo de causa
// ─────────────────────────────────────────────────────────────────────────────
val CausaTinta = Color(0xFF112F36)
val CausaProfundo = Color(0xFF193F43)
val CausaPapel = Color(0xFFF5F4F0)
val CausaMenta = Color(0xFFBCE4D6)
val CausaVidrio = Color(0xFF7CB5AB)
val CausaRosa = Color(0xFFF0C5D2)
val CausaTextoClaro = Color(0xFFD5E7E5)
val CausaBordeOscuro = Color(0xFF416168)
val CausaLinea = Color(0xFFDDDFD9)
val CausaGraficaRosa = Color(0xFFD984A1)    // gráficas
val CausaGraficaRosaSombra = Color(0xFF863C5C)
val CausaGraficaTealSombra = Color(0xFF356D69)
