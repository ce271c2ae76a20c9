/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package app.evronex;

public abstract class BaseFloatView {
}
