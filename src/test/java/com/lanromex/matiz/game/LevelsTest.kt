/*
 * Tests the level generator. Generation is the same for the same id, board shapes and locked cells
 * follow the level number, and no built-in or generated level starts solved. Generated ids encode
 * a tier and a local index, and their board shapes come from that tier's range of built-in levels.
 * The last test builds two-cell puzzles directly to check that solved tolerates small color
 * differences.
 */
package com.lanromex.matiz.game

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelsTest {

    /**
     * Tier 2, local index 3: the generated id used next to built-in ids in the determinism check.
     */
    private val generado = Levels.generatedId(2, 3)

    @Test
    fun elMismoIdDaSiempreElMismoPuzzle() {
        for (id in listOf(1, 24, generado)) {
            val a = Levels.generate(id)
            val b = Levels.generate(id)
            assertEquals(a.targets, b.targets)
            assertArrayEquals(a.locked, b.locked)
            assertArrayEquals(a.arrangement, b.arrangement)
        }
        // Dos generados de la misma tanda no repiten tablero.
        assertFalse(Levels.generate(generado).targets == Levels.generate(generado + 1).targets)
    }

    @Test
    fun formaYEsquinasFijasDeCadaNivel() {
        // Level 0 is included and gets the same 3×3 shape as level 1.
        for ((nivel, forma) in listOf(1 to (3 to 3), 24 to (6 to 7), 48 to (13 to 13), 0 to (3 to 3))) {
            val p = Levels.generate(nivel)
            assertEquals("nivel $nivel", forma, p.cols to p.rows)
            // The corner indexes are 0, cols - 1, size - cols and size - 1; on a 3×3 board that
            // gives 0, 2, 6 and 8.
            for (esquina in listOf(0, p.cols - 1, p.size - p.cols, p.size - 1)) assertTrue(p.locked[esquina])
            // Una celda fija muestra siempre su propio color.
            for (i in 0 until p.size) if (p.locked[i]) assertEquals(i, p.arrangement[i])
        }
        // Los fáciles fijan más celdas que los difíciles, que solo fijan las esquinas.
        assertEquals(2 + 4, Levels.generate(1).locked.count { it })
        assertEquals(4, Levels.generate(30).locked.count { it })
    }

    @Test
    fun ningunNivelEmpiezaResuelto() {
        // Four generated ids per tier, local indexes 0 to 3.
        val generados = Levels.TIER_RANGES.indices.flatMap { t -> (0 until 4).map { Levels.generatedId(t, it) } }
        for (id in (1..48) + generados) assertFalse("id $id", Levels.generate(id).solved)
    }

    @Test
    fun losGeneradosTomanElRangoDeSuTier() {
        fun formas(rango: IntRange) = rango.map { Levels.generate(it).let { p -> p.cols to p.rows } }.toSet()
        for ((tier, rango) in Levels.TIER_RANGES.withIndex()) {
            for (k in 0 until 8) {
                val id = Levels.generatedId(tier, k)
                assertTrue(Levels.isGenerated(id))
                assertEquals(tier, Levels.tierOfGenerated(id))
                assertEquals(k, Levels.localIndex(id))
                val p = Levels.generate(id)
                assertEquals(id, p.level)
                assertTrue("id $id", (p.cols to p.rows) in formas(rango))
            }
        }
        // Una tanda más allá de la última tier se queda en la dificultad máxima.
        val p = Levels.generate(Levels.generatedId(9, 0))
        assertTrue((p.cols to p.rows) in formas(Levels.TIER_RANGES.last()))
        // 48 is the last built-in id, so it does not count as generated.
        assertFalse(Levels.isGenerated(48))
    }

    @Test
    fun resueltoAdmiteColoresCasiIgualesDentroDeLaTolerancia() {
        // A 2×1 puzzle with no locked cells and its two cells swapped, so it counts as solved only
        // if each color is close enough to the other cell's target.
        fun puzzle(b: Color) = Puzzle(
            0, 2, 1, listOf(Color(0.5f, 0.2f, 0.2f), b), BooleanArray(2), intArrayOf(1, 0),
        )
        // ΔE de unos 2: intercambiadas siguen contando como correctas.
        assertTrue(puzzle(Color(0.52f, 0.2f, 0.2f)).solved)
        // ΔE bien por encima de 6: no.
        assertFalse(puzzle(Color(0.6f, 0.2f, 0.2f)).solved)
    }
}
