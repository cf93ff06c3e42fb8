/*
 * Draws the level map: 48 fixed levels plus the levels generated for each tier. Nodes are grouped
 * into tier sections, with up to four nodes per row. MapaScreen builds previews once for the fixed
 * levels, and again whenever the view model's generados value changes. It then splits them by
 * Levels.TIER_RANGES and hands each node its solved, in-progress and best-move state. LevelNode
 * paints a scaled grid of the preview colors whose opacity and frame follow that state. Clicks go
 * back to the view model: the chip calls vm.generar with the tier index, and a node calls vm.abrir
 * with its level id.
 */
package com.lanromex.matiz.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.matiz.MatizViewModel
import com.lanromex.matiz.game.Levels
import com.lanromex.matiz.ui.theme.muyTenue
import com.lanromex.matiz.ui.theme.neonCian
import com.lanromex.matiz.ui.theme.neonRosa
import com.lanromex.matiz.ui.theme.neonVerde
import com.lanromex.matiz.ui.theme.vacio

/**
 * Count of fixed levels. It is also the header's denominator and the upper bound used when
 * counting solved fixed levels.
 */
private const val MAP_LEVELS = 48

/**
 * Position matters. Index i is paired with Levels.TIER_RANGES[i] and passed to vm.generar, so
 * reordering entries changes which levels and which generator a section uses.
 */
private val TIERS = listOf(
    // Filas del mapa.
    Tier("fácil", neonVerde, null),
    Tier("ameno", neonCian, null),
    Tier("difícil", neonRosa, null),
    Tier("experto", neonVerde, null),
    Tier("maestro", neonCian, null),
)

/**
 * Mapa de niveles.
 *
 * Cada tier muestra sus niveles fijos, siempre completos, seguidos de los
 * niveles generados con el botón "+4" de ese tier.
 */
@Composable
fun MapaScreen(vm: MatizViewModel) {
    // Los niveles fijos existen enteros desde el vamos; se calculan una vez.
    val fijos = remember {
        (1..MAP_LEVELS).map {
            // A level is generated here only to copy its grid size and targets into a Preview.
            val nivel = Levels.generate(it)
            Preview(it, nivel.cols, nivel.rows, nivel.targets)
        }
    }
    val resueltos = vm.resueltos
    val mejores = vm.mejores
    val generados = vm.generados
    val enProgreso = vm.enProgreso
    // Los ids generados se derivan de la cantidad desbloqueada de cada tier.
    val previewsGenerados = remember(generados) {
        // Every tier index gets an entry, even with nothing generated. A count n from generados
        // yields ids generatedId(tier, 0) through generatedId(tier, n - 1). A missing key or 0
        // gives an empty list. For example, generados[2] = 8 yields eight previews for tier 2.
        Levels.TIER_RANGES.indices.associateWith { tier ->
            (0 until (generados[tier] ?: 0)).map {
                val id = Levels.generatedId(tier, it)
                val nivel = Levels.generate(id)
                Preview(id, nivel.cols, nivel.rows, nivel.targets)
            }
        }
    }
    // Progreso de los niveles fijos; los generados no cuentan.
    val fijosResueltos = resueltos.count { it in 1..MAP_LEVELS }

    // Insets are applied before the scroll so content starts below the system bars. Horizontal
    // padding sits inside the scrolling area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(vacio)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(28.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("matiz", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text("mapa de matices", color = muyTenue, fontSize = 12.sp)
            }
            // Counts only ids 1..48 from resueltos, so solving generated levels never moves this
            // header figure.
            Text(
                "$fijosResueltos/$MAP_LEVELS",
                color = neonVerde,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(20.dp))

        for ((tierIdx, tier) in TIERS.withIndex()) {
            val range = Levels.TIER_RANGES[tierIdx]
            // The fixed previews are filtered again on every recomposition. Generated previews are
            // appended after them.
            val fijosDelTier = fijos.filter { it.level in range }
            val generadosDelTier = previewsGenerados[tierIdx].orEmpty()
            val nodos = fijosDelTier + generadosDelTier
            if (nodos.isEmpty()) continue // tier sin niveles: no se muestra
            // Unlike the header, this counts both fixed and generated nodes of the tier. For
            // example, 10 fixed plus 4 generated with 3 solved shows "3/14".
            val done = nodos.count { it.level in resueltos }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(tier.color),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    tier.nombre,
                    color = tier.color,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 3.sp,
                )
                Spacer(Modifier.width(12.dp))
                // The lambda captures this section's tierIdx, so each chip asks for levels of its
                // own tier.
                GenerarChip(tier.color) { vm.generar(tierIdx) }
                // The weighted spacer takes the leftover width, which pushes the tier counter to
                // the right edge.
                Spacer(Modifier.weight(1f))
                Text("$done/${nodos.size}", color = muyTenue, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            // Splits the nodes into rows of four. For example, 14 nodes become rows of 4, 4, 4 and
            // 2, and the last row is padded with two empty weighted spacers.
            nodos.chunked(4).forEach { fila ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    fila.forEach { n ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // Generated levels are labelled "✦" instead of their number. best is
                            // null when mejores has no entry for the level, which hides the move
                            // count.
                            LevelNode(
                                preview = n,
                                isSolved = n.level in resueltos,
                                isInProgress = n.level in enProgreso,
                                best = mejores[n.level],
                                tierColor = tier.color,
                                label = if (Levels.isGenerated(n.level)) "✦" else n.level.toString(),
                                onClick = { vm.abrir(n.level) },
                            )
                        }
                    }
                    // Relleno invisible con el mismo reparto, para que una fila
                    // corta no estire sus nodos.
                    repeat(4 - fila.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        Spacer(Modifier.height(48.dp))
    }
}

