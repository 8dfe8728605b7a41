/*
 * Template for every screen: onCreate starts analytics, asks the subclass for its layout, installs
 * the toolbar and passes default colours; onStart logs a page view and onStop ends the session, so
 * each visible span is its own session. Subclasses supply titles, types and flags through abstract
 * hooks, and ParentChecker looks up parent names in the package manager to tell whether Up makes
 * sense.
 */
package com.mivorio.dev137436.app246205;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: lays out the screen's content, makes its toolbar the action bar and
 * logs each showing of the screen to the analytics session.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to: one of its parent class names, other than
     * the screen itself, is an activity of this app. The answer is kept under the given key.
     */
    public static class ParentChecker {
        /**
         * Keyed by the caller's key, not by the activity, so one key must always stand for the
         * same screen; entries are never removed.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(MivorioActivity activity, String key) {
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = false;
                String packageName = activity.getPackageName();
                for (String name : activity.getParentClassNamesArray()) {
                    // Names are relative: package com.x with "Home" checks com.x.Home.
                    String className = packageName + "." + name;
                    // Skipping the screen's own class keeps a screen that lists itself from
                    // counting as its own parent.
                    if (!className.equals(activity.getClass().getName())) {
                        try {
                            // Throws NameNotFoundException when this app declares no such
                            // activity; the first one found ends the search.
                            activity.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
                            reachable = true;
                            break;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not an activity of this app
                        }
                    }
                }
                // A false result is stored too, so the lookup runs once per key.
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sent with every page view of the screen.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Names of the screen's parent classes, relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * True shows the Up arrow on the toolbar; Up then closes the screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * True makes the layout's R.id.toolbar the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    /**
     * Told the toolbar colours once the layout is set. -1 means none: no swatch, and the theme's
     * colour for the toolbar content.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started here already, so the screen's own onCreate can log to it (the banner).
        startAnalyticsSession();
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // May be null; the Up flag is then left unset.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // No image gives these screens a swatch.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Again after a stop ended the session.
        startAnalyticsSession();
        // Logged on every start, including a return from another screen.
        AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
    }

    /**
     * Starts the analytics session when none is active.
     */
    private void startAnalyticsSession() {
        // The check is needed because onCreate and onStart both call this on first launch.
        if (!AnalyticsTracker.isActive()) {
            a.a(getApplicationContext(), new AppLaunchListener());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart: ending the session here is why onStart starts it again.
        AnalyticsTracker.endSession();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this screen, returning to whatever lies beneath it on the back stack,
        // not necessarily the declared parent.
        finish();
        return true;
    }

    protected void setToolbarTitle(int resId) {
        // Sets the activity title, which the support action bar shows once the toolbar is
        // installed.
        setTitle(resId);
    }

    /**
     * Ends a screen's menu creation with the menu it inflated. The menu shows when it has visible
     * items, or always with showWhenEmpty.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        // The super result is checked first, so a false from it hides the menu even with
        // showWhenEmpty.
        return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
    }
}
