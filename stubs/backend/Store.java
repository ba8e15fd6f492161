// Stand-in for the Govern app's REST server, used here because the real one can't be had: the
// in-memory state behind GovernBackend (loaded fresh from /backend/seed.json on every start), what
// each call changes, and the JSON the app's models read (field names = the app's field names).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Store {
    static final Gson GSON = new GsonBuilder().create();
    static final int PAGE = 10;
    static final List<String> REACOES = Arrays.asList("CURTIDA", "NAO_CURTIDA", "NENHUM");
    static final List<String> ABUSOS = Arrays.asList("CONTEUDO_SEXUAL", "CONTEUDO_VIOLENTO", "SPAM", "ASSEDIO",
            "VENDAS", "VIOLA_MEUS_DIREITOS", "DIREITOS_AUTORAIS", "OUTROS");

    // ---- Entities: field names follow seed.json; the same objects hold the live state. ----
    static final class Pais { int idPais; String nomePais; }
    static final class Estado { int idEstado, idPais; String nomeEstado, siglaEstado, regiao; }
    static final class Cidade { int idCidade, idEstado; String nomeCidade; double[] centro, nordeste, sudoeste; }
    static final class Partido { int idPartido, numeroPartido; String nomePartido, siglaPartido; }
    static final class Cargo { int idCargo; String descricaoCargo; }
    static final class CargoAtual { int idCargo, idPartido; }
    static final class Bem { String tipoBem, detalheBem; double valorBem; }
    static final class Indicador { int idIndicador, notaMinima, notaMaxima; String nomeIndicador, pergunta; }
    static final class Candidatura {
        int idCandidatura, ano;
        String urlProposta;
        List<Bem> bens = new ArrayList<>();
        List<Indicador> indicadores = new ArrayList<>();
    }
    static final class Politico {
        int idPolitico, idade;
        Integer numeroUrna, idCidade, idEstado; // a city's politician, or a state's
        String nomePolitico, nomeCompleto, descricao, descricaoResumida, estadoCivil, grauInstrucao, urlFoto;
        List<CargoAtual> cargosAtuais = new ArrayList<>();
        List<Candidatura> candidaturas = new ArrayList<>();
    }
    static final class Categoria { int idDenunciaCategoria; String nomeCategoria, urlImagemCategoria; boolean benfeitoria; }
    static final class Termo { int idTermoUso; String conteudo, dataHora; }
    static final class Opcao { int id; String nome, descricao; }
    static final class Usuario {
        int idUsuario;
        String tokenLogin, nomeUsuario, email, urlFoto, bio, dataNascimento, sexo, grauInstrucao, tokenFirebase;
        boolean verificado;
        Integer idCidade, termoAceito;
        Set<Integer> seguindo = new LinkedHashSet<>(), politicosSeguidos = new LinkedHashSet<>(), optouts = new LinkedHashSet<>();
    }
    static final class Abuso {
        int idUsuario; String categoriaAbuso;
        Abuso(int idUsuario, String categoriaAbuso) { this.idUsuario = idUsuario; this.categoriaAbuso = categoriaAbuso; }
    }
    static final class Comentario {
        int idPostComentario, idUsuario;
        String texto;
        long timestamp;
        double horasAtras; // seed only
        List<Abuso> abusos = new ArrayList<>();
    }
    static final class Denuncia { int idDenuncia, idDenunciaCategoria; double latitude, longitude; }
    static final class Post {
        int idPost, idUsuario;
        String hashId, texto, tipoAnexo, urlAnexo, urlThumbnail;
        Integer idCidade;
        long timestamp;
        double horasAtras; // seed only
        List<Integer> idsPoliticos = new ArrayList<>();
        Map<Integer, String> curtidas = new LinkedHashMap<>();
        List<Comentario> comentarios = new ArrayList<>();
        List<Abuso> abusos = new ArrayList<>();
        Denuncia denuncia; // non-null: the post is a report (denúncia)
    }
    static final class Voto { int idUsuario, idIndicador, nota; }
    static final class Notificacao {
        int idNotificacao, idUsuario, idNotificador, tipo, idReferencia;
        String mensagem;
        long timestamp;
        boolean visualizada;
    }
    static final class Seed {
        List<Pais> paises; List<Estado> estados; List<Cidade> cidades; List<Partido> partidos; List<Cargo> cargos;
        List<Politico> politicos; List<Categoria> categorias; Termo termo; List<String> opcoesGrauInstrucao;
        List<Opcao> opcoesNotificacao; List<Usuario> usuarios; List<Post> posts; List<Voto> votos;
    }

    /** An error answered as {"message": ...} with the given status. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    final String baseUrl;
    final Seed s;
    final Map<String, Integer> sessoes = new HashMap<>();
    final List<Notificacao> notificacoes = new ArrayList<>();
    final List<byte[]> imagens = new ArrayList<>();
    int nextPost, nextDenuncia, nextComentario, nextNotificacao, nextUsuario;
    long lastClock;

    Store(int port) {
        baseUrl = "http://localhost:" + port + "/api/";
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)) {
            s = GSON.fromJson(in, Seed.class);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        long agora = System.currentTimeMillis();
        lastClock = agora;
        for (Usuario u : s.usuarios) nextUsuario = Math.max(nextUsuario, u.idUsuario);
        for (Post p : s.posts) {
            nextPost = Math.max(nextPost, p.idPost);
            p.timestamp = agora - (long) (p.horasAtras * 3_600_000);
            if (p.hashId == null) p.hashId = hash(p.idPost);
            if (p.denuncia != null) {
                nextDenuncia = Math.max(nextDenuncia, p.denuncia.idDenuncia);
                if (p.idCidade == null) p.idCidade = cidadeEm(p.denuncia.latitude, p.denuncia.longitude).idCidade;
            }
            for (Comentario c : p.comentarios) {
                c.idPostComentario = ++nextComentario;
                c.timestamp = agora - (long) (c.horasAtras * 3_600_000);
                notificar(p.idUsuario, c.idUsuario, 5, p.idPost, c.timestamp);
            }
            int k = 0;
            for (Map.Entry<Integer, String> e : p.curtidas.entrySet()) {
                notificar(p.idUsuario, e.getKey(), e.getValue().equals("CURTIDA") ? 3 : 4, p.idPost,
                        p.timestamp + 1_800_000 + 60_000 * k++);
            }
        }
    }

    /** Strictly increasing "now", so that paging by timestamp never skips an item. */
    long clock() {
        lastClock = Math.max(System.currentTimeMillis(), lastClock + 1);
        return lastClock;
    }

    static String hash(int idPost) {
        return Long.toString(idPost * 7919L + 1_679_616L, 36); // short, unique per id
    }

    static String normaliza(String texto) {
        return Normalizer.normalize(texto == null ? "" : texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ---- JSON helpers ----

    /** A JSON object from name/value pairs; null values are left out (as the app's Gson does). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static <T> JsonArray arr(Stream<T> items, Function<T, JsonElement> view) {
        JsonArray a = new JsonArray();
        items.forEach(t -> a.add(view.apply(t)));
        return a;
    }

    static <T> JsonArray arr(Collection<T> items, Function<T, JsonElement> view) {
        return arr(items.stream(), view);
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    static int num(JsonObject o, String k) {
        try {
            return o.get(k).getAsInt();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Campo inválido ou ausente: " + k);
        }
    }

    static <T> T achar(Collection<T> items, Predicate<T> p, String naoAchou) {
        for (T t : items) if (p.test(t)) return t;
        throw new HttpError(404, naoAchou);
    }

    // ---- Lookups ----

    Usuario usuario(int id) { return achar(s.usuarios, u -> u.idUsuario == id, "Usuário não encontrado."); }
    Cidade cidade(int id) { return achar(s.cidades, c -> c.idCidade == id, "Cidade não encontrada."); }
    Estado estado(int id) { return achar(s.estados, e -> e.idEstado == id, "Estado não encontrado."); }
    Politico politico(int id) { return achar(s.politicos, p -> p.idPolitico == id, "Político não encontrado."); }
    Post post(int id) { return achar(s.posts, p -> p.idPost == id, "Publicação não encontrada."); }
    Candidatura candidatura(int id) {
        return achar(s.politicos.stream().flatMap(p -> p.candidaturas.stream()).collect(Collectors.toList()),
                c -> c.idCandidatura == id, "Candidatura não encontrada.");
    }
    Categoria categoria(int id) { return achar(s.categorias, c -> c.idDenunciaCategoria == id, "Categoria não encontrada."); }

    /** The caller named by the X-Auth-Token header, else 401. */
    Usuario sessao(String token) {
        Integer id = token == null ? null : sessoes.get(token);
        if (id == null) throw new HttpError(401, "Sessão inválida. Entre novamente.");
        return usuario(id);
    }

    /** The city whose box holds the point (nearest centre among those), else the nearest centre. */
    Cidade cidadeEm(double lat, double lng) {
        Comparator<Cidade> perto = Comparator.comparingDouble(c -> distancia(lat, lng, c.centro[0], c.centro[1]));
        return s.cidades.stream()
                .filter(c -> lat >= c.sudoeste[0] && lat <= c.nordeste[0] && lng >= c.sudoeste[1] && lng <= c.nordeste[1])
                .min(perto).orElseGet(() -> s.cidades.stream().min(perto).get());
    }

    /** Haversine distance in metres. */
    static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    List<Voto> votos(int idIndicador) {
        return s.votos.stream().filter(v -> v.idIndicador == idIndicador).collect(Collectors.toList());
    }

    List<Usuario> seguidores(Usuario u) {
        return s.usuarios.stream().filter(o -> o.seguindo.contains(u.idUsuario)).collect(Collectors.toList());
    }

    // ---- Views ----

    JsonObject user(Usuario u) {
        return obj("idUsuario", u.idUsuario, "nomeUsuario", u.nomeUsuario, "email", u.email, "urlFoto", u.urlFoto,
                "dataNascimento", u.dataNascimento, "idCidade", u.idCidade, "sexo", u.sexo, "verificado", u.verificado);
    }

    JsonObject perfil(Usuario u, Usuario me) {
        Cidade c = u.idCidade == null ? null : cidade(u.idCidade);
        return obj("idUsuario", u.idUsuario, "nomeUsuario", u.nomeUsuario, "bio", u.bio, "urlFoto", u.urlFoto,
                "verificado", u.verificado, "estaSeguindo", me.seguindo.contains(u.idUsuario),
                "seguidores", seguidores(u).size(), "seguidos", u.seguindo.size() + u.politicosSeguidos.size(),
                "idCidade", u.idCidade, "nomeCidade", c == null ? null : c.nomeCidade,
                "siglaEstado", c == null ? null : estado(c.idEstado).siglaEstado);
    }

    JsonObject cidadeJson(Cidade c) {
        Estado e = estado(c.idEstado);
        Pais p = achar(s.paises, x -> x.idPais == e.idPais, "País não encontrado.");
        return obj("idCidade", c.idCidade, "nomeCidade", c.nomeCidade, "estado", obj("idEstado", e.idEstado,
                "nomeEstado", e.nomeEstado, "siglaEstado", e.siglaEstado, "regiao", e.regiao,
                "pais", obj("idPais", p.idPais, "nomePais", p.nomePais)));
    }

    JsonObject politicoResumido(Politico p, Usuario me) {
        return obj("idPolitico", p.idPolitico, "nomePolitico", p.nomePolitico, "nomeNormalizado", normaliza(p.nomePolitico),
                "descricaoResumida", p.descricaoResumida, "urlFoto", p.urlFoto, "numeroUrna", p.numeroUrna,
                "estaSeguindo", me.politicosSeguidos.contains(p.idPolitico),
                "cargosAtuais", arr(p.cargosAtuais, ca -> {
                    Cargo cargo = achar(s.cargos, x -> x.idCargo == ca.idCargo, "Cargo não encontrado.");
                    Partido partido = achar(s.partidos, x -> x.idPartido == ca.idPartido, "Partido não encontrado.");
                    return obj("idCargo", cargo.idCargo, "descricaoCargo", cargo.descricaoCargo,
                            "idPartido", partido.idPartido, "siglaPartido", partido.siglaPartido);
                }));
    }

    JsonObject indicador(Candidatura c, Indicador i, Usuario me) {
        List<Voto> vs = votos(i.idIndicador);
        Integer minha = vs.stream().filter(v -> v.idUsuario == me.idUsuario).map(v -> v.nota).findFirst().orElse(null);
        Float media = vs.isEmpty() ? null : (float) vs.stream().mapToInt(v -> v.nota).average().getAsDouble();
        Float percentual = media == null ? null : (media - i.notaMinima) / (i.notaMaxima - i.notaMinima) * 100f;
        return obj("idIndicador", i.idIndicador, "idCandidatura", c.idCandidatura, "nomeIndicador", i.nomeIndicador,
                "pergunta", i.pergunta, "notaMinima", i.notaMinima, "notaMaxima", i.notaMaxima, "notaUsuario", minha,
                "media", media, "percentual", percentual, "votoPendente", minha == null);
    }

    JsonArray indicadores(Politico p, Usuario me) {
        JsonArray a = new JsonArray();
        for (Candidatura c : p.candidaturas) for (Indicador i : c.indicadores) a.add(indicador(c, i, me));
        return a;
    }

    Stream<Post> marcando(Politico p, boolean denuncias) {
        return s.posts.stream().filter(x -> x.idsPoliticos.contains(p.idPolitico) && (x.denuncia != null) == denuncias);
    }

    JsonObject politicoPerfil(Politico p, Usuario me) {
        JsonArray inds = indicadores(p, me);
        boolean pendente = false, todasComMedia = inds.size() > 0;
        double soma = 0;
        for (JsonElement e : inds) {
            JsonObject i = e.getAsJsonObject();
            pendente |= i.get("votoPendente").getAsBoolean();
            if (i.has("percentual")) soma += i.get("percentual").getAsDouble(); else todasComMedia = false;
        }
        List<Candidatura> candidaturas = new ArrayList<>(p.candidaturas);
        candidaturas.sort(Comparator.comparingInt((Candidatura c) -> c.ano).reversed());
        return obj("idPolitico", p.idPolitico, "nomePolitico", p.nomePolitico, "nomeCompleto", p.nomeCompleto,
                "descricao", p.descricao, "estadoCivil", p.estadoCivil, "grauInstrucao", p.grauInstrucao,
                "idade", p.idade, "urlFoto", p.urlFoto, "estaSeguindo", me.politicosSeguidos.contains(p.idPolitico),
                "seguidores", s.usuarios.stream().filter(u -> u.politicosSeguidos.contains(p.idPolitico)).count(),
                "mencoes", marcando(p, false).count(), "denuncias", marcando(p, true).count(),
                "indicadores", inds, "mediaIndicadores", todasComMedia ? (float) (soma / inds.size()) : null,
                "votoPendente", pendente, "podeVotar", inds.size() > 0,
                "resumoBens", arr(candidaturas, c -> obj("idCandidatura", c.idCandidatura, "ano", c.ano,
                        "total", c.bens.stream().mapToDouble(b -> b.valorBem).sum())),
                "ultimasMencoes", pagina(marcando(p, false), null, 3, me),
                "resumoPropostasGoverno", arr(candidaturas.stream().filter(c -> c.urlProposta != null),
                        c -> obj("ano", c.ano, "idCandidatura", c.idCandidatura, "urlProposta", c.urlProposta)));
    }

    /** A Post, or a Report (a post with a denuncia), as the caller sees it. */
    JsonObject item(Post p, Usuario me) {
        Usuario autor = usuario(p.idUsuario);
        JsonObject o = obj("tipo", p.denuncia == null ? "POST" : "DENUNCIA", "idPost", p.idPost, "hashId", p.hashId,
                "idUsuario", autor.idUsuario, "nomeUsuario", autor.nomeUsuario, "urlFotoUsuario", autor.urlFoto,
                "usuarioVerificado", autor.verificado, "nomeCidade", p.idCidade == null ? null : cidade(p.idCidade).nomeCidade,
                "texto", p.texto, "timestamp", p.timestamp, "tipoAnexo", p.tipoAnexo, "urlAnexo", p.urlAnexo,
                "urlThumbnail", p.urlThumbnail,
                "curtidas", p.curtidas.values().stream().filter("CURTIDA"::equals).count(),
                "naoCurtidas", p.curtidas.values().stream().filter("NAO_CURTIDA"::equals).count(),
                "comentarios", p.comentarios.size(),
                "situacaoCurtida", p.curtidas.getOrDefault(me.idUsuario, "NENHUM"));
        if (p.denuncia != null) {
            Categoria c = categoria(p.denuncia.idDenunciaCategoria);
            o.addProperty("idDenuncia", p.denuncia.idDenuncia);
            o.addProperty("latitude", p.denuncia.latitude);
            o.addProperty("longitude", p.denuncia.longitude);
            o.addProperty("benfeitoria", c.benfeitoria);
            o.addProperty("nomeCategoria", c.nomeCategoria);
        }
        return o;
    }

    /** Items older than until (all when null), newest first, at most limit. */
    JsonArray pagina(Stream<Post> posts, Long until, int limit, Usuario me) {
        return arr(posts.filter(p -> until == null || p.timestamp < until)
                .sorted(Comparator.comparingLong((Post p) -> p.timestamp).reversed()).limit(limit), p -> item(p, me));
    }

    JsonObject comentario(Comentario c) {
        Usuario u = usuario(c.idUsuario);
        return obj("idPostComentario", c.idPostComentario, "idUsuario", u.idUsuario, "nomeUsuario", u.nomeUsuario,
                "texto", c.texto, "timestamp", c.timestamp, "urlFotoUsuario", u.urlFoto, "usuarioVerificado", u.verificado);
    }

    JsonObject notificacao(Notificacao n) {
        Usuario ator = usuario(n.idNotificador);
        return obj("idNotificacao", n.idNotificacao, "mensagem", n.mensagem, "timestamp", n.timestamp,
                "visualizada", n.visualizada, "urlFotoUsuarioNotificador", ator.urlFoto,
                "usuarioNotificadorVerificado", ator.verificado,
                "parametros", obj("tipo", n.tipo, n.tipo <= 2 ? "idUsuarioSeguidor" : "idPost", n.idReferencia));
    }

    /** Records a notification for the target, unless it is the actor or opted out of this type. */
    void notificar(int idAlvo, int idAtor, int tipo, int idReferencia, long timestamp) {
        Usuario alvo = usuario(idAlvo), ator = usuario(idAtor);
        if (idAlvo == idAtor || alvo.optouts.contains(tipo)) return;
        Notificacao n = new Notificacao();
        n.idNotificacao = ++nextNotificacao;
        n.idUsuario = idAlvo;
        n.idNotificador = idAtor;
        n.tipo = tipo;
        n.idReferencia = idReferencia;
        n.timestamp = timestamp;
        n.mensagem = ator.nomeUsuario + " " + new String[]{"começou a seguir você.", "deixou de seguir você.",
                "curtiu sua publicação.", "não curtiu sua publicação.", "comentou sua publicação."}[tipo - 1];
        notificacoes.add(n);
    }

    // ---- Operations (each runs under the server's single lock) ----

    JsonObject login(JsonObject body) {
        String token = str(body, "authorizationToken");
        if (token == null || token.isEmpty()) throw new HttpError(400, "Token de autorização ausente.");
        Usuario u = s.usuarios.stream().filter(x -> token.equals(x.tokenLogin)).findFirst().orElse(null);
        if (u == null) {
            u = new Usuario();
            u.idUsuario = ++nextUsuario;
            u.tokenLogin = token;
            u.nomeUsuario = "Usuário " + u.idUsuario;
            s.usuarios.add(u);
        }
        String authToken = UUID.randomUUID().toString();
        sessoes.put(authToken, u.idUsuario);
        return obj("authToken", authToken, "usuario", user(u));
    }

    JsonObject termo(Usuario me) {
        Termo t = s.termo;
        return obj("idTermoUso", t.idTermoUso, "conteudo", t.conteudo, "dataHora", t.dataHora,
                "termoPendente", me.termoAceito == null || me.termoAceito != t.idTermoUso);
    }

    void aceitarTermo(Usuario me, int id) {
        if (id != s.termo.idTermoUso) throw new HttpError(404, "Termo de uso não encontrado.");
        me.termoAceito = id;
    }

    void atualizarLocalidade(Usuario me, JsonObject body) {
        me.idCidade = cidade(num(body, "idCidade")).idCidade;
    }

    JsonObject minhaLocalidade(Usuario me) {
        if (me.idCidade == null) throw new HttpError(404, "Você ainda não escolheu sua cidade.");
        return cidadeJson(cidade(me.idCidade));
    }

    JsonArray buscarCidades(String query) {
        String q = normaliza(query);
        return arr(s.cidades.stream().filter(c -> normaliza(c.nomeCidade).startsWith(q))
                .sorted(Comparator.comparing(c -> normaliza(c.nomeCidade))), this::cidadeJson);
    }

    JsonObject coordenadas(Cidade c) {
        Function<double[], JsonElement> ponto = d -> obj("latitude", d[0], "longitude", d[1]);
        return obj("center", ponto.apply(c.centro), "northeast", ponto.apply(c.nordeste), "southwest", ponto.apply(c.sudoeste));
    }

    JsonArray politicosDaCidade(Cidade c, Usuario me) {
        return arr(s.politicos.stream().filter(p -> Integer.valueOf(c.idCidade).equals(p.idCidade)
                || Integer.valueOf(c.idEstado).equals(p.idEstado)), p -> politicoResumido(p, me));
    }

    JsonObject seguirPolitico(Usuario me, Politico p, boolean seguir) {
        if (seguir) me.politicosSeguidos.add(p.idPolitico); else me.politicosSeguidos.remove(p.idPolitico);
        return politicoPerfil(p, me);
    }

    void votar(Usuario me, JsonObject body) {
        int idCandidatura = num(body, "idCandidatura"), idIndicador = num(body, "idIndicador"), nota = num(body, "nota");
        Candidatura c = candidatura(idCandidatura);
        Indicador i = achar(c.indicadores, x -> x.idIndicador == idIndicador, "Indicador não encontrado.");
        if (nota < i.notaMinima || nota > i.notaMaxima) {
            throw new HttpError(400, "A nota deve estar entre " + i.notaMinima + " e " + i.notaMaxima + ".");
        }
        s.votos.removeIf(v -> v.idIndicador == idIndicador && v.idUsuario == me.idUsuario);
        Voto v = new Voto();
        v.idUsuario = me.idUsuario;
        v.idIndicador = idIndicador;
        v.nota = nota;
        s.votos.add(v);
    }

    JsonArray bens(int idCandidatura) {
        Candidatura c = candidatura(idCandidatura);
        return arr(c.bens, b -> obj("tipoBem", b.tipoBem, "detalheBem", b.detalheBem, "valorBem", b.valorBem));
    }

    /** The caller's feed: own posts, those of followed users, those tagging followed politicians, and the caller's city. */
    JsonArray feed(Usuario me, Long until) {
        return pagina(s.posts.stream().filter(p -> p.idUsuario == me.idUsuario || me.seguindo.contains(p.idUsuario)
                || p.idsPoliticos.stream().anyMatch(me.politicosSeguidos::contains)
                || (me.idCidade != null && me.idCidade.equals(p.idCidade))), until, PAGE, me);
    }

    JsonArray feedUsuario(Usuario me, Usuario u, Long until) {
        return pagina(s.posts.stream().filter(p -> p.idUsuario == u.idUsuario), until, PAGE, me);
    }

    /** Creates a post or, with a denuncia, a report from multipart parts; returns the new post's id. */
    int criar(Usuario me, Map<String, List<Multipart.Part>> parts, boolean denuncia) {
        String texto = Multipart.text(parts, "texto");
        if (texto != null && texto.trim().isEmpty()) texto = null;
        List<Multipart.Part> anexos = parts.getOrDefault("anexo", List.of());
        if (!denuncia && texto == null && anexos.isEmpty()) {
            throw new HttpError(400, "A publicação precisa de um texto ou de uma imagem.");
        }
        Post p = new Post();
        p.texto = texto == null ? null : texto.trim();
        p.idUsuario = me.idUsuario;
        for (Multipart.Part idPolitico : parts.getOrDefault("idsPoliticos", List.of())) {
            p.idsPoliticos.add(politico(inteiro(idPolitico.text(), "idsPoliticos")).idPolitico);
        }
        if (denuncia) {
            p.denuncia = new Denuncia();
            p.denuncia.latitude = decimal(Multipart.text(parts, "latitude"), "latitude");
            p.denuncia.longitude = decimal(Multipart.text(parts, "longitude"), "longitude");
            p.denuncia.idDenunciaCategoria = inteiro(Multipart.text(parts, "idDenunciaCategoria"), "idDenunciaCategoria");
            categoria(p.denuncia.idDenunciaCategoria);
            p.idCidade = cidadeEm(p.denuncia.latitude, p.denuncia.longitude).idCidade;
        } else if (Multipart.text(parts, "idCidade") != null) {
            p.idCidade = cidade(inteiro(Multipart.text(parts, "idCidade"), "idCidade")).idCidade;
        }
        if (!anexos.isEmpty()) {
            imagens.add(anexos.get(0).bytes);
            String tipo = Multipart.text(parts, "tipoAnexo");
            p.tipoAnexo = tipo == null ? "IMAGEM" : tipo;
            p.urlAnexo = p.urlThumbnail = baseUrl + "imagem/" + imagens.size();
        }
        if (denuncia) p.denuncia.idDenuncia = ++nextDenuncia;
        p.idPost = ++nextPost;
        p.hashId = hash(p.idPost);
        p.timestamp = clock();
        s.posts.add(p);
        return p.idPost;
    }

    static int inteiro(String v, String campo) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            throw new HttpError(400, "Campo inválido ou ausente: " + campo);
        }
    }

    static double decimal(String v, String campo) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            throw new HttpError(400, "Campo inválido ou ausente: " + campo);
        }
    }

    Post proprio(Usuario me, Post p) {
        if (p.idUsuario != me.idUsuario) throw new HttpError(403, "Só o autor pode apagar esta publicação.");
        return p;
    }

    static String categoriaAbuso(JsonObject body) {
        String c = str(body, "categoriaAbuso");
        if (!ABUSOS.contains(c)) throw new HttpError(400, "Categoria de abuso inválida.");
        return c;
    }

    void curtir(Usuario me, Post p, JsonObject body) {
        String nova = str(body, "situacaoCurtida");
        if (!REACOES.contains(nova)) throw new HttpError(400, "Situação de curtida inválida.");
        String antes = p.curtidas.getOrDefault(me.idUsuario, "NENHUM");
        if (nova.equals("NENHUM")) p.curtidas.remove(me.idUsuario); else p.curtidas.put(me.idUsuario, nova);
        if (!nova.equals(antes) && !nova.equals("NENHUM")) {
            notificar(p.idUsuario, me.idUsuario, nova.equals("CURTIDA") ? 3 : 4, p.idPost, clock());
        }
    }

    JsonObject comentar(Usuario me, Post p, JsonObject body) {
        String texto = str(body, "texto");
        if (texto == null || texto.trim().isEmpty()) throw new HttpError(400, "O comentário não pode ficar vazio.");
        Comentario c = new Comentario();
        c.idPostComentario = ++nextComentario;
        c.idUsuario = me.idUsuario;
        c.texto = texto.trim();
        c.timestamp = clock();
        p.comentarios.add(c);
        notificar(p.idUsuario, me.idUsuario, 5, p.idPost, c.timestamp);
        return comentario(c);
    }

    JsonArray comentarios(Post p) {
        return arr(p.comentarios.stream().sorted(Comparator.comparingLong(c -> c.timestamp)), this::comentario);
    }

    /** The comment with this id and the post holding it, as {post, comentario}. */
    Object[] comentarioPorId(int id) {
        for (Post p : s.posts) for (Comentario c : p.comentarios) if (c.idPostComentario == id) return new Object[]{p, c};
        throw new HttpError(404, "Comentário não encontrado.");
    }

    void apagarComentario(Usuario me, int id) {
        Object[] pc = comentarioPorId(id);
        Comentario c = (Comentario) pc[1];
        if (c.idUsuario != me.idUsuario) throw new HttpError(403, "Só o autor pode apagar este comentário.");
        ((Post) pc[0]).comentarios.remove(c);
    }

    JsonArray porRegiao(double lat, double lng, double raio) {
        return arr(s.posts.stream().filter(p -> p.denuncia != null
                && distancia(lat, lng, p.denuncia.latitude, p.denuncia.longitude) <= raio), p -> obj(
                "idDenuncia", p.denuncia.idDenuncia, "latitude", p.denuncia.latitude, "longitude", p.denuncia.longitude,
                "benfeitoria", categoria(p.denuncia.idDenunciaCategoria).benfeitoria));
    }

    JsonObject edicao(Usuario me) {
        Cidade c = me.idCidade == null ? null : cidade(me.idCidade);
        return obj("nomeUsuario", me.nomeUsuario, "urlFoto", me.urlFoto, "email", me.email,
                "dataNascimento", me.dataNascimento, "idCidade", me.idCidade, "nomeCidade", c == null ? null : c.nomeCidade,
                "grauInstrucao", me.grauInstrucao, "bio", me.bio, "verificado", me.verificado,
                "opcoesGrauInstrucao", GSON.toJsonTree(s.opcoesGrauInstrucao));
    }

    JsonObject editar(Usuario me, JsonObject body) {
        String data = str(body, "dataNascimento"), grau = str(body, "grauInstrucao"), bio = str(body, "bio");
        if (data != null) {
            try {
                LocalDate.parse(data);
            } catch (RuntimeException e) {
                throw new HttpError(400, "Data de nascimento inválida (use aaaa-mm-dd).");
            }
        }
        if (grau != null && !s.opcoesGrauInstrucao.contains(grau)) throw new HttpError(400, "Grau de instrução inválido.");
        if (data != null) me.dataNascimento = data;
        if (grau != null) me.grauInstrucao = grau;
        if (bio != null) me.bio = bio;
        return perfil(me, me);
    }

    JsonArray buscarPerfis(Usuario me, String query) {
        String q = normaliza(query);
        return arr(s.usuarios.stream().filter(u -> normaliza(u.nomeUsuario).contains(q)), u -> perfil(u, me));
    }

    JsonArray populares(Usuario me) {
        return arr(s.usuarios.stream().filter(u -> u.idUsuario != me.idUsuario)
                .sorted(Comparator.comparingInt((Usuario u) -> seguidores(u).size()).reversed()).limit(20), u -> perfil(u, me));
    }

    JsonObject seguirUsuario(Usuario me, Usuario u, boolean seguir) {
        if (u.idUsuario == me.idUsuario) throw new HttpError(400, "Você não pode seguir a si mesmo.");
        boolean mudou = seguir ? me.seguindo.add(u.idUsuario) : me.seguindo.remove(u.idUsuario);
        if (mudou) notificar(u.idUsuario, me.idUsuario, seguir ? 1 : 2, me.idUsuario, clock());
        return perfil(u, me);
    }

    JsonObject seguidos(Usuario me, Usuario u) {
        return obj("politicos", arr(u.politicosSeguidos, id -> politicoResumido(politico(id), me)),
                "usuarios", arr(u.seguindo, id -> perfil(usuario(id), me)));
    }

    Stream<Notificacao> minhas(Usuario me) {
        return notificacoes.stream().filter(n -> n.idUsuario == me.idUsuario);
    }

    JsonArray notificacoes(Usuario me, Long until) {
        return arr(minhas(me).filter(n -> until == null || n.timestamp < until)
                .sorted(Comparator.comparingLong((Notificacao n) -> n.timestamp).reversed()).limit(PAGE), this::notificacao);
    }

    void visualizar(Usuario me, int id) {
        achar(notificacoes, n -> n.idNotificacao == id && n.idUsuario == me.idUsuario, "Notificação não encontrada.").visualizada = true;
    }

    JsonArray optouts(Usuario me) {
        return arr(s.opcoesNotificacao, o -> obj("id", o.id, "nome", o.nome, "descricao", o.descricao,
                "optout", me.optouts.contains(o.id)));
    }

    void optout(Usuario me, JsonObject body) {
        int id = achar(s.opcoesNotificacao, o -> o.id == num(body, "id"), "Opção não encontrada.").id;
        if (!body.has("optout")) throw new HttpError(400, "Campo inválido ou ausente: optout");
        if (body.get("optout").getAsBoolean()) me.optouts.add(id); else me.optouts.remove(id);
    }
}
