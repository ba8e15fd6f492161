/*
 * Serializable terms text with an id and a pending flag; dataHora defaults to when the object is
 * constructed.
 */
package br.com.bravefen.govern.model

import java.io.Serializable
import java.util.Date

data class TermoUso(
    var conteudo: String = "",
    var dataHora: Date = Date(),
    var idTermoUso: Int = 0,
    val termoPendente: Boolean = false
): Serializable
