package br.com.bravefen.govern.politico;

/**
 * Display labels for report categories. The Unicode escapes keep the accented text intact whatever
 * encoding the source file is read with.
 */
public enum ReportCategory {
    CONTEUDO_SEXUAL("Conte\u00fado sexual"),
    CONTEUDO_VIOLENTO("Conte\u00fado violento"),
    SPAM("Spam ou Fraude"),
    ASSEDIO("Ass\u00e9dio"),
    VENDAS("Vendas n\u00e3o autorizadas"),
    VIOLA_MEUS_DIREITOS("Viola meus direitos"),
    DIREITOS_AUTORAIS("Viola direitos autorais"),
    OUTROS("Outros");

    private final String descricao;

    ReportCategory(String descricao) {
        this.descricao = descricao;
    }

    public final String getDescricao() {
        return descricao;
    }
}
