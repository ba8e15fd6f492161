/*
 * Mutable data class for one indicator tied to idCandidatura: question text, grade bounds
 * notaMinima and notaMaxima, nullable average, percentage and user grade, and a votoPendente flag.
 */
package br.com.bravefen.govern.model

data class Indicator(
        var idIndicador: Int,
        var media: Float?,
        var nomeIndicador: String,
        var notaMaxima: Int,
        var notaMinima: Int,
        var notaUsuario: Int?,
        var percentual: Float?,
        var pergunta: String,
        var votoPendente: Boolean,
        var idCandidatura: Int) {

    /**
     * Labels the output Indicador and lists all ten fields in declaration order.
     */
    override fun toString(): String {
        return "Indicador(idIndicador=$idIndicador, media=$media, nomeIndicador=$nomeIndicador, notaMaxima=$notaMaxima, notaMinima=$notaMinima, notaUsuario=$notaUsuario, percentual=$percentual, pergunta=$pergunta, votoPendente=$votoPendente, idCandidatura=$idCandidatura)"
    }
}
