/*
 * Placeholder feed item with a null type tag and a zero timestamp.
 */
package br.com.bravefen.govern.politico;

public class EmptyFeedItem implements FeedItem {

    @Override
    public String getTipo() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }
}
