package com.lanromex.matiz.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Progreso del jugador en DataStore. Guarda:
 *  - el nivel actual a jugar,
 *  - el máximo nivel alcanzado,
 *  - los niveles ya resueltos,
 *  - el mejor puntaje (mínimos movimientos) por nivel,
 *  - las partidas en curso (parar/reanudar sin perder progreso).
 */
class Progreso(context: Context) {

    /**
     * applicationContext keeps the store tied to the process, not to an Activity; every instance
     * reads and writes the same preferences.
     */
    private val store = context.applicationContext.dataStore

    private companion object {
        val KEY_NIVEL = intPreferencesKey("nivel")
        val KEY_MAX = intPreferencesKey("maximo")
        val KEY_RESUELTOS = stringSetPreferencesKey("resueltos")
        // Prefijos de las claves dinámicas por nivel o por tier.
        const val MOV_PREFIX = "pm:"
        /**
         * Each prefix must stay distinct from the others and from the fixed keys, since the flows
         * find entries by scanning key names.
         */
        const val GEN_PREFIX = "g:"
        const val PARC_PREFIX = "p:"
        const val BEST_PREFIX = "m:"
    }

    /** Nivel que se está jugando (como mínimo 1). */
    val nivel: Flow<Int> = store.data.map { (it[KEY_NIVEL] ?: 1).coerceAtLeast(1) }

    /** Nivel más alto alcanzado (como mínimo 1). */
    val maximo: Flow<Int> = store.data.map { (it[KEY_MAX] ?: 1).coerceAtLeast(1) }

    /** Set de niveles resueltos. */
    val resueltos: Flow<Set<Int>> = store.data.map { prefs ->
        (prefs[KEY_RESUELTOS] ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()
    }

    /** Mejor puntaje (mínimos movimientos) por nivel. */
    val mejores: Flow<Map<Int, Int>> = store.data.map { prefs ->
        buildMap {
            prefs.asMap().forEach { (key, value) ->
                if (key.name.startsWith(BEST_PREFIX) && value is Int) {
                    // Keys whose suffix is not an integer, or whose value is not an Int, are
                    // skipped rather than failing.
                    key.name.removePrefix(BEST_PREFIX).toIntOrNull()?.let { put(it, value) }
                }
            }
        }
    }

    /** Niveles con partida en curso (parciales guardados). */
    val enProgreso: Flow<Set<Int>> = store.data.map { prefs ->
        buildSet {
            prefs.asMap().keys.forEach { key ->
                if (key.name.startsWith(PARC_PREFIX)) {
                    key.name.removePrefix(PARC_PREFIX).toIntOrNull()?.let { add(it) }
                }
            }
        }
    }

    /** Contador de generados por tier. */
    val generados: Flow<Map<Int, Int>> = store.data.map { prefs ->
        buildMap {
            prefs.asMap().forEach { (key, value) ->
                if (key.name.startsWith(GEN_PREFIX) && value is Int) {
                    key.name.removePrefix(GEN_PREFIX).toIntOrNull()?.let { put(it, value) }
                }
            }
        }
    }

    /** Suma `cuantos` al contador de generados de un tier. */
    suspend fun generarMas(tier: Int, cuantos: Int) {
        store.edit { prefs ->
            val clave = intPreferencesKey(GEN_PREFIX + tier)
            val actual = prefs[clave] ?: 0
            // A missing counter starts at 0; the sum is not clamped, so a negative count lowers
            // it.
            prefs[clave] = actual + cuantos
        }
    }

    /** Cambia el nivel actual y actualiza el máximo si corresponde. */
    suspend fun setNivel(n: Int) {
        // Values below 1 are stored as 1, matching the floor applied when reading nivel.
        val seguro = n.coerceAtLeast(1)
        store.edit { prefs ->
            prefs[KEY_NIVEL] = seguro
            val max = prefs[KEY_MAX] ?: 1
            // The maximum only grows; moving back to an earlier level leaves it unchanged.
            if (seguro > max) prefs[KEY_MAX] = seguro
        }
    }

    /** Marca un nivel como resuelto y registra el mejor puntaje.
     * También limpia cualquier parcial en progreso para ese nivel. */
    suspend fun marcarResuelto(level: Int, moves: Int) {
        store.edit { prefs ->
            val set = (prefs[KEY_RESUELTOS] ?: emptySet()).toMutableSet()
            set.add(level.toString())
            prefs[KEY_RESUELTOS] = set

            val mejorKey = intPreferencesKey(BEST_PREFIX + level)
            val actual = prefs[mejorKey]
            // Only a strictly lower count replaces the stored best; a tie keeps the earlier value,
            // and the first solve always writes.
            if (actual == null || moves < actual) prefs[mejorKey] = moves

            // Both keys of the partial go in the same edit as the resolved mark, so readers never
            // see a solved level still listed as in progress.
            prefs.remove(stringPreferencesKey(PARC_PREFIX + level))
            prefs.remove(intPreferencesKey(MOV_PREFIX + level))
        }
    }

    /* ----------------- Parciales (autosave) ----------------- */

    /** Recupera el arrangement guardado + movimientos hechos, o null si no hay. */
    suspend fun cargarParcial(level: Int): Parcial? {
        val prefs = store.data.first()
        val cadena = prefs[stringPreferencesKey(PARC_PREFIX + level)] ?: return null
        // Entries that do not parse as integers are dropped silently, so "3,x,5" loads as [3, 5]
        // and a fully unreadable string loads as empty.
        val arr = cadena.split(',').mapNotNull { it.toIntOrNull() }.toIntArray()
        // An empty or unreadable arrangement counts as no saved game, even if a move count is
        // stored for the level.
        if (arr.isEmpty()) return null
        // A saved arrangement without its move counter resumes at zero moves.
        val movs = prefs[intPreferencesKey(MOV_PREFIX + level)] ?: 0
        return Parcial(arrangement = arr, moves = movs)
    }

    /** Guarda el arrangement actual y los movimientos. */
    suspend fun guardarParcial(level: Int, arrangement: IntArray, moves: Int) {
        // Arrangement and move count are written in one edit, so a reader never sees one updated
        // without the other.
        store.edit { prefs ->
            prefs[stringPreferencesKey(PARC_PREFIX + level)] = arrangement.joinToString(",")
            prefs[intPreferencesKey(MOV_PREFIX + level)] = moves
        }
    }

    /** Borra una partida parcial (sin marcar como resuelto). */
    suspend fun limpiarParcial(level: Int) {
        store.edit { prefs ->
            prefs.remove(stringPreferencesKey(PARC_PREFIX + level))
            prefs.remove(intPreferencesKey(MOV_PREFIX + level))
        }
    }

    /**
     * IntArray compares by reference, so equals on two Parcial values with equal contents returns
     * false.
     */
    data class Parcial(val arrangement: IntArray, val moves: Int)
}
