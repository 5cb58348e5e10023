/*
 * Connects the popup activity's annotated fields and click handlers to views from its layout. bind
 * looks up each view by resource id, casts it, assigns it to the target's field, and installs
 * debouncing click listeners that forward to the target's handler methods. unbind clears the view
 * fields again. The description string passed with each lookup only appears in the error raised
 * when a required view is missing.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class InternalPopupWebViewActivity$$ViewBinder<T extends InternalPopupWebViewActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        target.mWebView = finder.castView((View) finder.findRequiredView(
                source, R.id.web_view, "field 'mWebView'"), R.id.web_view, "field 'mWebView'");
        // The layout is both stored in a field and given a click listener that forwards to
        // onClickDoNotShowAgain.
        target.mDoNotShowAgainLayout = (View) finder.findRequiredView(source,
                R.id.do_not_show_again_layout, "field 'mDoNotShowAgainLayout' and method 'onClickDoNotShowAgain'");
        ((View) target.mDoNotShowAgainLayout).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDoNotShowAgain(p0);
            }
        });
        target.mDoNotShowAgainCheckbox = finder.castView((View) finder.findRequiredView(source,
                R.id.do_not_show_again_checkbox, "field 'mDoNotShowAgainCheckbox'"), R.id.do_not_show_again_checkbox,
                "field 'mDoNotShowAgainCheckbox'");
        target.mDoNotShowAgainSpacer = (View) finder.findRequiredView(
                source, R.id.do_not_show_again_spacer, "field 'mDoNotShowAgainSpacer'");
        View view;
        // One lookup serves both the field assignment and the click listener for the link.
        view = (View) finder.findRequiredView(source, R.id.goto_action_text_link,
                "field 'mActionTextLink' and method 'onClickRetailerLink'");
        target.mActionTextLink = finder.castView(view, R.id.goto_action_text_link, "field 'mActionTextLink'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickRetailerLink(p0);
            }
        });
        // The close button gets only a listener. No field holds it, so unbind has nothing to clear
        // for it.
        view = (View) finder.findRequiredView(source, R.id.negative_button, "method 'onClickClose'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose(p0);
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only field references are cleared; the click listeners set in bind stay on the views.
        target.mWebView = null;
        target.mDoNotShowAgainLayout = null;
        target.mDoNotShowAgainCheckbox = null;
        target.mDoNotShowAgainSpacer = null;
        target.mActionTextLink = null;
    }
}
