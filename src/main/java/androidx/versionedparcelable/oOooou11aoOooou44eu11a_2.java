/*
 * Declares an empty abstract class with no fields or methods.
 */
package androidx.versionedparcelable;

public abstract class oOooou11aoOooou44eu11a_2 {
}
