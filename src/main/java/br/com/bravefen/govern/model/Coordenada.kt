/*
 * Immutable latitude and longitude pair; both values are required, with no defaults.
 */
package br.com.bravefen.govern.model

data class Coordenada(
    val latitude: Double,
    val longitude: Double
)
