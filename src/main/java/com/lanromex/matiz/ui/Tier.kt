package com.lanromex.matiz.ui

import androidx.compose.ui.graphics.Color

/**
 * Pairs a name with a display colour and an optional subtitle.
 */
data class Tier(val nombre: String, val color: Color, val subtitulo: String?)
