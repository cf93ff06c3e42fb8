/*
 * Tests the running app end to end. The Compose rule launches MainActivity, each test starts from
 * a cleared DataStore, and helpers click text nodes or drag across the board. Each test then reads
 * the activity's own MatizViewModel and a new Progreso to check the screen, the moves and what was
 * stored. Every action is followed by esperar, because view-model work and DataStore writes finish
 * on other threads.
 */
package com.lanromex.matiz

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.lanromex.matiz.data.Progreso
import com.lanromex.matiz.data.dataStore
import com.lanromex.matiz.game.Levels
import com.lanromex.matiz.game.Puzzle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
        // The DataStore is one per process and Robolectric reuses the process, so without this
        // clear a test would inherit the previous test's progress.
        runBlocking { rule.activity.dataStore.edit { it.clear() } }
        esperar()
    }

    /** Deja correr las coroutines del view model (DataStore contesta desde otro hilo). */
    private fun esperar() {
        // Fifteen rounds of a 20 ms sleep plus draining the main looper give about 300 ms for
        // background results to be posted back and run; a single idle() could return before
        // DataStore had answered.
        repeat(15) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        rule.waitForIdle()
    }

    /**
     * ViewModelProvider on the activity returns the instance already created by MainActivity's
     * viewModels() delegate, so the test sees the app's live state.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MatizViewModel::class.java]
    private val progreso get() = Progreso(rule.activity)

    private fun abrir(nodo: String, cual: Int = 0) {
        // cual chooses among several nodes with the same text, such as the four "✦" entries;
        // performScrollTo brings map entries below the visible area into view first.
        rule.onAllNodesWithText(nodo)[cual].performScrollTo().performClick()
        esperar()
    }

    private fun tocar(texto: String) {
        rule.onNodeWithText(texto).performClick()
        esperar()
    }

    /** Arrastra con el dedo de la celda `desde` a la celda `hasta` del tablero. */
    private fun arrastrar(desde: Int, hasta: Int) {
        val p = vm.puzzle
        val tablero = rule.onNodeWithTag("tablero")
        val tam = tablero.fetchSemanticsNode().size
        // Cell i is at column i % cols and row i / cols, and the +0.5 aims at its center: on a 3×3
        // board 300 px wide, cell 5 is column 2, row 1, so x = 2.5 × 100 = 250.
        fun centro(i: Int) = Offset(
            (i % p.cols + 0.5f) * tam.width / p.cols,
            (i / p.cols + 0.5f) * tam.height / p.rows,
        )
        tablero.performTouchInput { swipe(centro(desde), centro(hasta), 300) }
        esperar()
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
        // Index 1 picks the second tier's "+4" chip, which the checks below treat as ameno (tier 1
        // in the stored map).
        rule.onAllNodesWithText("✦ +4")[1].performScrollTo().performClick()
        esperar()

        rule.onAllNodesWithText("✦").assertCountEquals(4)
        // ameno pasa de 8 niveles a 12 (difícil ya tenía 12, maestro sigue con 8).
        rule.onAllNodesWithText("0/8").assertCountEquals(1)
        rule.onAllNodesWithText("0/12").assertCountEquals(2)
        assertEquals(mapOf(1 to 4), runBlocking { Progreso(rule.activity).generados.first() })
    }

    @Test
    fun abrirUnNivelRestauraSuPartidaGuardada() {
        // Saves a reversed copy of level 2's start with 3 moves, so opening the level must bring
        // back exactly this arrangement and move count.
        val guardada = Levels.generate(2).arrangement.reversedArray()
        runBlocking { progreso.guardarParcial(2, guardada, 3) }
        esperar()
        rule.onNodeWithText("en curso").assertExists()

        abrir("2")

        assertEquals(Pantalla.Juego, vm.pantalla)
        assertEquals(2, vm.puzzle.level)
        assertArrayEquals(guardada, vm.puzzle.arrangement)
        rule.onNodeWithText("3 mov").assertExists()
        rule.onNodeWithTag("tablero").assertExists()
    }

    @Test
    fun arrastrarIntercambiaDosCeldasLibres() {
        abrir("1")
        val p = vm.puzzle
        val libres = (0 until p.size).filter { !p.locked[it] }
        // Corners are locked (LevelsTest checks this for level 1), so this is cell 0.
        val fija = (0 until p.size).first { p.locked[it] }
        // Un par de celdas libres cuyo intercambio no resuelve el nivel.
        val (a, b) = libres.flatMap { x -> libres.filter { it > x }.map { x to it } }.first { (x, y) ->
            val copia = p.arrangement.copyOf().also { it[x] = p.arrangement[y]; it[y] = p.arrangement[x] }
            // Looks at every pair x < y of free cells and keeps the first whose swap leaves a
            // copied puzzle unsolved, so the drag does not also solve the level, which would block
            // the later drags.
            !Puzzle(p.level, p.cols, p.rows, p.targets, p.locked, copia).solved
        }
        val antes = p.arrangement.copyOf()

        arrastrar(a, b)

        assertEquals(1, vm.moves)
        // p is not read again from vm.puzzle, so these checks depend on the swap changing this
        // puzzle's arrangement in place.
        assertEquals(antes[b], p.arrangement[a])
        assertEquals(antes[a], p.arrangement[b])
        rule.onNodeWithText("1 mov").assertExists()
        val parcial = runBlocking { progreso.cargarParcial(1) }!!
        assertArrayEquals(p.arrangement, parcial.arrangement)
        assertEquals(1, parcial.moves)

        // Una celda fija ni empieza ni recibe un arrastre.
        arrastrar(fija, a)
        arrastrar(a, fija)
        assertEquals(1, vm.moves)

        tocar("mapa")
        rule.onNodeWithText("en curso").assertExists()
    }

    @Test
    fun resolverGuardaElNivelYPasaAlSiguiente() {
        abrir("1")
        val p = vm.puzzle
        var jugadas = 0
        for (pos in 0 until p.size) {
            // Moves value pos into index pos by swapping it with the cell that holds it, skipping
            // locked and already-correct cells. The loop can stop early, because colors that are
            // nearly equal already count as solved.
            if (vm.solved) break
            if (p.locked[pos] || p.arrangement[pos] == pos) continue
            val otra = p.arrangement.indexOf(pos)
            rule.runOnUiThread { vm.swap(pos, otra) }
            jugadas++
        }
        esperar()

        assertTrue(vm.solved)
        assertEquals(jugadas, vm.moves)
        assertEquals(setOf(1), runBlocking { progreso.resueltos.first() })
        assertEquals(mapOf(1 to jugadas), runBlocking { progreso.mejores.first() })
        assertNull(runBlocking { progreso.cargarParcial(1) })
        assertEquals(2, runBlocking { progreso.nivel.first() })

        // Resuelto, el tablero ya no acepta arrastres.
        val libres = (0 until p.size).filter { !p.locked[it] }
        arrastrar(libres[0], libres[1])
        assertEquals(jugadas, vm.moves)

        tocar("mapa")
        rule.onNodeWithText("1/48").assertExists()
        rule.onNodeWithText("$jugadas mov").assertExists()
    }

    @Test
    fun navegarEntreNivelesReintentarYVolver() {
        abrir("1")
        rule.onNodeWithText("anterior").assertIsNotEnabled()
        tocar("siguiente")
        assertEquals(2, vm.puzzle.level)
        tocar("anterior")
        assertEquals(1, vm.puzzle.level)

        val libres = (0 until vm.puzzle.size).filter { !vm.puzzle.locked[it] }
        rule.runOnUiThread { vm.swap(libres[0], libres[1]) }
        esperar()
        tocar("reintentar")
        assertEquals(0, vm.moves)
        assertArrayEquals(Levels.generate(1).arrangement, vm.puzzle.arrangement)
        assertNull(runBlocking { progreso.cargarParcial(1) })

        tocar("mapa")
        assertEquals(Pantalla.Mapa, vm.pantalla)
        rule.onNodeWithText("matiz").assertExists()
    }

    @Test
    fun unGeneradoSoloTieneSiguienteSiHayOtroEnSuTier() {
        // The first tier's chip adds its four generated levels; abrir with index 3 opens the last
        // of them.
        rule.onAllNodesWithText("✦ +4")[0].performClick()
        esperar()
        abrir("✦", 3)
        rule.onNodeWithText("✦").assertExists()
        assertEquals(Levels.generatedId(0, 3), vm.puzzle.level)
        rule.onNodeWithText("siguiente").assertIsNotEnabled()
        tocar("anterior")
        assertEquals(Levels.generatedId(0, 2), vm.puzzle.level)
        tocar("siguiente")
        assertEquals(Levels.generatedId(0, 3), vm.puzzle.level)
        // Los generados no mueven el nivel por el que vas.
        assertFalse(runBlocking { progreso.nivel.first() } > 1)
    }
}
