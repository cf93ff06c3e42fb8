package com.lanromex.matiz.game

import androidx.compose.ui.graphics.Color
import com.lanromex.matiz.color.Lab
import com.lanromex.matiz.color.distance
import com.lanromex.matiz.color.toLab

/** Estado de un puzzle listo para jugar. Cada celda tiene un color objetivo. */
class Puzzle(
    val level: Int,
    val cols: Int,
    val rows: Int,
    val targets: List<Color>,
    /** true = pieza fija del dibujo (no se mueve), false = arrastrable. */
    val locked: BooleanArray,
    /** arrangement[pos] = índice de target cuyo color está en la celda `pos`. */
    val arrangement: IntArray,
) {
    val size = cols * rows
    private val labs = targets.map { it.toLab() }

    /** Color que se ve en la celda `pos` en este momento. */
    fun colorAt(pos: Int): Color = targets[arrangement[pos]]

    /**
     * Tolerance in Lab so pieces with near-identical color count as correct in either cell.
     */
    fun isCorrect(pos: Int): Boolean {
        return labs[arrangement[pos]].distance(labs[pos]) < SOLVE_EPS
    }

    val solved: Boolean get() = (0 until size).all { isCorrect(it) }

    companion object {
        /**
         * ΔE below 6 accepts nearly indistinguishable swaps.
         */
        const val SOLVE_EPS = 6.0
    }
}
