/*
 * Holds a user's profile fields along with a list of education-level options, and every property
 * has a default so an empty instance can be built.
 */
package br.com.bravefen.govern.model

import java.util.Date

data class AtualizacaoPerfilResponse(
    var nomeUsuario: String = "",
    var urlFoto: String? = null,
    var email: String? = null,
    var dataNascimento: Date? = null,
    var idCidade: Int = 0,
    var nomeCidade: String = "",
    var grauInstrucao: String? = null,
    var bio: String? = null,
    var verificado: Boolean = false,
    var opcoesGrauInstrucao: List<String> = emptyList()
)
