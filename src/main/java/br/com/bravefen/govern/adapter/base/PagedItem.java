/*
 * Supplies the timestamp PagedAdapter uses as the next-page cursor.
 */
package br.com.bravefen.govern.adapter.base;

public interface PagedItem {

    long getTimestamp();
}
