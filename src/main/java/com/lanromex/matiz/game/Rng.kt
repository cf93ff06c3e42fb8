package com.lanromex.matiz.game

/** PRNG determinista (splitmix64). El mismo nivel produce siempre el mismo puzzle. */
class Rng(seed: Long) {
    private var state = seed

    fun nextLong(): Long {
        // Adds the golden-ratio constant.
        state += 0x9E3779B97F4A7C15uL.toLong()
        var z = state
        z = (z xor (z ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
        z = (z xor (z ushr 27)) * 0x94D049BB133111EBuL.toLong()
        return z xor (z ushr 31)
    }

    /**
     * Top 53 bits give a uniform double in [0, 1).
     */
    fun nextDouble(): Double = (nextLong() ushr 11) * (1.0 / (1L shl 53))

    fun nextInt(bound: Int): Int {
        require(bound > 0)
        // Clamp guards against rounding reaching bound.
        return (nextDouble() * bound).toInt().coerceIn(0, bound - 1)
    }

    fun range(min: Double, max: Double): Double = min + nextDouble() * (max - min)
}
