/*
 * Draws the game screen as one vertical column: a header row with the map button, the level label
 * and the move count, then the board in the remaining space, then the previous, retry and next
 * controls. Every value shown is read from MatizViewModel, and every button calls one of its
 * methods directly, so the screen keeps no state of its own. The private Control helper draws each
 * button as pill-shaped text whose color and clickability both follow a single enabled flag.
 */
package com.lanromex.matiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.matiz.MatizViewModel
import com.lanromex.matiz.ui.theme.muyTenue
import com.lanromex.matiz.ui.theme.neonCian
import com.lanromex.matiz.ui.theme.neonRosa
import com.lanromex.matiz.ui.theme.neonVerde
import com.lanromex.matiz.ui.theme.vacio

/**
 * Pantalla de juego: cabecera con el nivel y los movimientos, el tablero y la navegación.
 * El estado resuelto lo dibuja el propio tablero (las celdas se funden).
 */
@Composable
fun JuegoScreen(vm: MatizViewModel) {
    val puzzle = vm.puzzle

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(vacio)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(28.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Control("mapa", muyTenue) { vm.volverAlMapa() }
            Text(vm.etiquetaNivel, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            // The move counter comes straight from vm.moves, and MainActivityTest looks for this
            // exact "N mov" text.
            Text(
                "${vm.moves} mov",
                color = neonVerde,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(24.dp))
        // Celdas cuadradas: el tablero guarda la proporción columnas × filas del puzzle y ocupa
        // lo más que quepa entre la cabecera y los controles.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The aspect ratio is cols / rows, so a 6-column, 7-row puzzle gets width / height ≈
            // 0.857 and square cells, and aspectRatio fits the largest such rectangle inside the
            // weighted Box. The "tablero" tag is how MainActivityTest finds the board and measures
            // it to aim its drags.
            Board(vm, Modifier.aspectRatio(puzzle.cols.toFloat() / puzzle.rows).testTag("tablero"))
        }
        Spacer(Modifier.height(24.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Enabled state comes from puedeAnterior and puedeSiguiente, so at level 1 "anterior"
            // shows dimmed and ignores taps, and so does "siguiente" on the last generated level
            // of a tier.
            Control("anterior", neonCian, habilitado = vm.puedeAnterior) { vm.prev() }
            Control("reintentar", neonRosa) { vm.retry() }
            Control("siguiente", neonCian, habilitado = vm.puedeSiguiente) { vm.next() }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** Botón de texto con borde, como el chip "✦ +4" del mapa; apagado si no se puede usar. */
@Composable
private fun Control(texto: String, color: Color, habilitado: Boolean = true, onClick: () -> Unit) {
    // A disabled control ignores the color it was given and uses muyTenue at 40% alpha, so all
    // disabled buttons look the same.
    val tinte = if (habilitado) color else muyTenue.copy(alpha = 0.4f)
    // Clip comes before clickable so the ripple stays inside the pill shape. Padding comes after
    // clickable, so the padded area also takes taps. The border uses half the tint's alpha: 0.5
    // for an enabled control and 0.2 (0.4 × 0.5) for a disabled one.
    Text(
        text = texto,
        color = tinte,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .border(1.dp, tinte.copy(alpha = 0.5f), RoundedCornerShape(50))
            .clickable(enabled = habilitado, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
