// Stand-in for the Govern app's REST server, used here because the real one can't be had: a small
// in-memory HTTP backend (JDK HttpServer + Gson) answering every endpoint of the app's service/*Api
// interfaces under http://localhost:<port>/api/, with fresh state from /backend/seed.json per start.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GovernBackend {
    /** A matched request: wildcard path segments, query, body and the caller (null on public routes). */
    static final class Req {
        final List<String> args;
        final Map<String, String> query;
        final byte[] body;
        final String contentType;
        Store.Usuario me;

        Req(List<String> args, Map<String, String> query, byte[] body, String contentType) {
            this.args = args;
            this.query = query;
            this.body = body;
            this.contentType = contentType;
        }

        int id(int i) {
            try {
                return Integer.parseInt(args.get(i));
            } catch (NumberFormatException e) {
                throw new Store.HttpError(404, "Recurso não encontrado.");
            }
        }

        Long until() {
            String v = query.get("until");
            try {
                return v == null || v.isEmpty() ? null : Long.valueOf(v.trim());
            } catch (NumberFormatException e) {
                throw new Store.HttpError(400, "Parâmetro inválido: until");
            }
        }

        int limit() {
            String v = query.get("limit");
            return v == null || v.isEmpty() ? 20 : Math.max(1, Store.inteiro(v, "limit"));
        }

        double decimal(String name) {
            String v = query.get(name);
            if (v == null) throw new Store.HttpError(400, "Parâmetro ausente: " + name);
            return Store.decimal(v, name);
        }

        String text(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Store.HttpError(400, "Corpo JSON inválido.");
            }
        }
    }

    /** A response other than 200 with JSON: status, extra headers, raw bytes. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    interface Handler {
        Object handle(Req r);
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
        }

        /** The segments matched by "*", or null when the path does not fit. */
        List<String> match(List<String> segs) {
            if (segs.size() != pattern.length) return null;
            List<String> args = new ArrayList<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("*")) args.add(segs.get(i));
                else if (!pattern[i].equals(segs.get(i))) return null;
            }
            return args;
        }
    }

    private HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    private GovernBackend(int port) throws IOException {
        store = new Store(port);
        defineRoutes();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "govern-backend");
            t.setDaemon(true);
            return t;
        });
        listen(port);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on localhost:port with fresh state from /backend/seed.json; returns once listening. */
    public static GovernBackend start(int port) {
        try {
            return new GovernBackend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** For tests: the push token a user last sent to usuario/atualizarTokenFirebase (null if none). */
    public String tokenFirebase(int idUsuario) {
        synchronized (store) {
            return store.usuario(idUsuario).tokenFirebase;
        }
    }

    /** For tests: stops listening (connections are refused), keeping the data and sessions for resume(). */
    public void pause() {
        server.stop(0);
    }

    /** For tests: listens again on the same port after pause(). */
    public void resume() {
        try {
            listen(java.net.URI.create(store.baseUrl).getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("GovernBackend em http://localhost:" + port + "/api/");
        Thread.currentThread().join();
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void defineRoutes() {
        Store s = store;
        // Public: sign-in and the stored images (image loaders send no X-Auth-Token).
        route("POST", "login/facebook", r -> s.login(r.json()));
        route("POST", "login/google", r -> s.login(r.json()));
        route("GET", "imagem/*", r -> {
            int n = r.id(0);
            if (n < 1 || n > s.imagens.size()) throw new Store.HttpError(404, "Imagem não encontrada.");
            return new Reply(200, "image/jpeg", s.imagens.get(n - 1));
        });

        route("GET", "usuario/eu", r -> s.user(r.me));
        route("POST", "usuario/atualizarTokenFirebase", r -> {
            String token = Store.str(r.json(), "token");
            if (token == null) throw new Store.HttpError(400, "Campo inválido ou ausente: token");
            r.me.tokenFirebase = token;
            return null;
        });
        route("POST", "usuario/minhaLocalidade", r -> { s.atualizarLocalidade(r.me, r.json()); return null; });
        route("GET", "usuario/minhaLocalidade", r -> s.minhaLocalidade(r.me));

        route("GET", "termo/atual", r -> s.termo(r.me));
        route("POST", "termo/*", r -> { s.aceitarTermo(r.me, r.id(0)); return null; });

        route("GET", "cidade/autocomplete", r -> s.buscarCidades(r.text("query")));
        route("GET", "cidade/porCoordenada", r -> s.cidadeJson(s.cidadeEm(r.decimal("latitude"), r.decimal("longitude"))));
        route("GET", "cidade/*/coordenadas", r -> s.coordenadas(s.cidade(r.id(0))));
        route("GET", "cidade/*/politicos", r -> s.politicosDaCidade(s.cidade(r.id(0)), r.me));

        route("GET", "partido", r -> Store.arr(s.s.partidos, p -> Store.obj("idPartido", p.idPartido,
                "nomePartido", p.nomePartido, "numeroPartido", p.numeroPartido, "siglaPartido", p.siglaPartido)));
        route("GET", "cargo", r -> Store.arr(s.s.cargos, c -> Store.obj("idCargo", c.idCargo,
                "descricaoCargo", c.descricaoCargo)));

        route("GET", "politico/*", r -> s.politicoPerfil(s.politico(r.id(0)), r.me));
        route("POST", "politico/*/seguir", r -> s.seguirPolitico(r.me, s.politico(r.id(0)), true));
        route("POST", "politico/*/deixarDeSeguir", r -> s.seguirPolitico(r.me, s.politico(r.id(0)), false));
        route("GET", "politico/*/indicadores", r -> s.indicadores(s.politico(r.id(0)), r.me));
        route("GET", "politico/*/mencoes", r -> s.pagina(s.marcando(s.politico(r.id(0)), false), r.until(), r.limit(), r.me));
        route("GET", "politico/*/denuncias", r -> s.pagina(s.marcando(s.politico(r.id(0)), true), r.until(), r.limit(), r.me));
        route("GET", "candidatura/*/bens", r -> s.bens(r.id(0)));
        route("POST", "voto", r -> { s.votar(r.me, r.json()); return null; });

        route("GET", "feed", r -> s.feed(r.me, r.until()));
        route("GET", "feed/usuario/*", r -> s.feedUsuario(r.me, s.usuario(r.id(0)), r.until()));

        route("POST", "post", r -> created(s.criar(r.me, Multipart.parse(r.contentType, r.body), false)));
        route("GET", "post/hash/*", r -> s.item(Store.achar(s.s.posts, p -> p.hashId.equals(r.args.get(0)), "Publicação não encontrada."), r.me));
        route("GET", "post/*", r -> s.item(s.post(r.id(0)), r.me));
        route("DELETE", "post/*", r -> { s.s.posts.remove(s.proprio(r.me, s.post(r.id(0)))); return null; });
        route("POST", "post/*/reportarAbuso", r -> {
            s.post(r.id(0)).abusos.add(new Store.Abuso(r.me.idUsuario, Store.categoriaAbuso(r.json())));
            return null;
        });
        route("POST", "post/*/curtida", r -> { s.curtir(r.me, s.post(r.id(0)), r.json()); return null; });
        route("GET", "post/*/comentarios", r -> s.comentarios(s.post(r.id(0))));
        route("POST", "post/*/comentarios", r -> s.comentar(r.me, s.post(r.id(0)), r.json()));
        route("POST", "comentario/*/reportarAbuso", r -> {
            ((Store.Comentario) s.comentarioPorId(r.id(0))[1]).abusos.add(
                    new Store.Abuso(r.me.idUsuario, Store.categoriaAbuso(r.json())));
            return null;
        });
        route("DELETE", "comentario/*", r -> { s.apagarComentario(r.me, r.id(0)); return null; });

        route("POST", "denuncia", r -> created(s.criar(r.me, Multipart.parse(r.contentType, r.body), true)));
        route("GET", "denuncia/categorias", r -> Store.arr(s.s.categorias, c -> Store.obj("idDenunciaCategoria",
                c.idDenunciaCategoria, "nomeCategoria", c.nomeCategoria, "urlImagemCategoria", c.urlImagemCategoria)));
        route("GET", "denuncia/porRegiao", r -> s.porRegiao(r.decimal("latitude"), r.decimal("longitude"), r.decimal("raio")));
        route("GET", "denuncia/*", r -> s.item(Store.achar(s.s.posts,
                p -> p.denuncia != null && p.denuncia.idDenuncia == r.id(0), "Denúncia não encontrada."), r.me));

        route("GET", "perfil/edicao", r -> s.edicao(r.me));
        route("POST", "perfil/edicao", r -> s.editar(r.me, r.json()));
        route("GET", "perfil/autocomplete", r -> s.buscarPerfis(r.me, r.text("query")));
        route("GET", "perfil/populares", r -> s.populares(r.me));
        route("GET", "perfil/*", r -> s.perfil(s.usuario(r.id(0)), r.me));
        route("POST", "perfil/*/seguir", r -> s.seguirUsuario(r.me, s.usuario(r.id(0)), true));
        route("POST", "perfil/*/deixarDeSeguir", r -> s.seguirUsuario(r.me, s.usuario(r.id(0)), false));
        route("GET", "perfil/*/seguidores", r -> Store.arr(s.seguidores(s.usuario(r.id(0))), u -> s.perfil(u, r.me)));
        route("GET", "perfil/*/seguidos", r -> s.seguidos(r.me, s.usuario(r.id(0))));

        route("GET", "notificacao", r -> s.notificacoes(r.me, r.until()));
        route("GET", "notificacao/numeroPendentes", r -> new com.google.gson.JsonPrimitive(
                s.minhas(r.me).filter(n -> !n.visualizada).count()));
        route("GET", "notificacao/optout", r -> s.optouts(r.me));
        route("POST", "notificacao/optout", r -> { s.optout(r.me, r.json()); return null; });
        route("POST", "notificacao/*/visualizar", r -> { s.visualizar(r.me, r.id(0)); return null; });
    }

    private Reply created(int idPost) {
        Reply reply = new Reply(201, null, new byte[0]);
        reply.headers.put("Location", store.baseUrl + "post/" + idPost);
        return reply;
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Store.HttpError e) {
            reply = json(e.status, Store.obj("message", e.getMessage()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = json(500, Store.obj("message", "Erro interno: " + e));
        }
        try {
            reply.headers.forEach(ex.getResponseHeaders()::set);
            if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            if (reply.bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.bytes);
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", Store.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith("/api/")) throw new Store.HttpError(404, "Recurso não encontrado.");
        List<String> segs = new ArrayList<>();
        for (String seg : path.substring(5).split("/")) {
            if (!seg.isEmpty()) segs.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            List<String> args = route.match(segs);
            if (args == null) continue;
            pathKnown = true;
            if (!route.method.equals(ex.getRequestMethod())) continue;
            Req r = new Req(args, query(ex.getRequestURI().getRawQuery()), ex.getRequestBody().readAllBytes(),
                    ex.getRequestHeaders().getFirst("Content-Type"));
            boolean isPublic = segs.get(0).equals("login") || segs.get(0).equals("imagem");
            synchronized (store) {
                if (!isPublic) r.me = store.sessao(ex.getRequestHeaders().getFirst("X-Auth-Token"));
                Object result = route.handler.handle(r);
                if (result instanceof Reply) return (Reply) result;
                return result == null ? new Reply(200, null, new byte[0]) : json(200, (JsonElement) result);
            }
        }
        throw new Store.HttpError(pathKnown ? 405 : 404, pathKnown ? "Método não permitido." : "Recurso não encontrado.");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