/** Botón de generador tenue, junto al nombre del tier. */
@Composable
private fun GenerarChip(tierColor: Color, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a 50 percent radius, giving a pill. Clipping before clickable
    // keeps the ripple inside the pill. Padding after clickable makes the whole padded pill the
    // touch target.
    Text(
        text = "✦ +4",
        color = tierColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .border(1.dp, tierColor.copy(alpha = 0.5f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * A tappable node with a mini-grid of the level's colors, its label, and an optional line showing
 * the best move count or in-progress state.
 */
@Composable
private fun LevelNode(
    preview: Preview,
    isSolved: Boolean,
    isInProgress: Boolean,
    best: Int?,
    tierColor: Color,
    label: String,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the press ripple within the rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Canvas(modifier = Modifier.size(58.dp)) {
            // Mini-juego escalado: mismos colores, atenuados si no resuelto.
            val fillAlpha = when {
                // Solved takes priority over in progress, so a level that is both is drawn at full
                // opacity.
                isSolved -> 1f
                isInProgress -> 0.62f
                else -> 0.30f
            }
            // Separación entre celdas y radio de sus esquinas.
            val gap = 1.5f.dp.toPx()
            val radius = 2.dp.toPx()
            // For example, a 58dp canvas at density 2 is 116px wide. With 4 columns each cell slot
            // is 29px. With a 3px gap, each cell is drawn 26px wide, starting 1.5px into its slot.
            val cellW = size.width / preview.cols
            val cellH = size.height / preview.rows
            for (r in 0 until preview.rows) {
                for (c in 0 until preview.cols) {
                    // Colors are read row-major, so preview.colors needs at least rows * cols
                    // entries. Fading is applied by overriding alpha, not by blending.
                    val color = preview.colors[r * preview.cols + c].copy(alpha = fillAlpha)
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(c * cellW + gap / 2, r * cellH + gap / 2),
                        size = Size(cellW - gap, cellH - gap),
                        cornerRadius = CornerRadius(radius, radius),
                    )
                }
            }
            // Marco: pleno si está resuelto, tenue si está en curso.
            if (isSolved || isInProgress) {
                // The frame extends 1.5dp beyond the canvas on every side, which is why the size
                // grows by 3dp. Canvas does not clip, so the frame shows around the 58dp grid. It
                // is thicker and fully opaque when solved, and thinner at half alpha when only in
                // progress.
                drawRoundRect(
                    color = if (isSolved) tierColor else tierColor.copy(alpha = 0.5f),
                    topLeft = Offset(-1.5f.dp.toPx(), -1.5f.dp.toPx()),
                    size = Size(size.width + 3.dp.toPx(), size.height + 3.dp.toPx()),
                    cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                    style = Stroke(width = if (isSolved) 2.dp.toPx() else 1.dp.toPx()),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            label,
            color = if (isSolved || isInProgress) Color.White else muyTenue,
            fontSize = 12.sp,
            fontWeight = if (isSolved) FontWeight.SemiBold else FontWeight.Normal,
        )
        // A recorded best count wins over "en curso". With neither, nothing is drawn under the
        // label, so nodes can differ in height. The row's top alignment keeps their grids level.
        when {
            best != null ->
                Text("$best mov", color = tierColor.copy(alpha = 0.8f), fontSize = 9.sp)
            isInProgress ->
                Text("en curso", color = tierColor.copy(alpha = 0.7f), fontSize = 9.sp)
        }
    }
}
