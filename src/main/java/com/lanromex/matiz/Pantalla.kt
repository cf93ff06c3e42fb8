package com.lanromex.matiz

/** Pantalla actual. */
enum class Pantalla { Mapa, Juego }
