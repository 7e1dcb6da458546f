// Stand-in for the support library's FragmentManager: hands on to the activity's framework
// FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;

import java.util.List;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return manager.beginTransaction();
    }

    public android.app.Fragment findFragmentById(int id) {
        return manager.findFragmentById(id);
    }

    public List<android.app.Fragment> getFragments() {
        return manager.getFragments();
    }
}
