/*
 * Mutable data class that gathers one politician's profile into a single value: personal details,
 * counters, photo URL, asset summaries, indicators, feed items and proposals.
 */
package br.com.bravefen.govern.politico

import br.com.bravefen.govern.model.BemResumido
import br.com.bravefen.govern.model.Indicator
import br.com.bravefen.govern.model.PropostaCandidatura

/**
 * Only mediaIndicadores, votoPendente and podeVotar lack defaults, so every constructor call must
 * pass them. The other fields fall back to null, zero, false, an empty string or an empty list.
 */
data class Politico(
    var descricao: String? = null,
    var estaSeguindo: Boolean = false,
    var estadoCivil: String? = null,
    var grauInstrucao: String? = null,
    var idPolitico: Int = 0,
    var idade: Int = 0,
    var nomeCompleto: String = "",
    var nomePolitico: String = "",
    var seguidores: Int = 0,
    var mencoes: Int = 0,
    var denuncias: Int = 0,
    var urlFoto: String? = null,
    var resumoBens: List<BemResumido> = listOf(),
    var indicadores: List<Indicator> = listOf(),
    var mediaIndicadores: Float?,
    var votoPendente: Boolean,
    var podeVotar: Boolean,
    var ultimasMencoes: List<FeedItem> = listOf(),
    var resumoPropostasGoverno: List<PropostaCandidatura> = listOf()
)
