// Stand-in for the Android support library's android.support.v7.app.ActionBar (not served here):
// it hides the activity's own action bar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        actionBar.hide();
    }
}
