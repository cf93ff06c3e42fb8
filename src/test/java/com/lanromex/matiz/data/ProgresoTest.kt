/*
 * Tests Progreso against the real preferences DataStore under Robolectric. Each test clears the
 * store, calls the suspend writers inside runBlocking and reads the flows with first(). It checks
 * that a new Progreso sees the same data and that the best score only improves. It also checks
 * that partial games are listed in enProgreso and removed on solve or clear, that malformed
 * partial entries are parsed leniently, and that setNivel clamps and tracks a maximum.
 */
package com.lanromex.matiz.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgresoTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var progreso: Progreso

    @Before
    fun limpiar() = runBlocking {
        // Un solo DataStore por proceso, y Robolectric reusa el proceso entre tests.
        context.dataStore.edit { it.clear() }
        progreso = Progreso(context)
    }

    @Test
    fun elProgresoSobreviveAUnProgresoNuevo() = runBlocking {
        progreso.marcarResuelto(3, 12)
        progreso.generarMas(1, 4)
        // generarMas adds rather than replaces: two calls of 4 for tier 1 leave 8.
        progreso.generarMas(1, 4)
        progreso.guardarParcial(5, intArrayOf(2, 0, 1), 4)
        progreso.setNivel(4)

        val otro = Progreso(context)
        assertEquals(setOf(3), otro.resueltos.first())
        assertEquals(mapOf(3 to 12), otro.mejores.first())
        assertEquals(mapOf(1 to 8), otro.generados.first())
        assertEquals(setOf(5), otro.enProgreso.first())
        assertEquals(4, otro.nivel.first())
        assertEquals(4, otro.maximo.first())
    }

    @Test
    fun elMejorPuntajeSoloBaja() = runBlocking {
        progreso.marcarResuelto(7, 10)
        // A worse score (15 after 10) is ignored; a better one (6) replaces it.
        progreso.marcarResuelto(7, 15)
        assertEquals(10, progreso.mejores.first()[7])
        progreso.marcarResuelto(7, 6)
        assertEquals(6, progreso.mejores.first()[7])
        assertEquals(setOf(7), progreso.resueltos.first())
    }

    @Test
    fun laPartidaParcialVuelveYSeBorra() = runBlocking {
        progreso.guardarParcial(2, intArrayOf(3, 1, 2, 0), 5)
        val parcial = progreso.cargarParcial(2)!!
        assertArrayEquals(intArrayOf(3, 1, 2, 0), parcial.arrangement)
        assertEquals(5, parcial.moves)
        assertEquals(setOf(2), progreso.enProgreso.first())

        // Resolver el nivel descarta su parcial.
        progreso.marcarResuelto(2, 6)
        assertNull(progreso.cargarParcial(2))
        assertEquals(emptySet<Int>(), progreso.enProgreso.first())

        progreso.guardarParcial(2, intArrayOf(1, 0), 1)
        progreso.limpiarParcial(2)
        assertNull(progreso.cargarParcial(2))
        assertEquals(emptySet<Int>(), progreso.enProgreso.first())
    }

    @Test
    fun unaParcialIlegibleNoCuentaComoPartida() = runBlocking {
        // Writes directly under the key "p:9" that cargarParcial reads for level 9; when no entry
        // is numeric the result is null, not an empty game.
        context.dataStore.edit { it[stringPreferencesKey("p:9")] = "x,y" }
        assertNull(progreso.cargarParcial(9))
        // Las entradas sueltas que no son números se saltan, y sin contador se reanuda en 0.
        context.dataStore.edit { it[stringPreferencesKey("p:9")] = "3,x,5" }
        val parcial = progreso.cargarParcial(9)!!
        assertArrayEquals(intArrayOf(3, 5), parcial.arrangement)
        assertEquals(0, parcial.moves)
    }

    @Test
    fun setNivelGuardaElMaximo() = runBlocking {
        assertEquals(1, progreso.nivel.first())
        progreso.setNivel(9)
        progreso.setNivel(3)
        assertEquals(3, progreso.nivel.first())
        assertEquals(9, progreso.maximo.first())
        // A value below 1 sets nivel to 1, while maximo keeps 9.
        progreso.setNivel(-2)
        assertEquals(1, progreso.nivel.first())
        assertEquals(9, progreso.maximo.first())
    }
}
