/*
 * Declares an empty abstract class with no fields or methods.
 */
package androidx.versionedparcelable;

public abstract class oOooOu119oOooOu1051u119_2 {
}
