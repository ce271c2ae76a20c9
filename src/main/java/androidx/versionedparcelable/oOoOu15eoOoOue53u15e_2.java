/*
 * Declares an empty abstract class with no fields or methods.
 */
package androidx.versionedparcelable;

public abstract class oOoOu15eoOoOue53u15e_2 {
}
