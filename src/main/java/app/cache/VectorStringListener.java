package app.cache;

import java.util.Vector;

/**
 * Implementers must handle both a loaded vector of items and an error text.
 */
public interface VectorStringListener {
    void onError(String error);
    void onLoaded(Vector items);
}
