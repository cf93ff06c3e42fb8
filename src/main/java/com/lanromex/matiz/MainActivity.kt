/*
 * Runs the whole Compose UI in one activity. It gets the activity-scoped MatizViewModel and shows
 * the map or the game screen according to its pantalla value, passing the same view model to both.
 */
package com.lanromex.matiz

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.lanromex.matiz.ui.JuegoScreen
import com.lanromex.matiz.ui.MapaScreen

/** Arranque de MatiZ: muestra la pantalla que el view model tiene abierta. */
class MainActivity : ComponentActivity() {

    private val vm: MatizViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            when (vm.pantalla) {
                Pantalla.Mapa -> MapaScreen(vm)
                Pantalla.Juego -> JuegoScreen(vm)
            }
        }
    }
}
