// Stand-in for the support library's Loader (shrunk name e): holds the framework Loader that does
// the loading, with its id in n.
package android.support.v4.content;

import android.content.Loader;

public class e<D> {
    public final Loader<D> loader;
    public int n;

    public e(Loader<D> loader) {
        this.loader = loader;
        n = loader.getId();
    }
}
