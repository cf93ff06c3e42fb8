/*
 * Draws the puzzle grid on a Canvas and lets the player drag an unlocked tile onto another
 * unlocked cell, which asks the view model to swap the two. The drag gesture and the draw block
 * share two pieces of state: dragFrom, the lifted cell, and dragPos, the pointer position. The
 * lifted tile is left out of the grid and drawn on top at the pointer. Once solved, input stops
 * and the gaps and corners animate away.
 */
package com.lanromex.matiz.ui

import android.view.HapticFeedbackConstants

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.lanromex.matiz.MatizViewModel
import com.lanromex.matiz.game.Puzzle

@Composable
fun Board(vm: MatizViewModel, modifier: Modifier = Modifier) {
    val puzzle = vm.puzzle
    val epoch = vm.epoch
    val solved = vm.solved
    val view = LocalView.current
    // merge goes from 0 to 1 over 700 ms when solved becomes true, and it scales the gap and the
    // corner radius down to zero.
    val merge by animateFloatAsState(if (solved) 1f else 0f, tween(700), label = "merge")
    // -1 means no tile is lifted; keying on epoch clears a stale drag when a new puzzle arrives.
    var dragFrom by remember(epoch) { mutableStateOf(-1) }
    var dragPos by remember { mutableStateOf(Offset.Zero) }
    Canvas(
        modifier.pointerInput(epoch, solved) {
            if (solved) return@pointerInput
            detectDragGestures(
                onDragStart = { o -> dragFrom = cellAt(o, size, puzzle.cols, puzzle.rows).let { if (it < 0 || puzzle.locked[it]) -1 else it }; dragPos = o },
                onDrag = { change, _ -> dragPos = change.position; change.consume() },
                onDragEnd = {
                    val to = cellAt(dragPos, size, puzzle.cols, puzzle.rows)
                    if (dragFrom >= 0 && to >= 0 && to != dragFrom && !puzzle.locked[to]) { vm.swap(dragFrom, to); view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) }
                    dragFrom = -1
                },
                onDragCancel = { dragFrom = -1 },
            )
        },
    ) {
        // Gaps and corners shrink to nothing as the solved animation runs
        val gap = (1f - merge) * 3.dp.toPx()
        val rad = (1f - merge) * 6.dp.toPx()
        val cw = size.width / puzzle.cols
        val ch = size.height / puzzle.rows
        for (i in 0 until puzzle.size) {
            // The lifted tile is skipped here and drawn last.
            if (i == dragFrom) continue
            drawTile(i, puzzle, cw, ch, gap, rad, drawLock = !solved)
        }
        if (dragFrom >= 0) {
            val w = cw - gap; val h = ch - gap
            // Drawn after the grid so it sits on top, centred on the pointer, with corners 1.6
            // times the grid radius.
            drawRoundRect(puzzle.colorAt(dragFrom), Offset(dragPos.x - w / 2f, dragPos.y - h / 2f), Size(w, h), CornerRadius(rad * 1.6f))
        }
    }
}

// Maps a pointer position to a cell index, or -1 when it lies outside the board
private fun cellAt(off: Offset, size: IntSize, cols: Int, rows: Int): Int {
    if (off.x < 0f || off.y < 0f || off.x >= size.width || off.y >= size.height) return -1
    // For example, width 400 with 4 cols gives 100 px cells, so x 250 maps to column 2; coerceIn
    // keeps float rounding at the far edge inside the grid.
    val c = (off.x / (size.width.toFloat() / cols)).toInt().coerceIn(0, cols - 1)
    val r = (off.y / (size.height.toFloat() / rows)).toInt().coerceIn(0, rows - 1)
    // Row-major index, matching drawTile's pos % cols and pos / cols.
    return r * cols + c
}

private fun DrawScope.drawTile(pos: Int, puzzle: Puzzle, cw: Float, ch: Float, gap: Float, rad: Float, drawLock: Boolean) {
    val c = pos % puzzle.cols; val r = pos / puzzle.cols
    // Each side is inset by half the gap, so neighbouring tiles are separated by one full gap.
    val x = c * cw + gap / 2f; val y = r * ch + gap / 2f; val w = cw - gap; val h = ch - gap
    val col = puzzle.colorAt(pos)
    drawRoundRect(col, Offset(x, y), Size(w, h), CornerRadius(rad))
    if (drawLock && puzzle.locked[pos]) {
        // The lock ring contrasts with the tile: black on light colours, white on dark ones.
        val lockCol = if (col.luminance() > 0.5f) Color.Black else Color.White
        drawCircle(lockCol.copy(alpha = 0.55f), radius = minOf(w, h) * 0.11f, center = Offset(x + w / 2f, y + h / 2f), style = Stroke(2.dp.toPx()))
    }
}
