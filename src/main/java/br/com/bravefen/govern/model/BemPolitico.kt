/*
 * Describes one asset by its detail text, type and numeric value.
 */
package br.com.bravefen.govern.model

data class BemPolitico(
    var detalheBem: String = "",
    var tipoBem: String = "",
    var valorBem: Double = 0.0
)
