/*
 * Tests the color helpers. A round trip through Lab returns each sRGB channel within 0.002, white
 * maps to L 100 with neutral a and b, and out-of-gamut Lab values are clamped. Distance is checked
 * on a 3-4-5 case, lerp at the midpoint, and hsv is checked to wrap the hue.
 */
package com.lanromex.matiz.color

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorMathTest {

    @Test
    fun labIdaYVueltaDevuelveElMismoColor() {
        for (c in listOf(Color(0.9f, 0.1f, 0.3f), Color(0.02f, 0.03f, 0.01f), Color(0.2f, 0.7f, 0.95f))) {
            val vuelta = c.toLab().toColor()
            assertEquals(c.red, vuelta.red, 0.002f)
            assertEquals(c.green, vuelta.green, 0.002f)
            assertEquals(c.blue, vuelta.blue, 0.002f)
        }
        val blanco = Color.White.toLab()
        assertEquals(100.0, blanco.l, 0.1)
        assertEquals(0.0, blanco.a, 0.1)
        assertEquals(0.0, blanco.b, 0.1)
        // Fuera de la gama sRGB cada canal se recorta a 0..1.
        val fuera = Lab(50.0, 120.0, -120.0).toColor()
        assertEquals(1f, fuera.blue, 0f)
        assertEquals(0f, fuera.green, 0f)
    }

    @Test
    fun distanciaEInterpolacion() {
        // Same L, with Δa = 3 and Δb = 4, gives a distance of 5.
        assertEquals(5.0, Lab(10.0, 3.0, 0.0).distance(Lab(10.0, 0.0, 4.0)), 1e-9)
        assertEquals(Lab(15.0, 1.0, -2.0), lerp(Lab(10.0, 0.0, 0.0), Lab(20.0, 2.0, -4.0), 0.5))
    }

    @Test
    fun hsvNormalizaElTono() {
        assertEquals(hsv(330.0, 0.8, 0.9), hsv(-30.0, 0.8, 0.9))
        assertEquals(Color(1f, 0f, 0f), hsv(360.0, 1.0, 1.0))
        assertEquals(Color(0f, 1f, 0f), hsv(120.0, 1.0, 1.0))
        assertEquals(Color(0f, 0f, 1f), hsv(240.0, 1.0, 1.0))
    }
}
