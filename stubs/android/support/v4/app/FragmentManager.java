// Stand-in for the support library's FragmentManager: hands on to the activity's framework
// FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the framework transaction, unlike the support library's own FragmentTransaction.
     */
    public FragmentTransaction beginTransaction() {
        return manager.beginTransaction();
    }

    public android.app.Fragment findFragmentById(int id) {
        return manager.findFragmentById(id);
    }

    public android.app.Fragment findFragmentByTag(String tag) {
        return manager.findFragmentByTag(tag);
    }

    public boolean executePendingTransactions() {
        return manager.executePendingTransactions();
    }
}
