/*
 * Holds one total value for a candidacy id and year.
 */
package br.com.bravefen.govern.model

data class BemResumido(
    var idCandidatura: Int = 0,
    var ano: Int = 0,
    var total: Double = 0.0
)
