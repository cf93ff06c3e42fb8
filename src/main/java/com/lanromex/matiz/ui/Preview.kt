/*
 * Holds a level number, its grid size and the tile colours.
 */
package com.lanromex.matiz.ui

import androidx.compose.ui.graphics.Color

class Preview(
    val level: Int,
    val cols: Int,
    val rows: Int,
    val colors: List<Color>,
)
