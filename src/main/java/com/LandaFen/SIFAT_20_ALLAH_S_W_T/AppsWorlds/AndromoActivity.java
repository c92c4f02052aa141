/*
 * Base class for the app's screens: subclasses supply the content view, toolbar switch, parent
 * reachability and analytics names, and onCreate puts the layout and toolbar together. onResume
 * posts the ad load to the window's decor view, so the banner and interstitial are requested from
 * the main queue after the resume has finished. onDestroy releases the ad helpers' hold on this
 * activity before the platform tears it down.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the app's screens: content view, toolbar, and the ads' place in the life cycle. */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Whether a screen can go up to its parent screen. */
    static class ParentReachability {
        /**
         * Gives false for every activity and style.
         */
        boolean isReachable(Activity activity, String style) {
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout has to be set before the toolbar is looked up; a layout without
        // R.id.toolbar leaves no support action bar.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is not null here, because setSupportActionBar has just installed
            // the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override protected void onResume() {
        super.onResume();
        // Posting defers the ad load until the view hierarchy is attached, so the banner lookups
        // by view id see the finished layout.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** Loads the ads once the screen is shown. */
    public void onDelayedAdLoad() {
        AdManager.loadBanner(this);
        AdManager.showInterstitial(this);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        // The inflater and the inflated flag are not used; the result is the default menu
        // handling's.
        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void onDestroy() {
        // The ad helpers let go of this activity before super.onDestroy runs.
        AdManager.onActivityDestroyed(this);
        super.onDestroy();
    }
}
