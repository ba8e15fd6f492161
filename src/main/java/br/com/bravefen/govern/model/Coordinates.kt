/*
 * Holds a map area as a center point plus northeast and southwest corners.
 */
package br.com.bravefen.govern.model

data class Coordinates(val center: Coordenada, val northeast: Coordenada, val southwest: Coordenada) {

    override fun toString(): String =
            "Coordenadas(center=$center, northeast=$northeast, southwest=$southwest)"
}
