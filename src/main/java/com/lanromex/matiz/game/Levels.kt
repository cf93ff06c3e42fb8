package com.lanromex.matiz.game

import androidx.compose.ui.graphics.Color
import com.lanromex.matiz.color.Lab
import com.lanromex.matiz.color.hsv
import com.lanromex.matiz.color.lerp
import com.lanromex.matiz.color.toColor
import com.lanromex.matiz.color.toLab

/**
 * Los niveles base (ids < GEN_BASE) y los generados (ids ≥ GEN_BASE) se
 * construyen de forma determinista a partir de su seed. Un id generado toma
 * mezcla y tablero de la tier de su tanda (limitada a la última tier), con un
 * seed distinto por id.
 */
object Levels {
    private const val BASE = 5_929_369_681_054_990_337L

    /** ids generados nacen aquí (≥ 1_000_000). */
    const val GEN_BASE = 1_000_000

    /** separación de ids entre tandas; cada tanda corresponde a una tier. */
    const val GEN_STRIDE = 100_000

    private val SHAPES = listOf(
        3 to 3, 3 to 4, 4 to 4, 4 to 5, 5 to 5,
        5 to 6, 6 to 6, 6 to 7, 7 to 8, 8 to 9,
        9 to 10, 10 to 11, 11 to 12, 12 to 13, 13 to 13,
    )

    val TIER_RANGES = listOf(1..6, 7..14, 15..26, 27..40, 41..48)

    private val MAX_BASE_LEVEL = TIER_RANGES.last().last

    /** tanda (desde 0) de un id generado; sin sentido para ids < GEN_BASE. */
    fun tierOfGenerated(id: Int): Int = (id - GEN_BASE) / GEN_STRIDE

    /** nivel k (0-based) que este id generado representa. */
    fun localIndex(id: Int): Int = id - generatedId(tierOfGenerated(id), 0)

    private fun shapeFor(level: Int): Pair<Int, Int> {
        val maxIdx = (MAX_BASE_LEVEL - 1).coerceAtLeast(1)
        val t = (level - 1).coerceIn(0, maxIdx) / maxIdx.toDouble()
        // Level position scaled onto SHAPES: level 1 gives 3x3, level 48 gives 13x13, level 24
        // gives index round(23/47*14)=7, 6x7.
        return SHAPES[(t * SHAPES.lastIndex).let { Math.round(it).toInt() }
            .coerceIn(0, SHAPES.lastIndex)]
    }

    fun generate(id: Int): Puzzle {
        if (id < GEN_BASE) {
            val level = id.coerceAtLeast(1)
            val (cols, rows) = shapeFor(level)
            return build(level, cols, rows, ratioFor(level), seedFor(level))
        }
        // tier-based: cada tanda usa la dificultad de una tier específica.
        val tier = tierOfGenerated(id)
        // Tiers beyond the last reuse the last range, so later batches stay at top difficulty.
        val range = TIER_RANGES[tier.coerceIn(0, TIER_RANGES.lastIndex)]
        // Shifting right by one clears the sign bit so the modulo is never negative; k picks a
        // level within the tier.
        val k = (seedFor(id) ushr 1) % range.count() // ushr → no negativo
        val level = range.first + k.toInt()
        val (cols, rows) = shapeFor(level)
        // The board uses the generated id's own seed, so two ids that land on the same level still
        // differ.
        return build(id, cols, rows, ratioFor(level), seedFor(id))
    }

    private fun build(
        id: Int,
        cols: Int,
        rows: Int,
        ratio: Double,
        seed: Long,
    ): Puzzle {
        val rng = Rng(seed)
        // Corners in Lab: c00 top-left, c10 top-right, c01 bottom-left, c11 bottom-right; each row
        // interpolates left and right edges.
        val (c00, c10, c01, c11) = corners(rng)
        val colors = ArrayList<Color>(cols * rows)
        for (r in 0 until rows) {
            val ty = if (rows == 1) 0.0 else r.toDouble() / (rows - 1)
            val left = lerp(c00, c01, ty)
            val right = lerp(c10, c11, ty)
            for (c in 0 until cols) {
                val tx = if (cols == 1) 0.0 else c.toDouble() / (cols - 1)
                colors += lerp(left, right, tx).toColor()
            }
        }
        val locked = lockMask(cols, rows, ratio, rng)
        val arrangement = shuffle(colors, locked, rng)
        return Puzzle(id, cols, rows, colors, locked, arrangement)
    }

