package com.lanromex.matiz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la README: Robolectric hace de host, crea MainActivity con su ciclo de vida real y
 * guarda lo que muestra la pantalla en un PNG. No es un test: no comprueba nada y queda fuera de
 * `mvn test` (se corre con -Dtest=MatizLauncher).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MatizLauncher {
    @Test
    fun arrancar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 20 steps of 50 ms advance one second of looper time, letting coroutines and the first
        // frames settle before drawing.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }
        val vista = activity.window.decorView
        // At w411dp-h891dp-xxhdpi (3×), the decor view measures 1233×2673 px.
        val bitmap = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(bitmap))
        // The relative path resolves against the working directory the test runs in.
        val png = File("target/matiz.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("pantalla: $png")
    }
}
