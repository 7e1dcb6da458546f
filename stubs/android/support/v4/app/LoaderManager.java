// Stand-in for the support library's LoaderManager: hands on to the activity's framework
// LoaderManager, passing its loaders to the callbacks as support loaders (e).
package android.support.v4.app;

import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.e;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        e<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(e<D> loader, D data);

        void onLoaderReset(e<D> loader);
    }

    private final android.app.LoaderManager manager;

    public LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public <D> void initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        manager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public Loader<D> onCreateLoader(int id, Bundle args) {
                return callbacks.onCreateLoader(id, args).loader;
            }

            @Override
            public void onLoadFinished(Loader<D> loader, D data) {
                callbacks.onLoadFinished(new e<>(loader), data);
            }

            @Override
            public void onLoaderReset(Loader<D> loader) {
                callbacks.onLoaderReset(new e<>(loader));
            }
        });
    }
}
