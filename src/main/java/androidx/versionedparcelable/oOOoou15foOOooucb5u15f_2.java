/*
 * Declares an empty abstract class with no fields or methods.
 */
package androidx.versionedparcelable;

public abstract class oOOoou15foOOooucb5u15f_2 {
}
