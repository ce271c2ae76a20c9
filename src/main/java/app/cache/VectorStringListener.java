package app.cache;

import java.util.Vector;

/**
 * Implementers must handle both a single string value and a vector of items.
 */
public interface VectorStringListener {
    void onValue(String value);
    void onItems(Vector items);
}
