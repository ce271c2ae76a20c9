// Stand-in for androidx.fragment.app.FragmentManager (the AAR is not served as a jar); the app only names the type.
package androidx.fragment.app;

public abstract class FragmentManager {
}
