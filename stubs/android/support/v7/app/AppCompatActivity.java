// Stand-in for the support library's AppCompatActivity: the framework Activity does its work.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;

public class AppCompatActivity extends Activity {
    public LoaderManager getSupportLoaderManager() {
        return new LoaderManager(getLoaderManager());
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
