package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's content and toolbar, hands the toolbar's
 * colours to the screen once its views exist, and loads the screen's ads a moment after it opens.
 */
public abstract class AndromoActivity extends Activity {

    // Ads wait until the screen has settled, so they never hold up its first drawing.
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Tells whether a screen can go up to a parent: one of the parent classes that it names must be
     * a screen of this app.
     */
    static class ParentResolver {

        /**
         * The first named class that the package manager finds declared for this app wins. With no
         * names, or none declared, there is no way up.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Throws NameNotFoundException for a class that this app's manifest doesn't
                    // declare.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException notInThisApp) {
                    // try the next one
                }
            }
            return false;
        }
    }

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    // ----------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses set their layout here, after super.onCreate and before the action bar is
        // read.
        setContentView();

        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives null, and the screen then gets no toolbar setup at
        // all.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isDetailActivity() && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    // ----------------------------------------------------------
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's own views exist only now. Without a swatch of its own, the screen gets the
        // theme's primary colour and -1 for the status colour, so icons keep the toolbar theme's.
        int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(primaryColor);
        }
        onToolbarSwatchReady(primaryColor, -1);

        // Posted on the decor view so that onDestroy can take it back from the same queue.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    // ----------------------------------------------------------
    @Override
    protected void onDestroy() {
        // A screen closed within AD_DELAY_MILLIS of opening never runs onDelayedAdLoad.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    // ----------------------------------------------------------
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // ----------------------------------------------------------
    // Called once the screen has been shown for a moment; the base screen has no ad of its own.
    public void onDelayedAdLoad() {
    }

    // ----------------------------------------------------------
    // The end of a screen's menu building: a hidden menu is not shown at all.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // A hidden menu returns false before super is called, so the platform shows no menu.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    // ----------------------------------------------------------
    // Kept across a configuration change, like the support library's FragmentActivity does.
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Whatever a subclass returns from onRetainCustomNonConfigurationInstance is what the
        // platform keeps; null keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    // ----------------------------------------------------------
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    // ----------------------------------------------------------
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int primaryColor, int primaryStatusColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
