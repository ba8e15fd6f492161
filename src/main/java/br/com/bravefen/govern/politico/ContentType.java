/*
 * Two kinds of content, a post or a comment, as enum constants.
 */
package br.com.bravefen.govern.politico;

public enum ContentType {
    POST,
    COMENTARIO
}