    private fun corners(rng: Rng): List<Lab> {
        val h0 = rng.range(0.0, 360.0)
        val sign = if (rng.nextDouble() < 0.5) 1.0 else -1.0
        val hSpan = rng.range(45.0, 160.0) * sign
        val hCol = h0 + hSpan
        val satTop = rng.range(0.6, 0.95)
        val satBottom = rng.range(0.5, 0.9)
        val valTop = rng.range(0.75, 1.0)
        // valTop ≥ 0.75 keeps the upper bound ≥ 0.55, above the 0.4 minimum, so the range never
        // inverts.
        val valBottom = rng.range(0.4, valTop - 0.2)
        val hMix = rng.range(-25.0, 25.0)
        return listOf(
            hsv(h0, satTop, valTop).toLab(),
            hsv(hCol, satTop, valTop).toLab(),
            hsv(h0 + hMix, satBottom, valBottom).toLab(),
            hsv(hCol + hMix, satBottom, valBottom).toLab(),
        )
    }

    private fun lockMask(cols: Int, rows: Int, ratio: Double, rng: Rng): BooleanArray {
        val n = cols * rows
        val locked = BooleanArray(n)
        // Esquinas siempre fijas.
        locked[0] = true
        // Assumes cols and rows ≥ 2; with 1 the corner indices coincide, which the boolean writes
        // tolerate.
        locked[cols - 1] = true
        locked[n - cols] = true
        locked[n - 1] = true
        val pool = ArrayList<Int>()
        for (i in 0 until n) if (!locked[i]) pool += i
        // Truncated: 9 free cells at ratio 0.45 lock 4 extra.
        val extra = (pool.size * ratio).toInt()
        repeat(extra) {
            if (pool.isNotEmpty()) {
                val idx = rng.nextInt(pool.size)
                locked[pool.removeAt(idx)] = true
            }
        }
        return locked
    }

    private fun shuffle(targets: List<Color>, locked: BooleanArray, rng: Rng): IntArray {
        val n = targets.size
        val arr = IntArray(n) { it }
        val mutable = ArrayList<Int>()
        for (i in 0 until n) if (!locked[i]) mutable += i
        // With zero or one free piece nothing can move, so the solved layout is returned.
        if (mutable.size <= 1) return arr

        // Fisher-Yates, hasta 64 intentos, hasta que al menos una pieza libre
        // muestre un color distinto del de su celda.
        val pool = mutable.toMutableList()
        repeat(64) {
            for (i in pool.lastIndex downTo 0) {
                val j = rng.nextInt(i + 1)
                val tmp = pool[i]
                pool[i] = pool[j]
                pool[j] = tmp
            }
            for (k in pool.indices) arr[mutable[k]] = pool[k]
            // Compares colors, not indices, since identical colors in different cells would look
            // solved.
            if (mutable.any { targets[arr[it]] != targets[it] }) return arr
        }
        // After 64 failed attempts the last shuffle is returned even if it shows solved.
        return arr
    }

    private fun ratioFor(level: Int): Double = when {
        // Easier levels lock more cells to give the player more anchors.
        level <= 2 -> 0.45
        level <= 4 -> 0.30
        level <= 6 -> 0.18
        level <= 9 -> 0.08
        else -> 0.0
    }

    fun generatedId(tier: Int, k: Int): Int = GEN_BASE + (tier * GEN_STRIDE) + k

    fun isGenerated(id: Int): Boolean = id >= GEN_BASE

    /** Seed determinista y único por id. */
    fun seedFor(level: Int): Long = BASE xor (level * 0x9E3779B97F4A7C15uL.toLong())
}
