package br.com.bravefen.govern.model

// Requests
data class AtualizacaoPerfilRequest(
    var bio: String? = null,
    var grauInstrucao: String? = null,
    var dataNascimento: String? = null
)
