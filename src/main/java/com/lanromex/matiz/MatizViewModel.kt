package com.lanromex.matiz

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanromex.matiz.data.Progreso
import com.lanromex.matiz.game.Levels
import com.lanromex.matiz.game.Puzzle
import kotlinx.coroutines.launch

/**
 * Estado de MatiZ: orquesta la UI y el progreso guardado.
 */
class MatizViewModel(app: Application) : AndroidViewModel(app) {

    private val progreso = Progreso(app)

    /** Pantalla visible: el mapa de niveles o el puzzle abierto. */
    var pantalla by mutableStateOf(Pantalla.Mapa)
        private set

    /** Puzzle actualmente abierto. */
    var puzzle by mutableStateOf(Levels.generate(1))
        private set

    /** Cuántos swaps llevas (aciertos incluidos). */
    var moves by mutableIntStateOf(0)
        private set

    /** Si el puzzle ya se resolvió. */
    var solved by mutableStateOf(false)
        private set

    /**
     * Versión del arreglo de celdas. Sube con cada cambio de celdas (swap, retry,
     * carga de una partida guardada).
     */
    var epoch by mutableIntStateOf(0)
        private set

    // ── Progreso persistido ─────────────────────────────────────────────────
    var resueltos by mutableStateOf(setOf<Int>())
        private set
    var mejores by mutableStateOf(mapOf<Int, Int>())
        private set
    var generados by mutableStateOf(mapOf<Int, Int>())
        private set
    var enProgreso by mutableStateOf(setOf<Int>())
        private set

    init {
        // Repoblar el estado local desde el progreso guardado; la UI recompone sola.
        viewModelScope.launch { progreso.resueltos.collect { resueltos = it } }
        viewModelScope.launch { progreso.mejores.collect { mejores = it } }
        viewModelScope.launch { progreso.generados.collect { generados = it } }
        viewModelScope.launch { progreso.enProgreso.collect { enProgreso = it } }
    }

    /**
     * Etiqueta mostrada en la cabecera: el número secuencial del nivel para los
     * numerados, o un símbolo "✦" para los generados.
     */
    val etiquetaNivel: String
        get() = if (Levels.isGenerated(puzzle.level)) "✦" else "${puzzle.level}"

    // ── Acciones de la UI ───────────────────────────────────────────────────

    /** Genera 4 puzzles nuevos en la dificultad indicada. */
    fun generar(tier: Int) {
        viewModelScope.launch { progreso.generarMas(tier, 4) }
    }

    /** Abre un puzzle desde el mapa y restaura su avance parcial si lo hubo. */
    fun abrir(level: Int) {
        load(level, restaurarParcial = true)
        pantalla = Pantalla.Juego
    }

    /** Vuelve al mapa de niveles. */
    fun volverAlMapa() {
        pantalla = Pantalla.Mapa
    }

    /**
     * Intercambia dos celdas no bloqueadas. Si el puzzle queda resuelto se marca
     * como resuelto; si no, se guarda el avance parcial para poder continuar luego.
     */
    fun swap(a: Int, b: Int) {
        // Once solved, further swaps are ignored. Swapping a cell with itself would count a move
        // without changing anything.
        if (solved || a == b) return
        val p = puzzle
        if (p.locked[a] || p.locked[b]) return

        // The arrangement is changed in place, so the puzzle state object stays the same; the
        // epoch bump is what tells readers the cells changed.
        val tmp = p.arrangement[a]
        p.arrangement[a] = p.arrangement[b]
        p.arrangement[b] = tmp
        moves++
        epoch++

        // Capturar valores del frame actual antes de lanzar coroutines.
        val movesFrame = moves

        // Checked after the swap, so the move that completes the puzzle is recorded with its final
        // count.
        if (p.solved) {
            solved = true
            viewModelScope.launch {
                progreso.marcarResuelto(p.level, movesFrame)
                // Solo los puzzles numerados avanzan el "por dónde vas".
                if (!Levels.isGenerated(p.level)) progreso.setNivel(p.level + 1)
            }
        } else {
            // The copy freezes this frame's arrangement. Later swaps keep mutating p.arrangement
            // before the coroutine may run.
            val copia = p.arrangement.copyOf()
            viewModelScope.launch { progreso.guardarParcial(p.level, copia, movesFrame) }
        }
    }

    // ── Navegación entre puzzles ────────────────────────────────────────────

    val puedeAnterior: Boolean
        get() = if (Levels.isGenerated(puzzle.level)) Levels.localIndex(puzzle.level) > 0
        else puzzle.level > 1

    val puedeSiguiente: Boolean
        get() {
            if (Levels.isGenerated(puzzle.level)) {
                val t = Levels.tierOfGenerated(puzzle.level)
                // With 4 generated in a tier, local indices are 0..3, so next is allowed only up to
                // index 2. A tier with no entry counts as 0 and never has a next.
                return Levels.localIndex(puzzle.level) < ((generados[t] ?: 0) - 1)
            }
            // Los numerados siempre tienen siguiente.
            return true
        }

    fun next() { if (puedeSiguiente) load(puzzle.level + 1, restaurarParcial = true) }
    fun prev() { if (puedeAnterior) load(puzzle.level - 1, restaurarParcial = true) }

    /** Reinicia el nivel actual y descarta su progreso parcial. */
    fun retry() {
        val level = puzzle.level
        viewModelScope.launch { progreso.limpiarParcial(level) }
        // The partial is not restored here, so a reload cannot race the asynchronous clear and
        // bring back the discarded progress.
        load(level, restaurarParcial = false)
    }

    // ── Interno ─────────────────────────────────────────────────────────────

    /** Carga un puzzle como estado limpio; opcionalmente reanuda su avance guardado. */
    private fun load(level: Int, restaurarParcial: Boolean) {
        // Levels start at 1, so anything lower loads level 1.
        val lvl = level.coerceAtLeast(1)
        val p = Levels.generate(lvl)
        puzzle = p
        moves = 0
        solved = false
        epoch++
        if (!Levels.isGenerated(lvl)) {
            viewModelScope.launch { progreso.setNivel(lvl) }
        }
        if (restaurarParcial) {
            val epochCarga = epoch
            viewModelScope.launch {
                val parcial = progreso.cargarParcial(lvl)
                // Re-chequea identidad (puzzle === p) y versión (epoch): si el usuario navegó,
                // reintentó o movió celdas mientras esta coroutine corría, lo que se restauraría
                // sería estado obsoleto.
                if (parcial != null && puzzle === p && epoch == epochCarga && parcial.arrangement.size == p.size) {
                    parcial.arrangement.copyInto(p.arrangement)
                    moves = parcial.moves
                    // Solved is recomputed from the restored cells rather than stored with the
                    // partial.
                    solved = p.solved
                    epoch++
                }
            }
        }
    }
}
