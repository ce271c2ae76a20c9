package app.helper;

/**
 * Held by FloatWindow; it keeps no state of its own.
 */
public class ViewStateHelper {
}
