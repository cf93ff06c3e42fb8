package com.lanromex.matiz.ui.theme

import androidx.compose.ui.graphics.Color

/** Fondo oscuro de todas las pantallas. */
val vacio = Color(0xFF0B0B12)

/** Gris muy tenue para textos secundarios. */
val muyTenue = Color(0xFF7A7A8C)

// Acentos neón de los tiers.
val neonVerde = Color(0xFF39FF14)
/**
 * Cyan marks the level navigation controls and pink marks retry on the game screen.
 */
val neonCian = Color(0xFF00E5FF)
val neonRosa = Color(0xFFFF2E97)
