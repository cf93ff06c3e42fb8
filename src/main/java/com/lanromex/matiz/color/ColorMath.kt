/*
 * Converts between Compose sRGB colors and CIELAB relative to the D65 white point, measures Lab
 * distance, interpolates in Lab and builds colors from HSV. toLab linearizes each channel, maps it
 * to XYZ, divides by the white point and applies the Lab curve; toColor runs those steps in
 * reverse.
 */
package com.lanromex.matiz.color

import androidx.compose.ui.graphics.Color

// Referencia: blanco D65
private const val XN = 0.95047
private const val YN = 1.0
private const val ZN = 1.08883

private fun srgbToLinear(c: Double): Double =
    if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)

private fun linearToSrgb(c: Double): Double =
    if (c <= 0.0031308) c * 12.92 else 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055

/**
 * Below the threshold a linear segment replaces the cube root, avoiding its infinite slope at
 * zero.
 */
private fun labTransform(t: Double): Double =
    if (t > 0.008856) Math.cbrt(t) else t * 7.787 + 4.0 / 29.0

private fun fInv(t: Double): Double {
    val t3 = t * t * t
    // Inverts labTransform by testing the cube against the same threshold.
    return if (t3 > 0.008856) t3 else (t - 4.0 / 29.0) / 7.787
}

fun Color.toLab(): Lab {
    val r = srgbToLinear(red.toDouble())
    val g = srgbToLinear(green.toDouble())
    val b = srgbToLinear(blue.toDouble())
    val x = labTransform((0.4124 * r + 0.3576 * g + 0.1805 * b) / XN)
    val y = labTransform((0.2126 * r + 0.7152 * g + 0.0722 * b) / YN)
    val z = labTransform((0.0193 * r + 0.1192 * g + 0.9505 * b) / ZN)
    return Lab(116 * y - 16, 500 * (x - y), 200 * (y - z))
}

fun Lab.toColor(): Color {
    val fy = (l + 16) / 116
    val fx = fy + a / 500
    val fz = fy - b / 200
    val x = fInv(fx) * XN
    val y = fInv(fy) * YN
    val z = fInv(fz) * ZN
    // Lab values outside the sRGB gamut yield channels beyond 0..1, so each is clamped.
    val r = linearToSrgb(3.2406 * x - 1.5372 * y - 0.4986 * z).coerceIn(0.0, 1.0)
    val g = linearToSrgb(-0.9689 * x + 1.8758 * y + 0.0415 * z).coerceIn(0.0, 1.0)
    val b = linearToSrgb(0.0557 * x - 0.204 * y + 1.0570 * z).coerceIn(0.0, 1.0)
    return Color(r.toFloat(), g.toFloat(), b.toFloat())
}

/**
 * Plain Euclidean distance in Lab.
 */
fun Lab.distance(o: Lab): Double {
    val dl = l - o.l
    val da = a - o.a
    val db = b - o.b
    return Math.sqrt(dl * dl + da * da + db * db)
}

fun lerp(a: Lab, b: Lab, t: Double) =
    Lab(a.l + (b.l - a.l) * t, a.a + (b.a - a.a) * t, a.b + (b.b - a.b) * t)

/** HSV -> Color. `h` en grados; `s` y `v` en 0..1. */
fun hsv(h: Double, s: Double, v: Double): Color {
    // The double modulo folds negative hues into 0..360, e.g. -30 gives 330, hp 5.5, sector 5.
    val hp = ((h % 360) + 360) % 360 / 60.0
    val c = v * s
    val x = c * (1 - Math.abs(hp % 2 - 1))
    val m = v - c
    val (r, g, b) = when (hp.toInt()) {
        0 -> Triple(c, x, 0.0)
        1 -> Triple(x, c, 0.0)
        2 -> Triple(0.0, c, x)
        3 -> Triple(0.0, x, c)
        4 -> Triple(x, 0.0, c)
        else -> Triple(c, 0.0, x)
    }
    return Color((r + m).toFloat(), (g + m).toFloat(), (b + m).toFloat())
}
