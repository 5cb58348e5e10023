/*
 * Base for screens whose layouts may hold a toolbar and a status bar placeholder view. Each
 * setContentView overload first inflates the content, then installs the toolbar as the support
 * action bar and adjusts the status bar for the running Android version. Titles are rendered as
 * light text, and the home button behaves like back. Subclasses decide whether the home-as-up
 * arrow is shown.
 */
package com.brabera.beepngo.activities;

import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.TextViewHelper;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.apache.commons.lang3.StringUtils;

public abstract class MaterialDesignToolbarActivity extends BaseActivity {

    protected Toolbar toolbar;

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Setup runs after super so that findViewById can see the new content.
        super.setContentView(view, params);
        setupToolbar();
        setupStatusBar();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        setupToolbar();
        setupStatusBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
        setupStatusBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed, so it is ignored in the same unsafe-to-commit
            // window as a back press.
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Read once per setContentView call to set the up-arrow display on the toolbar.
     */
    protected abstract boolean isHomeAsUpEnabled();

    private void setupToolbar() {
        // The toolbar is optional; when the layout has none, whatever action bar the theme
        // provides stays in place.
        toolbar = ButterKnife.findById(this, R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
        }
        // A null title makes the override below restyle the action bar's current title as light
        // text; for example, a title "Cards" is set again as light "Cards".
        setActionBarTitle(null);
    }

    private void setupStatusBar() {
        Window window = getWindow();
        View view = findViewById(R.id.status_bar_view);
        // From KitKat the status bar is made translucent. Below Lollipop, a tint manager colours
        // it, and if the placeholder view exists the root layout fits system windows. On Lollipop
        // and later, the placeholder view is instead resized to the status bar height.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                SystemBarTintManager tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);

                tintManager.setTintColor(getResources().getColor(R.color.status_bar_tint_color));
                if (view != null) {
                    findViewById(R.id.root_layout).setFitsSystemWindows(true);
                }

            } else if (view != null) {
                applyStatusBarHeight(view);
            }
        }
    }

    private void applyStatusBarHeight(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Height comes from CommonUtils at runtime, so the placeholder matches the status bar on
        // each device.
        layoutParams.height = CommonUtils.getStatusBarHeight(this);
        view.setLayoutParams(layoutParams);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void setActionBarTitle(String title) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Unlike the base version, a null title falls back to the action bar's current title
            // rather than to an empty one.
            actionBar.setTitle(TextViewHelper.createLightText(this,
                    StringUtils.defaultString(title, actionBar.getTitle().toString())));
        }
    }

    @Override
    public void setActionBarTitleRes(int titleRes) {
        // Public, unlike the base method, so outside callers can set the title by resource id.
        setActionBarTitle(getResources().getString(titleRes));
    }
}
