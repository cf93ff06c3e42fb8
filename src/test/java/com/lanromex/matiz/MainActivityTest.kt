package com.lanromex.matiz

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import com.lanromex.matiz.data.Progreso
import com.lanromex.matiz.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** La app como arranca: MainActivity con su view model, sobre un DataStore limpio. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun limpiar() {
        runBlocking { rule.activity.dataStore.edit { it.clear() } }
        esperar()
    }

    /** Deja correr las coroutines del view model (DataStore contesta desde otro hilo). */
    private fun esperar() {
        repeat(10) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        rule.waitForIdle()
    }

    @Test
    fun arrancaEnElMapa() {
        rule.onNodeWithText("matiz").assertExists()
        rule.onNodeWithText("0/48").assertExists()
        for (tier in listOf("fácil", "ameno", "difícil", "experto", "maestro")) {
            rule.onNodeWithText(tier).assertExists()
        }
        rule.onNodeWithText("0/6").assertExists()
        rule.onNodeWithText("48").assertExists()
    }

    @Test
    fun generarAgregaCuatroNivelesAlTier() {
        rule.onAllNodesWithText("✦ +4")[1].performScrollTo().performClick()
        esperar()

        rule.onAllNodesWithText("✦").assertCountEquals(4)
        // ameno pasa de 8 niveles a 12 (difícil ya tenía 12, maestro sigue con 8).
        rule.onAllNodesWithText("0/8").assertCountEquals(1)
        rule.onAllNodesWithText("0/12").assertCountEquals(2)
        assertEquals(mapOf(1 to 4), runBlocking { Progreso(rule.activity).generados.first() })
    }
}
