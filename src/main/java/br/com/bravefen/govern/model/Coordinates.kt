package br.com.bravefen.govern.model

/**
 * A center point plus the northeast and southwest corners of a box.
 */
data class Coordinates(val center: Coordinate, val northeast: Coordinate, val southwest: Coordinate) {

    override fun toString(): String =
            "Coordenadas(center=$center, northeast=$northeast, southwest=$southwest)"
}
