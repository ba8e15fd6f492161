/*
 * Models one notification in a paged feed: message, sender photo and verified flag, read state,
 * timestamp and a raw parameter map. getObjetoParametros turns that map into a typed Parametros.
 * It reads the numeric type, matches it against TipoNotificacao ids and builds either a post-based
 * or a user-based variant. fromBundle does the same from string extras in an Android Bundle. Both
 * parsers return null when the input is null or the type id matches no constant. They throw
 * NumberFormatException when a required id is absent or not numeric.
 */
package br.com.bravefen.govern.model;

import android.os.Bundle;

import br.com.bravefen.govern.adapter.base.PagedItem;

import java.io.Serializable;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Notificacao implements PagedItem {


    /**
     * Notification kinds keyed by the integer id the parsers match on. Ids 3 to 5 lead to a post
     * variant and ids 1 and 2 to a user variant.
     */
    public enum TipoNotificacao {
        SEGUIR(1),
        DEIXAR_DE_SEGUIR(2),
        CURTIR(3),
        NAO_CURTIR(4),
        COMENTAR(5);

        private final int id;

        TipoNotificacao(int id) {
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

    /**
     * Typed view of a notification's parameters. Because the constructor is private, only classes
     * nested in Notificacao can extend it, and here there are two, so callers can branch with
     * instanceof.
     */
    public static abstract class Parametros implements Serializable {

        public static final Companion Companion = new Companion(null);

        private final TipoNotificacao tipo;
        private final int idNotificacao;

        private Parametros(TipoNotificacao tipo, int idNotificacao) {
            this.tipo=tipo;
            this.idNotificacao=idNotificacao;
        }

        /**
         * Variant built for CURTIR, NAO_CURTIR and COMENTAR, carrying the post id read from the
         * idPost key.
         */
        public static final class PostParametros extends Parametros {

            private final int idPost;

            public PostParametros(TipoNotificacao tipo, int idNotificacao, int idPost) {
                super(tipo, idNotificacao);
                // Throws on a null tipo. fromMap and fromBundle only pass a constant they have
                // already matched.
                Intrinsics.checkParameterIsNotNull(tipo, "tipo");
                this.idPost = idPost;
            }

            public final int getIdPost() {
                return this.idPost;
            }
        }

        /**
         * Variant built for SEGUIR and DEIXAR_DE_SEGUIR, carrying the user id read from the
         * idUsuarioSeguidor key.
         */
        public static final class UsuarioParametros extends Parametros {

            private final int idUsuario;

            public UsuarioParametros(TipoNotificacao tipo, int idNotificacao, int idUsuario) {
                super(tipo, idNotificacao);
                Intrinsics.checkParameterIsNotNull(tipo, "tipo");
                this.idUsuario = idUsuario;
            }

            public final int getIdUsuario() {
                return this.idUsuario;
            }

        }

        public final int getIdNotificacao() {
            return this.idNotificacao;
        }

        public final TipoNotificacao getTipo() {
            return this.tipo;
        }



        public static final class Companion {

            /**
             * Keys shared by the map parser and the Bundle parser. The post id or the follower id
             * is looked up only for the type that needs it.
             */
            static final String TIPO = "tipo";
            static final String ID_NOTIFICACAO = "idNotificacao";
            static final String ID_POST = "idPost";
            static final String ID_USUARIO_SEGUIDOR = "idUsuarioSeguidor";

            // Values may arrive either as numbers or as numeric strings
            private static int getIntFromMap(Map<String, ? extends Object> map, String key) {
                Object value = map.get(key);
                // A missing key yields null, String.valueOf turns it into "null", and parseInt
                // then throws NumberFormatException. A Double such as 3.0 is truncated by intValue
                // to 3.
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
            }

            private Companion() {
            }

            /**
             * The static Companion field is created through this constructor with a null marker,
             * and the marker is ignored.
             */
            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Example: idNotificacao 9 with map {tipo=5, idPost="42"} matches COMENTAR and returns
             * PostParametros(COMENTAR, 9, 42). A map with tipo=7 matches no constant and returns
             * null. A map with tipo=1 but no idUsuarioSeguidor throws NumberFormatException.
             */
            public final Parametros fromMap(int idNotificacao, Map<String, ? extends Object> map) {
                if (map != null) {
                    Parametros parametros;
                    int tipoId = getIntFromMap(map, TIPO);
                    Object encontrado = null;
                    // Linear search over the constants: the first one whose id equals tipoId wins,
                    // and encontrado stays null when none does.
                    Object[] valores = TipoNotificacao.values();
                    int length = valores.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        Object valor = valores[i];
                        if (((TipoNotificacao) valor).getId() == tipoId) {
                            encontrado = valor;
                            break;
                        }
                        i++;
                    }
                    TipoNotificacao tipoNotificacao = (TipoNotificacao) encontrado;
                    // Null here means the type id is unknown, which yields null rather than an
                    // exception.
                    if (tipoNotificacao != null) {
                        switch (tipoNotificacao) {
                            case CURTIR:
                            case NAO_CURTIR:
                            case COMENTAR:
                                int idReferencia = getIntFromMap(map, ID_POST);
                                parametros = new PostParametros(tipoNotificacao, idNotificacao, idReferencia);
                                break;
                            case SEGUIR:
                            case DEIXAR_DE_SEGUIR:
                                idReferencia = getIntFromMap(map, ID_USUARIO_SEGUIDOR);
                                parametros = new UsuarioParametros(tipoNotificacao, idNotificacao, idReferencia);
                                break;
                            // Reached only if a constant is added to TipoNotificacao without a
                            // case here, since all five are listed above.
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                        return parametros;
                    }
                    return null;
                }
                return null;
            }

            /**
             * Every value is read as a string extra. idNotificacao is parsed first, so a missing
             * or non-numeric id throws even when the type would match nothing. A missing tipo
             * leaves tipoId null, which equals no constant id and leads to a null result.
             */
            public final Parametros fromBundle(Bundle bundle) {
                if (bundle != null) {
                    Parametros parametros;
                    int idNotificacao = Integer.parseInt(bundle.getString(ID_NOTIFICACAO));
                    String tipoTexto = bundle.getString(TIPO);
                    Integer tipoId = tipoTexto != null ? Integer.valueOf(Integer.parseInt(tipoTexto)) : null;
                    Object encontrado = null;
                    Object[] valores = TipoNotificacao.values();
                    int length = valores.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        Object valor = valores[i];
                        // areEqual compares boxed values and tolerates a null tipoId, where an
                        // unboxing comparison would throw NullPointerException.
                        if (Intrinsics.areEqual(Integer.valueOf(((TipoNotificacao) valor).getId()), tipoId)) {
                            encontrado = valor;
                            break;
                        }
                        i++;
                    }
                    TipoNotificacao tipoNotificacao = (TipoNotificacao) encontrado;
                    if (tipoNotificacao != null) {
                        switch (tipoNotificacao) {
                            case CURTIR:
                            case NAO_CURTIR:
                            case COMENTAR:
                                // parseInt(null) throws NumberFormatException when the extra
                                // needed for the matched type is absent.
                                int idReferencia = Integer.parseInt(bundle.getString(ID_POST));
                                parametros = new PostParametros(tipoNotificacao, idNotificacao, idReferencia);
                                break;
                            case SEGUIR:
                            case DEIXAR_DE_SEGUIR:
                                idReferencia = Integer.parseInt(bundle.getString(ID_USUARIO_SEGUIDOR));
                                parametros = new UsuarioParametros(tipoNotificacao, idNotificacao, idReferencia);
                                break;
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                        return parametros;
                    }
                    return null;
                }
                return null;
            }
        }
    }

    /**
     * Raw parameters for this notification. When the map is null, getObjetoParametros returns
     * null.
     */
    private Map<String, Object> parametros;
    private String urlFotoUsuarioNotificador;
    private Boolean usuarioNotificadorVerificado;
    /**
     * Starts as an empty string rather than null.
     */
    private String mensagem = "";
    private int idNotificacao;
    private boolean visualizada;
    private long timestamp;

    public final int getIdNotificacao() {
        return this.idNotificacao;
    }

    public final String getMensagem() {
        return this.mensagem;
    }

    /**
     * Parses the map again on every call and returns a new Parametros each time. The null and
     * exception cases are those of fromMap.
     */
    public final Parametros getObjetoParametros() {
        return Parametros.Companion.fromMap(this.idNotificacao, this.parametros);
    }

    public final Map<String, Object> getParametros() {
        return this.parametros;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    public final String getUrlFotoUsuarioNotificador() {
        return this.urlFotoUsuarioNotificador;
    }

    public final Boolean getUsuarioNotificadorVerificado() {
        return this.usuarioNotificadorVerificado;
    }

    public final boolean getVisualizada() {
        return this.visualizada;
    }

    /**
     * The only setter here: read state is the one field callers change after the object is built.
     */
    public final void setVisualizada(boolean visualizada) {
        this.visualizada = visualizada;
    }
}
