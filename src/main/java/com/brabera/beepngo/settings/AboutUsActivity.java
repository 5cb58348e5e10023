/*
 * Shows the about screen: links that open the privacy policy and EULA pages in a web view, and a
 * version label. Both page URLs are built from the current environment's web base URL. Five taps
 * on the version label reveal a hidden panel of environment radio buttons and add a menu item that
 * shows sample dialogs. Picking a different radio opens a confirmation prompt. Its result callback
 * either switches the environment, clears login, tutorial, sync and user state and finishes after
 * a delay, or re-checks the radio for the current environment. The activity is registered on the
 * event bus only between onResume and onPause.
 */
package com.brabera.beepngo.settings;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.EnvironmentManager.Environment;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.activities.WebViewActivity;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.BeamingServiceInstallDialog;
import com.brabera.beepngo.fragments.dialogs.InvalidBarcodeCardDialogFragment;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.sync.TimestampsManager;
import com.brabera.beepngo.tutorial.TutorialManager;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to display Legal information
 */
@Measured(openEnterAnim = R.anim.slide_in_from_bottom, openExitAnim = R.anim.activity_scale_out, closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.slide_out_to_bottom)
public class AboutUsActivity extends MaterialDesignToolbarActivity implements View.OnClickListener {
  private static final Logger LOG = LoggerFactory.getLogger(AboutUsActivity.class);
  /**
   * Counts taps on the version label; it is reset to zero each time it reaches five and the debug
   * panel is enabled.
   */
  private int versionTapCount;
  /**
   * Whether the environment panel and the extra menu item are shown; setDebugMenuEnabled only acts
   * when asked for a different value than this.
   */
  private boolean debugMenuEnabled;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_us_activity);

    setActionBarTitleRes(R.string.pref_about);

    setupViews();
  }

  @Override
  protected boolean isHomeAsUpEnabled() {
    return true;
  }

  private void setupViews() {
    findViewById(R.id.policy).setOnClickListener(this);
    findViewById(R.id.eula).setOnClickListener(this);

    final TextView versionFmt = (TextView) findViewById(R.id.version_fmt);
    // The version text is formatted from two hard-coded strings, not read from the installed
    // package.
    versionFmt.setText(getString(R.string.text_version_fmt, "4.2.2", "41b484c"));
    versionFmt.setSoundEffectsEnabled(false);
    // Tapping the version five times reveals the debug environment switcher
    versionFmt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ++versionTapCount;
        // Example: taps one to four only count, the fifth enables the panel and restarts the
        // count; later rounds of five call setDebugMenuEnabled(true) again, which does nothing
        // because the flag is already set.
        if (versionTapCount >= 5) {
          setDebugMenuEnabled(true);
          versionTapCount = 0;
        }
      }
    });
    // debugMenuEnabled starts false, so this call matches the flag and returns without touching
    // any view; the panel's first visibility comes from the layout.
    setDebugMenuEnabled(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each register here is paired with the unregister in onPause, so bus events reach the
    // activity only while it is resumed.
    BusProvider.getInstance().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  /**
   * Checks the radio matching the manager's current environment. Checking a button fires the
   * group's change listener when one is set, but the chosen environment then equals the current
   * one, so no prompt opens. Used to restore the selection after the switch prompt is declined or
   * dismissed.
   */
  private void checkEnvironmentRadio(EnvironmentManager environmentManager) {
    final RadioButton dev = (RadioButton) findViewById(R.id.radio_button_environment_dev);
    final RadioButton staging = (RadioButton) findViewById(R.id.radio_button_environment_staging);
    final RadioButton prod = (RadioButton) findViewById(R.id.radio_button_environment_prod);
    final RadioButton local = (RadioButton) findViewById(R.id.radio_button_environment_local);

    Environment environment = environmentManager.getEnvironment();
    switch (environment) {
      case LOCAL:
        local.setChecked(true);
        break;
      case DEV:
        dev.setChecked(true);
        break;
      case STAGING:
        staging.setChecked(true);
        break;
      case PRODUCTION:
        prod.setChecked(true);
        break;
    }
  }

  protected Environment environmentForRadioId(int radioId) {
    final Environment env;
    switch (radioId) {
      case R.id.radio_button_environment_local:
        env = Environment.LOCAL;
        break;
      case R.id.radio_button_environment_dev:
        env = Environment.DEV;
        break;
      case R.id.radio_button_environment_staging:
        env = Environment.STAGING;
        break;
      // Any id other than local, dev or staging, including the prod button's id, maps to
      // PRODUCTION.
      default:
        env = Environment.PRODUCTION;
        break;
    }
    return env;
  }

  private void openPrivacyPolicy() {
    FlurryHelper.getInstance(this).logSimpleEvent("view_privacy");
    // The URL follows the current environment, so after a switch the link points to that
    // environment's web site.
    final String privacyPolicyUrl = EnvironmentManager.getInstance(this).getEnvironment().webBaseUrl +
        "/legal/vendor-privacy.html";
    startActivity(WebViewActivity.createIntent(this, privacyPolicyUrl, getString(R.string.title_privacy_policy), null));
  }

  private void openEula() {
    FlurryHelper.getInstance(this).logSimpleEvent("view_eula");
    final String eula = EnvironmentManager.getInstance(this).getEnvironment().webBaseUrl + "/legal/vendor-eula.html";
    startActivity(WebViewActivity.createIntent(this, eula, getString(R.string.title_eula), null));
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.policy:
        openPrivacyPolicy();
        break;
      case R.id.eula:
        openEula();
        break;
      default:
        break;
    }
  }

  @Override
  public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle data) {
    super.onDialogResult(dialog, which, tag, data);

    // Only the environment switch prompt is handled here; the superclass is called first for every
    // result.
    if ("debug_change_server_prompt".equals(tag)) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        // The radio id was put in the dialog's arguments under SERVER_ENV when the prompt was
        // built in setDebugMenuEnabled.
        final int radioId = data.getInt("SERVER_ENV");
        Environment env = environmentForRadioId(radioId);

        EnvironmentManager.getInstance(this).setEnvironment(env);

        // Sign-in screen flag, tutorial progress and sync timestamps are reset so nothing from the
        // old environment carries over.
        LoginPrefs.getInstance(this).setHasSeenSignInScreen(false);
        TutorialManager.getInstance(this).reset();

        SyncManager.getInstance(this).clearOffersAndCardsTimes();
        TimestampsManager.getInstance(this).clear();
        // When logout returns false, the UserManager is cleared here directly instead.
        if (!logout(false, true)) {
          UserManager.getInstance(getApplicationContext()).clear();
        }

        // A progress dialog with the switching message is shown for the length of the wait below.
        RoundedProgressDialogFragment dialogFragment = new RoundedProgressDialogFragment();
        dialogFragment.configure(R.string.debug_switching_environments, false);
        dialogFragment.show(getSupportFragmentManager(), "SwitchingEnvironments");

        // Sleeps five seconds off the main thread, then sets result code 2 and finishes on the
        // main thread; an interrupted sleep only ends the wait early.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... voids) {
            try {
              Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void v) {
            setResult(2);
            finish();
          }
        }.execute((Void) null);

      } else {
        // return to default
        checkEnvironmentRadio(EnvironmentManager.getInstance(this));
      }
    }
  }

  @Override
  public void onDialogDismiss(DialogInterface dialog, String tag, Bundle data) {
    // A prompt dismissed without an answer restores the radio to the current environment, the same
    // as a declined one.
    if ("debug_change_server_prompt".equals(tag)) {
      // return to default
      checkEnvironmentRadio(EnvironmentManager.getInstance(this));
    }
  }

  /**
   * Enabling installs the radio listener first and then checks the current environment's radio;
   * that check fires the listener, but the environments match, so no prompt opens.
   */
  private void setDebugMenuEnabled(boolean enabled) {
    if (enabled != debugMenuEnabled) {
      debugMenuEnabled = enabled;
      findViewById(R.id.environment_layout).setVisibility((enabled ? View.VISIBLE : View.GONE));
      if (enabled) {
        final EnvironmentManager environmentManager = EnvironmentManager.getInstance(this);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_environment);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup radioGroup, int i) {
            Environment targetEnv = environmentForRadioId(i);
            // Example: with DEV current, checking staging opens a yes/no prompt showing staging's
            // API base URL; re-checking the current environment's radio shows nothing.
            if (!environmentManager.getEnvironment().equals(targetEnv)) {

              BasicDialog fragment = new BasicDialog();
              fragment.setButtonType(BasicDialog.DialogButtonType.YES_NO);
              fragment.setTitleAndMessage(0, R.string.debug_change_server_prompt, targetEnv.apiBaseUrl);
              // The radio id travels in the dialog arguments and comes back in onDialogResult's
              // data bundle.
              fragment.getArguments().putInt("SERVER_ENV", i);
              fragment.show(getSupportFragmentManager(), "debug_change_server_prompt");
            }
          }
        });

        checkEnvironmentRadio(environmentManager);
      }

      // Rebuilds the options menu so onCreateOptionsMenu adds or leaves out the test item.
      invalidateOptionsMenu();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (debugMenuEnabled) {
      // Item id 1 is the one matched in onOptionsItemSelected.
      menu.add(0, 1, 0, "Dialog Test");
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 1:
        showDialogTest();
        break;
    }
    // The superclass still receives every item, including id 1 and the up button.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Shows three dialogs one after another on the support fragment manager. The first is a basic
   * dialog with HTML message text and custom button labels, then the install dialog and the
   * invalid barcode dialog.
   */
  private void showDialogTest() {

    BasicDialog basicDialog = new BasicDialog();
    basicDialog.setTitleAndMessageText(R.string.text_unable_to_add_card,
        "<html> <head> <body bgcolor=\"#2c2c2c\"><font color=\"#ffffff\"> <p>We are not able to provide Save-to-Card offers for your [STORE NAME] card at this time.</p> <p>For further assistance, please contact: <ul> <li> [STORE NAME] Customer Care<br>Tel: 1-800-StoreName</li> </ul> </font> </body> </html>");
    basicDialog.setButtonLabels(R.string.text_add_anyway, R.string.text_try_again);
    basicDialog.showDialog(getSupportFragmentManager());

    BeamingServiceInstallDialog installDialog = new BeamingServiceInstallDialog();
    installDialog.showDialog(getSupportFragmentManager());

    InvalidBarcodeCardDialogFragment invalidBarcodeDialog = new InvalidBarcodeCardDialogFragment();
    invalidBarcodeDialog.showDialog(getSupportFragmentManager());

  }

  @Override
  protected String getScreenName() {
    return "about";
  }
}
