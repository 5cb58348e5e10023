/*
 * Shows a web page from the intent's data url in a WebView built in code, titled from an extra or
 * a default string. createIntent checks the url and sets the optional title and event-reporting
 * extras, and onCreate sets up the view and client before loading the url. The WebViewClient keeps
 * link clicks inside this view, sends mailto links to email, adjusts scaling per page, and logs a
 * click event for matching links when reporting is on. Back walks the web history before closing,
 * and onDestroy tears the WebView down.
 */
package com.brabera.beepngo.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Webview Activity. Load web-content into this view.
 */
@Measured(
  openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out,
  closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class WebViewActivity extends MaterialDesignToolbarActivity {
  private static final Logger LOG = LoggerFactory.getLogger(WebViewActivity.class);
  private static final String EXTRA_PARAM_TITLE =
    "com.brabera.beepngo.activities.WebViewActivity.EXTRA_PARAM_TITLE";
  private static final String EXTRA_PARAM_REPORT_EVENTS =
    "com.brabera.beepngo.activities.WebViewActivity.EXTRA_PARAM_REPORT_EVENTS";

  private WebView webView;

  private FrameLayout webContainer;
  private boolean reportEvents;

  /**
   * An empty or null url throws IllegalArgumentException. A null title or reportEvent leaves its
   * extra absent, so onCreate falls back to the default title string and to false.
   */
  public static Intent createIntent(Context context, String url, String title,
                                    Boolean reportEvent) {
    if (TextUtils.isEmpty(url)) {
      throw new IllegalArgumentException("Empty URL");
    }
    Intent intent = new Intent(context, WebViewActivity.class);
    intent.setData(Uri.parse(url));

    if (title != null) {
      intent.putExtra(EXTRA_PARAM_TITLE, title);
    }

    if (reportEvent != null) {
      intent.putExtra(EXTRA_PARAM_REPORT_EVENTS, reportEvent);
    }

    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // requestFeature must run before super.onCreate and setContentView, because the platform
    // rejects window features requested after content has been added.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_webview);
    webContainer = ButterKnife.findById(this, R.id.frame_layout);

    String title = getIntent().getStringExtra(EXTRA_PARAM_TITLE);
    setActionBarTitle(StringUtils.defaultString(title, getString(R.string.title_about_brabera)));
    // setupWebView creates webView, so it must run before setupWebViewClient and loadUrl, which
    // both use it.
    setupWebView();
    setupWebViewClient();

    String webUrl = getIntent().getDataString();
    if (!TextUtils.isEmpty(webUrl)) {
      webView.loadUrl(webUrl);
    }

    // When the extra is missing, no click events are logged.
    reportEvents = getIntent().getBooleanExtra(EXTRA_PARAM_REPORT_EVENTS, false);
  }

  @Override
  protected boolean isHomeAsUpEnabled() {
    return true;
  }

  private void setupWebViewClient() {
    webView.setWebViewClient(new WebViewClient() {
      public void onPageFinished(WebView view, String url) {
      }

      public void onPageStarted(WebView view, String url, Bitmap pic) {
        LOG.debug("On Page Started:" + url);
        configureScale(url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
                                  String failingUrl) {
        showToast(R.string.network_error, false);
      }

      // Returning true means every link is handled here. A mailto link opens an email to the
      // parsed address. Any other url has a scheme ensured and is loaded into this same WebView,
      // and with reporting on, a url containing the checked host logs one click event first.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mailto:")) {
          String toAddress = CommonUtils.emailAddressFromUrl(url);
          sendEmail(new String[]{toAddress}, null, null);
        } else {
          url = CommonUtils.ensureHttpScheme(url);
          if (reportEvents && url.contains("www.vendor.example")) {
            FlurryHelper.getInstance(WebViewActivity.this).logSimpleEvent("click_brabera_link");
          }
          webView.loadUrl(url);
        }

        return true;
      }
    });
  }

  /**
   * Pages under the current environment's web base url get initial scale 0 with overview mode and
   * wide viewport off. Any other page gets initial scale 1 with both turned on.
   */
  private void configureScale(final String url) {
    if (url.startsWith(EnvironmentManager.getInstance(this)
                                         .getEnvironment().webBaseUrl)) {
      webView.setInitialScale(0);
      webView.getSettings().setLoadWithOverviewMode(false);
      webView.getSettings().setUseWideViewPort(false);
    } else {
      webView.setInitialScale(1);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUseWideViewPort(true);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView() {
    // Built in code and added to the container, so onDestroy can remove and destroy it apart from
    // the layout.
    webView = new WebView(this);
    ViewGroup.LayoutParams params =
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    webView.setLayoutParams(params);
    webContainer.addView(webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(true);
    // Zoom stays available by gesture, while the on-screen zoom buttons are hidden.
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(false);
  }

  @Override
  public void onDestroy() {
    // Clears the client so no callbacks reach the finished activity and detaches the view before
    // destroying it. Nulling the field makes a second call do nothing.
    super.onDestroy();
    if (webView != null) {
      webView.setWebViewClient(null);
      webView.removeAllViews();
      if (webContainer != null) {
        webContainer.removeView(webView);
      }
      webView.destroy();
      webView = null;
    }
  }

  @Override
  public void onBackPressed() {
    // Back goes through the page history first; the activity closes only when there is no earlier
    // page.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    int id = item.getItemId();
    // The home button finishes the activity directly instead of navigating up to a parent.
    if (id == android.R.id.home) {
      WebViewActivity.this.finish();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }
}
