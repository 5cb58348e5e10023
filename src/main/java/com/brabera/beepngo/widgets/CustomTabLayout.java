/*
 * Extends the support TabLayout only to give each tab made by newTab a custom view inflated from
 * layout_offer_tab; the constructors pass straight through.
 */
package com.brabera.beepngo.widgets;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.brabera.beepngo.R;

/**
 * Gives every tab returned by newTab() the layout_offer_tab custom view.
 */
public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Tab newTab() {
        Tab tab = super.newTab();
        tab.setCustomView(
                LayoutInflater.from(getContext()).inflate(R.layout.layout_offer_tab, null));
        return tab;
    }
}
