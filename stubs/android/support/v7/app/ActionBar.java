// Stand-in for the support library's ActionBar under its shrunk member names: hands on to android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeButton) {
        bar.setHomeButtonEnabled(homeButton);
    }

    public void c(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void a(int title) {
        bar.setTitle(title);
    }
}
