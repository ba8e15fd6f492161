/*
 * One-method interface with no arguments or result; each implementer decides what refresh does.
 */
package br.com.bravefen.govern.service;

public interface Refreshable {
    void refresh();
}
