/*
 * Common feed entry type; each implementation returns its own type tag.
 */
package br.com.bravefen.govern.politico;

import br.com.bravefen.govern.adapter.base.PagedItem;

import java.io.Serializable;

public interface FeedItem extends PagedItem, Serializable {

    String getTipo();
}
