package com.lanromex.matiz.color

/** Color en espacio CIELAB para cálculo perceptual. */
data class Lab(val l: Double, val a: Double, val b: Double)
