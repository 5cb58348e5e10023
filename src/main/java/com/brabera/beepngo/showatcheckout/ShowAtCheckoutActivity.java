/*
 * Shows a stored code at checkout as a 1D or 2D barcode image or as plain text, and for linear
 * barcodes with the beaming service installed, sends the encoded bars through
 * BeamingServiceManager while pulsing two indicators and, if the user enabled it, vibrating. A
 * Builder subclass assembles the launch Intent; onCreate reads the Code and extras, picks the
 * display path and decides whether landscape is needed. startBeaming proceeds only once the
 * activity is resumed and the service is connected with this client registered, and the service
 * callbacks keep beamRequestId, vibration and indicators in step. Done, back, stop and scan-failed
 * outcomes end in recordBeamResult, which reports through the subclass hooks and finishes. A
 * looping how-to-scan animation runs while the window has focus.
 */
package com.brabera.beepngo.showatcheckout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.brabera.barcodeService.client.BarcodeServiceException;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.BraberaErrorCode;
import com.brabera.barcodeService.service.ProductType;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.beaming.BeamingServiceManager;
import com.brabera.beepngo.beaming.BeamingStatus;
import com.brabera.beepngo.beaming.BsaFlurrySender;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.BeamingServiceInstallDialog;
import com.brabera.beepngo.fragments.dialogs.InvalidBarcodeCardDialogFragment;
import com.brabera.beepngo.fragments.dialogs.ScanFailedDialogFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.HelpshiftManager;
import com.brabera.beepngo.utils.countly.Status;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.brabera.beepngo.widgets.BarcodeImageView;
import com.brabera.beepngo.widgets.BarcodeView;
import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.bits.BitArray;
import com.brabera.util.encoder.BarCodeEncoder;
import com.bridatix.common.android.util.prefs.BooleanPreference;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply isCard, getReportReason and the two logging hooks. Beaming starts on
 * resume or service connection and stops on pause.
 */
public abstract class ShowAtCheckoutActivity extends BaseActivity
        implements BeamingServiceManager.BeamingClient {

    private static final Logger LOG = LoggerFactory.getLogger(ShowAtCheckoutActivity.class);

    /**
     * Mutable and shared by all instances; while true every barcode format is drawn with the 2D
     * BarcodeView, and the 1D BarcodeImageView is used only when this is false and the format is
     * not a 2D one.
     */
    public static boolean force2DBarcode = true;

    /**
     * Extra keys are prefixed with the class name so they cannot clash with extras of other
     * activities in the same Intent.
     */
    private static final String EXTRA_CODE = ShowAtCheckoutActivity.class.getName() + "_EXTRA_CODE";
    private static final String EXTRA_TITLE = ShowAtCheckoutActivity.class.getName() + "_EXTRA_TITLE";
    private static final String EXTRA_SUBTITLE = ShowAtCheckoutActivity.class.getName() + "_EXTRA_SUBTITLE";
    private static final String EXTRA_IMAGE_URI = ShowAtCheckoutActivity.class.getName() + "_EXTRA_IMAGE_URI";
    private static final String EXTRA_ITEM_ID = ShowAtCheckoutActivity.class.getName() + "_EXTRA_ITEM_ID";
    private static final String EXTRA_ITEM_SERVER_ID = ShowAtCheckoutActivity.class.getName() + "_EXTRA_ITEM_SERVER_ID";
    private static final String EXTRA_ITEM_TYPE = ShowAtCheckoutActivity.class.getName() + "_EXTRA_ITEM_TYPE";
    private static final String EXTRA_IMAGE_TRANSITION_NAME = ShowAtCheckoutActivity.class.getName() + "_EXTRA_IMAGE_TRANSITION_NAME";
    private static final String EXTRA_ALLOW_BACK_EXIT = ShowAtCheckoutActivity.class.getName() + "_EXTRA_ALLOW_BACK_EXIT";

    /**
     * Bound in onCreate by ButterKnife.bind; the how-to-scan, item, more-info, metadata-header and
     * enable-beaming views are looked up optionally, so those fields can be null.
     */
    @Bind(R.id.image_barcode_container) View mBarcodeViewContainer;
    @Bind(R.id.beaming_indicator) ImageView mBeamingIndicator;
    @Bind(R.id.beaming_indicator2) ImageView mBeamingIndicator2;
    @Bind(R.id.barcode_image_view) BarcodeImageView m1DBarcodeView;
    @Bind(R.id.barcode_view) BarcodeView m2DBarcodeView;
    @Bind(R.id.barcode_data_textview) TextView mBarcodeDataTextView;
    @Bind(R.id.non_barcode_data_textview) TextView mNonBarcodeDataTextView;
    @Bind(R.id.image) ImageView mImage;
    @Bind(R.id.title) TextView mTitle;
    @Bind(R.id.subtitle) TextView mSubtitle;
    @Bind(R.id.rotate_button) View mRotateButton;
    @Bind(R.id.how_to_scan_layout) View mHowToScanLayout;
    @Bind(R.id.item_container) protected View mItemContainer;
    @Bind(R.id.more_info_view_container) protected FrameLayout mMoreInfoViewContainer;
    @Bind(R.id.metadata_header_view_container) protected FrameLayout mMetadataHeaderViewContainer;
    @Bind(R.id.enable_beaming_button) View mEnableBeamingButton;

    /**
     * Set only in startVibration when the user enabled vibrate-on-beam, so cancelVibration must
     * tolerate null.
     */
    private Vibrator vibrator;
    /**
     * Fixed in onCreate: true only for linear codes with the beaming service installed;
     * startBeaming does nothing while it is false.
     */
    private boolean beamingEnabled;
    /**
     * Id returned by the service for the current beam, or null when none is active; kept until a
     * stop succeeds or a service callback reports this id ended.
     */
    private Long beamRequestId;

    private Code code;

    private long[] vibrationPattern;
    /**
     * Set once the user asks to stop; from then on showBeamErrorMessage stays silent, so errors
     * from the stopping beam are not shown.
     */
    private boolean beamStopped;

    /**
     * True when linear data over 24 characters forced landscape; onBackPressed then skips the
     * return-to-portrait step.
     */
    private boolean needsLandscape;

    /**
     * Counts startBeaming calls that passed its guard, including retries, and is passed to
     * logBeamResult.
     */
    private int beamAttemptCount;

    private boolean beamFailed = false;

    /**
     * Guards the invalid-card dialog so it appears at most once per activity instance.
     */
    private boolean invalidCardDialogShown;

    /**
     * Read from the Intent in onCreate, false when absent; while true, onBackPressed does not call
     * stopBeaming.
     */
    private boolean allowBackExit;

    /**
     * Cleared in each onStart, so every visible session gets one automatic retry after a beaming
     * timeout before the timeout dialog appears.
     */
    private boolean retryingBeam = false;

    /**
     * Persists whether the animated help (true, the default) or the static help image is shown,
     * across launches.
     */
    private BooleanPreference helpAnimationPref;

    /**
     * Self-typed builder: a subclass passes its concrete activity class and its own type as T, so
     * the setters chain without casts at the call site.
     */
    public abstract static class Builder<T extends Builder> {
        protected final Intent intent;
        protected Builder(final Context context, final Class<?> activityClass) {
            this.intent = new Intent(context, activityClass);
        }

        /**
         * Returns the same Intent the setters write to, so setter calls made after build still
         * change it.
         */
        public Intent build() {
            return intent;
        }

        @SuppressWarnings("unchecked")
        public T setCode(final Code code) {
            intent.putExtra(EXTRA_CODE, code);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setTitle(final String title) {
            intent.putExtra(EXTRA_TITLE, title);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setSubtitle(final String subtitle) {
            intent.putExtra(EXTRA_SUBTITLE, subtitle);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setImageUri(final Uri uri) {
            intent.putExtra(EXTRA_IMAGE_URI, uri);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setItemId(final long itemId) {
            intent.putExtra(EXTRA_ITEM_ID, itemId);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setItemServerId(final String itemServerId) {
            intent.putExtra(EXTRA_ITEM_SERVER_ID, itemServerId);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setImageTransitionName(final String imageTransitionName) {
            intent.putExtra(EXTRA_IMAGE_TRANSITION_NAME, imageTransitionName);
            return (T) this;
        }
    }

    /**
     * Returns the shared element transition name passed in the intent's extras.
     */
    public static String getImageTransitionName(final Intent intent) {
        return intent.getStringExtra(EXTRA_IMAGE_TRANSITION_NAME);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as the code is on screen, so a cashier has time to scan
        // it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fullscreen is applied again in onResume, so returning to the activity hides the status
        // bar again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_show_at_checkout);
        ButterKnife.bind(this);
        // The switch below calls code.getType() directly, so a missing code extra fails here
        // rather than showing an empty screen.
        code = (Code) getIntent().getSerializableExtra(EXTRA_CODE);

        // beaming is only used for linear barcodes when the beaming service is installed
        beamingEnabled = BarcodeTypes.isLinearCode(code) && DeviceManager.getInstance(this).isBsaServiceInstalled();
        // Looked up by id here instead of through mHowToScanLayout, and null-checked because
        // layouts without the how-to-scan view are allowed.
        if (!beamingEnabled) {
            // no beaming, so hide the how to scan layout
            View howToScanLayout = findViewById(R.id.how_to_scan_layout);
            if (howToScanLayout != null) {
                howToScanLayout.setVisibility(View.GONE);
            }
        }
        // A private preferences file holds only the help-animation choice.
        SharedPreferences preferences = getSharedPreferences("ShowAtCheckOut", Context.MODE_PRIVATE);
        helpAnimationPref = new BooleanPreference(preferences, "ShowHelpAnimation", true);

        switch(code.getType()) {
            case barcode:
                // A hidden code shows neither barcode nor text; with all three views gone the
                // rotate button is hidden further down.
                if(code.isHidden()) {
                    // hidden codes are not displayed at all
                    mBarcodeViewContainer.setVisibility(View.GONE);
                    mBarcodeDataTextView.setVisibility(View.GONE);
                    mNonBarcodeDataTextView.setVisibility(View.GONE);
                    break;
                }

                BarcodeFormat barcodeFormat = getBarcodeFormat();
                // A symbology with no known BarcodeFormat hides the image but still shows the data
                // as text below.
                if(barcodeFormat == null) {
                    mBarcodeViewContainer.setVisibility(View.GONE);
                } else {
                    try {
                        boostScreenBrightness();

                        // Example: with force2DBarcode true, even a linear format takes the else
                        // branch and is drawn by BarcodeView.
                        if(!force2DBarcode && !BarcodeTypes.is2DFormat(barcodeFormat)) {
                            m1DBarcodeView.setVisibility(View.VISIBLE);
                            m2DBarcodeView.setVisibility(View.GONE);

                            // The module size (width of one bar unit) comes from a dimension
                            // resource, so the drawn barcode width follows screen density.
                            m1DBarcodeView.setModuleSize1D(
                                getResources().getDimensionPixelSize(R.dimen.one_d_barcode_module_size));

                            m1DBarcodeView.setBarcode(new BarCode(code.getSymbology(),
                                code.getData()));

                            // Over 24 characters a linear barcode is too wide for portrait;
                            // landscape is requested only on first creation so a rotation the user
                            // made survives recreation, while needsLandscape is set every time.
                            if (code.getData().length() > 24) {
                                needsLandscape = true;
                                if (savedInstanceState == null) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }
                        }
                        else {
                            m1DBarcodeView.setVisibility(View.GONE);
                            m2DBarcodeView.setVisibility(View.VISIBLE);

                            m2DBarcodeView.encode(code.getData(), barcodeFormat);

                            // The 2D view gets a fixed height from resources whatever the format.
                            m2DBarcodeView.getLayoutParams().height =
                                getResources().getDimensionPixelSize(R.dimen.two_d_barcode_height);

                            // A linear format drawn by BarcodeView still needs landscape when the
                            // data is long; true 2D formats never do.
                            if (!BarcodeTypes.is2DFormat(barcodeFormat) && code.getData().length() > 24) {
                                needsLandscape = true;
                                if(savedInstanceState == null) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }
                        }
                    } catch(final WriterException e) {
                        LOG.warn("Trouble displaying barcode {} {}", getCodeData(), barcodeFormat, e);
                        mBarcodeViewContainer.setVisibility(View.GONE);
                    }
                }

                mNonBarcodeDataTextView.setVisibility(View.GONE);
                // Shows the code's display text, or the raw data when that is empty.
                setTextOrHide(mBarcodeDataTextView, getDisplayBarcodeText());
                break;
            case text:
                mBarcodeViewContainer.setVisibility(View.GONE);
                mBarcodeDataTextView.setVisibility(View.GONE);
                setTextOrHide(mNonBarcodeDataTextView, code.getData());
                break;
            default:
                // Only barcode and text types are handled; any other type stops the activity at
                // creation.
                throw new RuntimeException("Unhandled code type " + code.getType());
        }

        // The rotate button exists to turn the shown code; when none of the three code views is
        // visible it has no purpose.
        if(mBarcodeViewContainer.getVisibility() != View.VISIBLE &&
           mNonBarcodeDataTextView.getVisibility() != View.VISIBLE &&
           mBarcodeDataTextView.getVisibility() != View.VISIBLE) {
            // Nothing to rotate!
            mRotateButton.setVisibility(View.GONE);
        }

        setTextOrHide(mTitle, getTitleText());
        setTextOrHide(mSubtitle, getSubtitleText());

        final Uri imageUri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        if(imageUri != null) {
            mImage.setVisibility(View.VISIBLE);
            // Picasso treats 0 as the height here and keeps the aspect ratio, so the image scales
            // to the resource width.
            ImageLoader.getInstance(this).getPicasso()
                    .load(CommonUtils.withFileScheme(imageUri))
                    .resize(getResources().getDimensionPixelSize(R.dimen.checkout_image_width), 0)
                    .into(mImage);
        } else {
            mImage.setVisibility(View.GONE);
        }

        initVibrationPattern();

        final String transitionName = getIntent().getStringExtra(EXTRA_IMAGE_TRANSITION_NAME);
        // A transition name is set only when one was passed, so shared-element transitions apply
        // only when the caller started one.
        if(StringUtils.isNotEmpty(transitionName)) {
            ViewCompat.setTransitionName(mImage, transitionName);
        }

        allowBackExit = getIntent().getBooleanExtra(EXTRA_ALLOW_BACK_EXIT, false);

        // Runs after binding because it reads mHowToScanLayout; it still runs when onCreate hid
        // that layout, so its state stays consistent if it is shown later.
        setupHowToScan();
    }

    /**
     * Wires the switch between the looping help animation and the static help image, starting from
     * the saved preference and saving every change.
     */
    private void setupHowToScan() {
        // Null when this layout has no how-to-scan view; the four help fields then stay null and
        // nothing is wired.
        if (mHowToScanLayout != null) {

            helpAnimationContainer = ButterKnife.findById(mHowToScanLayout, R.id.help_animation_container);
            helpImageContainer = ButterKnife.findById(mHowToScanLayout, R.id.help_image_container);
            scanHelpShow = ButterKnife.findById(mHowToScanLayout, R.id.scan_help_show);
            showMeScanText = ButterKnife.findById(mHowToScanLayout, R.id.show_me_scan_text);

            if (!helpAnimationPref.get()) {
                helpAnimationContainer.setVisibility(View.GONE);
                helpImageContainer.setVisibility(View.VISIBLE);
            }
            else {
                helpAnimationContainer.setVisibility(View.VISIBLE);
                helpImageContainer.setVisibility(View.GONE);
            }

            // Switching to the static image stops the loop first so it does not keep running on a
            // hidden container.
            scanHelpShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(helpAnimationContainer.getVisibility() == View.VISIBLE) {
                        stopHelpAnimation();
                        helpAnimationContainer.setVisibility(View.GONE);
                        helpImageContainer.setVisibility(View.VISIBLE);
                        helpAnimationPref.set(false);
                    }
                }
            });

            showMeScanText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (helpAnimationContainer.getVisibility() != View.VISIBLE) {
                        helpAnimationContainer.setVisibility(View.VISIBLE);
                        helpImageContainer.setVisibility(View.GONE);
                        helpAnimationPref.set(true);
                        // The animation positions views from the container's laid-out bounds,
                        // which are only valid after the container becomes visible and is
                        // measured; waiting for the next pre-draw gives that.
                        helpAnimationContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Removing the listener makes it fire only once; returning false
                                // skips this one frame so the first animated frame is drawn
                                // already in place.
                                helpAnimationContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                                startHelpAnimation(isCard());
                                return false;
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // startHelpAnimation itself returns early when the preference is off or the container
            // is missing, so this call is harmless in those cases.
            startHelpAnimation(isCard());
        }
        else {
            stopHelpAnimation();
        }
    }

    protected String getCodeData() {
        return code.getData();
    }

    /**
     * Assigned in setupHowToScan and null when the layout has no how-to-scan view.
     */
    View helpAnimationContainer;
    View helpImageContainer;
    View scanHelpShow;
    View showMeScanText;
    /**
     * Created lazily by startHelpAnimation and set back to null by stopHelpAnimation, so each
     * start after a stop builds a fresh set.
     */
    private AnimatorSet helpAnimationSet;

    private void initVibrationPattern() {
        // Vibration pattern as long array: pause 0ms, vibrate 50ms, pause 550ms
        vibrationPattern = new long[] { 0, 50, 550 };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resetting here gives each visible session its own single timeout retry.
        retryingBeam = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Also called from onConnected, because the service may connect before or after resume;
        // the guard in startBeaming lets only the call that finds both conditions true proceed.
        startBeaming();
    }

    @Override
    protected void onPause() {
        // Beaming is stopped before super.onPause, so no beam outlives the paused screen.
        stopAllBeaming();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // During a configuration change, such as a rotation, the activity is recreated, so the
        // visit is not recorded; otherwise leaving the screen records result 201 and finishes.
        if(!isChangingConfigurations()) {
            cancelBeaming();
        }
    }

    /**
     * Stops the beam, marks it stopped and reports the outcome, which also finishes the activity.
     */
    protected void stopBeaming(final int responseCode, final int responseOption) {
        // Set before stopping so that error callbacks caused by the stop are ignored by
        // showBeamErrorMessage.
        beamStopped = true;

        stopAllBeaming();

        recordBeamResult(responseCode, responseOption);
    }

    protected void cancelBeaming() {
        // Same result code as Done, with no option chosen.
        recordBeamResult(201, 0);
    }

    protected void recordBeamResult(final int responseCode, final int responseOption) {
        // The isFinishing check makes the result count once: Done calls this and finishes, then
        // onStop calls cancelBeaming, finds the activity finishing and records nothing more.
        if(!isFinishing()) {
            cancelVibration();

            LOG.debug("Recording beam result {} {}", responseCode, responseOption);

            logBeamResult(responseCode, responseOption, beamAttemptCount);
            String flurryResponse = null;

            // Only the three scan-failed report options map to a reason string; any other option,
            // including 0, passes a null reason.
            switch(responseOption) {
                case R.id.scan_failed_report_option1:
                    flurryResponse = "refused";
                    break;
                case R.id.scan_failed_report_option2:
                    flurryResponse = "invalid";
                    break;
                case R.id.scan_failed_report_option3:
                    flurryResponse = "scanfail";
                    break;
            }
            logBeamStatus(Status.fromResponseCode(responseCode), flurryResponse);

            // Goes through the finishAfterTransition override below, which picks between a
            // shared-element return and a plain finish.
            ActivityCompat.finishAfterTransition(this);
        }
    }

    private String getDisplayBarcodeText() {
        String displayText = code.getDisplayText();

        return  TextUtils.isEmpty(displayText) ? getCodeData() : displayText;
    }

    /**
     * Null and empty text both hide the view, so a missing extra leaves no blank row.
     */
    private void setTextOrHide(final TextView textView, final String text) {
        if(TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    private boolean isNaturalOrientation() {
        // True only while the display is at ROTATION_0; rotate and back handling treat every other
        // rotation as turned.
        return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_0;
    }

    @OnClick(R.id.rotate_button)
    void onClickRotateButton(final View v) {
        // Toggles between forced landscape and forced portrait; after the first tap the
        // orientation stays locked rather than following the sensor.
        if(isNaturalOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @OnClick(R.id.done_button)
    void onClickDoneButton(final View v) {
        stopBeaming(201, 0);
    }

    @OnClick(R.id.did_not_work_button)
    void onClickDidNotWorkButton(final View v) {
        // Beaming pauses while the dialog is open without finishing; the dialog's try-again answer
        // calls startBeaming again.
        stopAllBeaming();

        showScanFailedDialog();
    }

    @OnClick(R.id.barcode_data_textview)
    void onClickBarcodeDataTextView(final View v) {
        // Opens a dialog showing the same text as the data view, the display text or else the raw
        // data.
        LargeBarcodeDataDialogFragment.newInstance(getDisplayBarcodeText())
                .show(getFragmentManager(), "LargeBarcodeDataDialogFragment");
    }

    @OnClick(R.id.enable_beaming_button)
    void onClickEnableBeamingButton(final View view) {
        new BeamingServiceInstallDialog().show(getSupportFragmentManager(), "PROMPT_INSTALL_BEAMING_SERVICE");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes directly. While turned
        // without needing landscape, back first returns to portrait; otherwise it ends beaming and
        // finishes through stopBeaming unless allowBackExit is set.
        if(!isNaturalOrientation() && !needsLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if(!allowBackExit) {
                stopBeaming(201, 0);
            }
        }
    }

    private void startBeaming() {
        final BeamingServiceManager beamingServiceManager = BeamingServiceManager.getInstance(this);
        // All four conditions must hold; when any fails the call returns without counting an
        // attempt, and onResume or onConnected calls again later.
        if(beamingEnabled &&
                this.isResumed() &&
                beamingServiceManager.isConnected() &&
                beamingServiceManager.isRegistered(this)) {
            final String data = getCodeData();
            final BarcodeFormat format = getBarcodeFormat();
            final String barcodeImageTitle = getTitleText();
            // Metadata sent with the beam: server id and title from the Intent, and the item type
            // extra, which is null when absent.
            MetaData metaData = new MetaData(
                    getItemServerId(),
                    barcodeImageTitle,
                    (ProductType)getIntent().getSerializableExtra(EXTRA_ITEM_TYPE));
            // The service is asked to beam for at most 10 minutes (600000 ms) per request.
            long maxDurationMs = TimeUnit.MINUTES.toMillis(10);
            // Counted before the attempt, so a failed start still counts toward the number passed
            // to logBeamResult.
            beamAttemptCount++;
            try {
                // if an invalidated beamRequestId still exists, stop the previous beam
                if (beamRequestId != null) {
                    // Stops a beam whose id is still held, for example one whose stop failed
                    // earlier, so two beams never run for this activity.
                    beamingServiceManager.stopBeaming(this, beamRequestId);
                }
                beamRequestId = beamingServiceManager.startBeaming(this,
                        encodeBarcode(format, data).toByteArray(), metaData, maxDurationMs);
            } catch (Exception e) {
                onBeamFailed(e);
            }
        }
    }

    /**
     * Turns the display format and data into the bit pattern handed to the service, using the
     * symbology name that matches the format.
     */
    private BitArray encodeBarcode(final BarcodeFormat format, final String data) throws Exception {
        BarCodeEncoder encoder = new BarCodeEncoder();
        BitArray bits;
        try {
            bits = encoder.encode(new BarCode(BarcodeTypes.symbologyFor(format), data));
        } catch (BarCodeException e) {
            // UPC-A data the encoder rejects is retried as EAN-13
            if (BarcodeFormat.UPC_A != format) {
                throw e;
            }
            // Example: UPC-A data the encoder rejects is retried once as EAN-13; any other format,
            // or a failure of that retry, propagates to startBeaming's catch.
            bits = encoder.encode(new BarCode("EAN-13", data));
        }
        return bits;
    }

    private void stopAllBeaming() {
        cancelVibration();
        // Vibration and indicators stop whether or not a request id is held or the service stop
        // succeeds.
        stopBeamingIndicators();

        if(beamRequestId!=null) {
            // Only clear the request ID if stopping the beam succeeded (it can fail while the service is
            // disconnected). Because the request ID is the only way we have to stop beaming, we keep it
            // until stopping succeeds.
            boolean stopped = BeamingServiceManager.getInstance(this)
                    .stopBeaming(this, beamRequestId);
            if (stopped) {
                beamRequestId = null;
            }
        }
    }

    /**
     * Service exceptions go to the error-message path. Other failures show the invalid-card dialog
     * at most once per activity instance when isCard() is true, and a toast otherwise.
     */
    private void onBeamFailed(Exception exception) {
        LOG.warn("Beam Failed", exception);
        beamFailed = true;

        // The error is recorded in beamingStatus, whose state the scan-failed report later adds to
        // its metadata.
        beamingStatus.setError(exception);

        if (exception instanceof BarcodeServiceException) {
            handleServiceException(exception);
        } else {
            LOG.error("::onBeamFailed, mCurBeamAttempt: " + beamAttemptCount, exception);
            if(beamingEnabled) {
                if(isCard() && !invalidCardDialogShown) {
                    // Posting defers the dialog to a later message, and isSafeToCommit is checked
                    // at that time, so the dialog is not shown once fragment transactions are no
                    // longer allowed.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isSafeToCommit()) {
                                // Set only when the dialog is actually shown, so a failure that
                                // arrives while commits are unsafe can still show it later.
                                invalidCardDialogShown = true;
                                new InvalidBarcodeCardDialogFragment().show(getSupportFragmentManager(), "InvalidBarcodeCardDialogFragment");
                            }
                        }
                    });
                }
                else {
                    showToast(R.string.text_beam_failed, true);
                }
            }
        }

    }

    /**
     * Callers pass only BarcodeServiceException instances; any other Exception type fails the
     * cast.
     */
    protected void handleServiceException(Exception e) {
        BarcodeServiceException ex = (BarcodeServiceException) e;
        showBeamErrorMessage(ex.getCode(), ex.getRedirectUrl());
    }

    private void showBeamErrorMessage(BraberaErrorCode code, String redirectUrl) {
        // only show beaming errors if the user has not requested to stop beaming
        if(!beamStopped) {
            // A null error code is treated as OTHER_ERROR and takes the default branch, while
            // showError still receives the original null code.
            switch (code != null ? code : BraberaErrorCode.OTHER_ERROR) {
                case DEVICE_NOT_CAPABLE:
                    showError(code, getString(R.string.error_not_capable));
                    break;
                case SERVICE_NOT_INSTALLED:
                    showError(code, getString(R.string.error_service_app_needed_message));
                    break;
                case SERVICE_NOT_COMPATIBLE:
                    showError(code, getString(R.string.error_service_not_compatible));
                    break;
                case NETWORK_NOT_AVAILABLE:
                    showError(code, getString(R.string.error_beaming_failed));
                    // Network and credential errors also open a dialog after logging, because they
                    // need user action outside this screen.
                    showNetworkOfflineDialog(R.string.error_network_not_available);
                    break;
                case APP_CREDENTIALS_REVOKED:
                    showError(code, getString(R.string.error_beaming_failed));
                    showErrorDialog(R.string.error_cred_revoked);
                    break;
                case APP_CREDENTIALS_UNAUTHORIZED:
                    showError(code, getString(R.string.error_beaming_failed));
                    showErrorDialog(R.string.error_cred_unauthorized);
                    break;
                default:
                    showError(code, getString(R.string.error_beaming_failed));
                    break;
            }
        }
    }

    private void showErrorDialog(int messageId) {
        DialogHelper.showErrorDialog(getSupportFragmentManager(), messageId);
    }

    /**
     * The base version only logs the message; subclasses can override this protected method to
     * show it.
     */
    protected void showError(BraberaErrorCode code, String message) {
        LOG.error(message);
    }

    @Override
    public void onConnected(BeamingServiceManager manager) {
        super.onConnected(manager);
        startBeaming();
    }

    @Override
    public void onConnectionError(BeamingServiceManager manager, Exception exception) {
        super.onConnectionError(manager, exception);
        // The request id is dropped without a stop call because a stop cannot be sent on a failed
        // connection.
        beamRequestId = null;
        beamFailed = true;
        // The enable-beaming button appears only for linear codes whose connection error says the
        // service is missing or incompatible, and only if the layout has that button.
        if (mEnableBeamingButton != null
                && BarcodeTypes.isLinearCode(code)
                && exception instanceof BarcodeServiceException) {
            //noinspection ConstantConditions
            BraberaErrorCode errorCode = ((BarcodeServiceException) exception).getCode();
            if (errorCode == BraberaErrorCode.SERVICE_NOT_COMPATIBLE
                    || errorCode == BraberaErrorCode.SERVICE_NOT_INSTALLED) {
                mEnableBeamingButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBeamingStarted(BeamingServiceManager manager, long requestId) {
        super.onBeamingStarted(manager, requestId);
        startVibration();
        startBeamingIndicators();
    }

    @Override
    public void onBeamingError(BeamingServiceManager manager, long requestId, Exception exception) {
        super.onBeamingError(manager, requestId, exception);

        // The null check comes first because comparing the Long with the long unboxes it; only the
        // failure of our current request clears the id.
        if(beamRequestId!=null && beamRequestId==requestId) {
            beamRequestId = null;
            beamFailed = true;
        }

        cancelVibration();
        stopBeamingIndicators();

        if (exception instanceof BarcodeServiceException) {
            handleServiceException(exception);
        } else {
            LOG.error("::onBeamingError", exception);

            // A timeout is retried once per visible session by re-registering this client with the
            // manager; a second timeout while retryingBeam is still true shows the timeout dialog
            // instead.
            if (exception instanceof BeamingServiceManager.BeamingTimeoutException) {
                if (retryingBeam) {
                    // already retried once, so show the timeout dialog
                    BasicDialog dialog = new BasicDialog();
                    dialog.setButtonType(BasicDialog.DialogButtonType.CLOSE);
                    dialog.configure(0, R.string.beaming_timeout);
                    dialog.show(getSupportFragmentManager());

                    // The timeout event needs an item server id, so without one it is only logged.
                    if (!TextUtils.isEmpty(getItemServerId())) {
                        FlurryHelper.getInstance(this).logEventWithPairs(
                            "bsa_error",
                            "item_id", getItemServerId(),
                            "type", isCard() ? "card" : "offer");
                    } else {
                        LOG.error("::onBeamingError Cannot send Flurry event! itemServerId is null!");
                    }
                } else {
                    LOG.error("::onBeamingError Retrying beam after timeout exception.", exception);
                    retryingBeam = true;
                    BeamingServiceManager beamingServiceManager = BeamingServiceManager
                            .getInstance(this);
                    beamingServiceManager.unregisterClient(this);
                    beamingServiceManager.registerClient(this);
                }
            }
            else {
                showBeamErrorMessage(BraberaErrorCode.OTHER_ERROR, null);
            }
        }
        // The beaming error is always sent to BsaFlurrySender, whatever branch handled it above.
        BsaFlurrySender.send(this, exception, isCard() ? BsaFlurrySender.BeamItemType.CARD : BsaFlurrySender.BeamItemType.OFFER,
                getItemServerId());
    }

    @Override
    public void onBeamingStopped(BeamingServiceManager manager, long requestId, boolean cancelled) {
        super.onBeamingStopped(manager, requestId, cancelled);
        // if we have a stored beamRequestId and it's the same as the one we just stopped, clear
        // the stored beamRequestId
        if(beamRequestId!=null && beamRequestId==requestId) {
            beamRequestId = null;
        }

        cancelVibration();
        stopBeamingIndicators();
    }

    @Override
    public void onBeamingRestarting(BeamingServiceManager manager, long requestId) {
        super.onBeamingRestarting(manager, requestId);
    }

    private void cancelVibration () {
        // hasVibrator is checked because cancelling on a device without a vibrator has no effect
        // worth making.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    private void startVibration () {
        UserManager userManager = UserManager.getInstance(this);
        if (userManager.isVibrateOnBeam()) {
            vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Repeat index 0 loops the pattern until cancelVibration runs.
                vibrator.vibrate(vibrationPattern, 0);
            }
        }
    }

    /**
     * Builds one ring of the beaming pulse: the view grows from almost nothing to full size from
     * its top center while fading out, over 1200 ms, repeating forever after the given delay.
     */
    private Animator createPulseAnimator(View view, final long offset) {
        view.setPivotX(view.getWidth() / 2);
        view.setPivotY(0);

        View barcodeContainer = findViewById(R.id.barcode_and_data_container);
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];
        barcodeContainer.getLocationInWindow(loc1);
        view.getLocationInWindow(loc2);
        float height = barcodeContainer.getHeight();
        // Moves the view's top to the bottom edge of the barcode container. Example: container top
        // at window y 300, height 400, view at y 500 gives 400+300-500 = 200, so the view's top
        // lands at y 700.
        view.setTranslationY(height + loc1[1] - loc2[1]);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(1200);
        set.setStartDelay(offset);

        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0f);
        // Scale starts at 0.0001 rather than 0, so the view is never scaled to exactly zero.
        final ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.0001f, 1.0f);
        final ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.0001f, 1.0f);
        for (ObjectAnimator anim : new ObjectAnimator[]{fadeOut, scaleXOut, scaleYOut}) {
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.RESTART);
        }
        set.playTogether(fadeOut, scaleXOut, scaleYOut);

        return set;
    }

    Animator beamingAnimator1;
    Animator beamingAnimator2;

    private void startBeamingIndicators() {
        mBeamingIndicator.setVisibility(View.VISIBLE);
        mBeamingIndicator2.setVisibility(View.VISIBLE);

        if (beamingAnimator1 == null || !beamingAnimator1.isRunning()) {
            beamingAnimator1 = createPulseAnimator(mBeamingIndicator, 0L);
            beamingAnimator1.start();
        }

        if (beamingAnimator2 == null || !beamingAnimator2.isRunning()) {
            // A 600 ms offset is half the 1200 ms cycle, so the two rings pulse alternately.
            beamingAnimator2 = createPulseAnimator(mBeamingIndicator2, 600L);
            beamingAnimator2.start();
        }
    }

    private void stopBeamingIndicators() {
        if (beamingAnimator1 != null) {
            beamingAnimator1.cancel();
            beamingAnimator1 = null;
        }

        if (beamingAnimator2 != null) {
            beamingAnimator2.cancel();
            beamingAnimator2 = null;
        }

        // INVISIBLE rather than GONE keeps the indicators' layout space, so nothing around them
        // shifts when beaming stops.
        mBeamingIndicator.setVisibility(View.INVISIBLE);
        mBeamingIndicator2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void finishAfterTransition() {
        // Return image back to shared element;
        if (isNaturalOrientation()) {
            super.finishAfterTransition();
        }
        else {
            finish();
        }
    }

    protected void showScanFailedDialog() {
        // The dialog is shown only while fragment transactions are allowed; otherwise the request
        // is dropped.
        if (isSafeToCommit()) {
            ScanFailedDialogFragment dialog = new ScanFailedDialogFragment();
            // Three variants: text codes offer refused and invalid options only, beaming codes
            // show illustrated instructions, and other barcodes get a single illustration with all
            // three report options.
            if (isTextCode()) {
                dialog.configure(R.string.scan_failed_pop4,
                        R.drawable.fail_pop4_img,
                        R.string.text_submit_report,
                        R.string.text_try_again,
                        R.string.text_submit_report_refused_accept,
                        R.string.text_submit_report_code_invalid,
                        0);
            } else if (beamingEnabled) {
                DeviceManager deviceManager = DeviceManager.getInstance(this);
                // Which instructions and drawables are shown depends on whether the beaming
                // service reports itself initialized.
                if (deviceManager.isBsaInitialized()) {
                    int editorInstructionStringIds[] =
                            new int[] {R.string.text_hold_phone_90_angle,
                                    R.string.scan_failed_pop1_updated,
                                    0};

                    int editorIllustrationDrawableIds[] =
                            new int[] {R.drawable.beam_failure_90_degree,
                                    R.drawable.beam_failure_laser_scanner,
                                    R.drawable.beam_failure_imaging_scanner};

                    dialog.configureWithImages(
                            0,
                            editorInstructionStringIds,
                            editorIllustrationDrawableIds,
                            R.string.text_submit_report,
                            R.string.text_try_again,
                            R.string.text_submit_report_refused_scan,
                            R.string.text_submit_report_barcode_invalid,
                            R.string.text_submit_report_scanner_failed);
                }
                else {
                    int editorInstructionStringIds[] =
                            new int[] {R.string.scan_failed_pop2,
                                    R.string.scan_failed_pop2_optical_scanner,
                                    R.string.scan_failed_pop2_laser_scanner};

                    int editorIllustrationDrawableIds[] =
                            new int[] {R.drawable.fail_pop2_img,
                                    R.drawable.scan_failure_optical_scanner,
                                    R.drawable.scan_failure_laser_scanner};

                    dialog.configureWithImages(
                            0,
                            editorInstructionStringIds,
                            editorIllustrationDrawableIds,
                            R.string.text_submit_report,
                            R.string.text_try_again,
                            R.string.text_submit_report_refused_scan,
                            R.string.text_submit_report_barcode_invalid,
                            R.string.text_submit_report_scanner_failed);
                }
            } else {
                dialog.configure(R.string.scan_failed_pop3,
                        R.drawable.fail_pop3_img,
                        R.string.text_submit_report,
                        R.string.text_try_again,
                        R.string.text_submit_report_refused_scan,
                        R.string.text_submit_report_barcode_invalid,
                        R.string.text_submit_report_scanner_failed);
            }
            dialog.show(getSupportFragmentManager(), "ScanFailedDialog");

        }
    }

    @Override
    public void onDialogResult(final DialogInterface dialog, final int which, String dialogTag, Bundle args) {
        // Only the scan-failed dialog's results are handled here; every other tag goes to the base
        // activity.
        switch (dialogTag) {
            case "ScanFailedDialog":
                switch(which) {
                    // Try again restarts beaming, which the did-not-work button had stopped, and
                    // keeps the activity open.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // try again
                        if(isCard()) {
                            FlurryHelper.getInstance(this).logEventWithPairs("card_scan_fail", "action", "beam_again");
                        }
                        startBeaming();
                        break;
                    //Linkified text link, button posing as text
                    case R.id.learn_more_link:
                        HelpshiftManager helpshiftManager = HelpshiftManager.getInstance(this);
                        BarcodeFormat format = getBarcodeFormat();
                        // Cards use the section for their format, text codes the general support
                        // section, and other barcodes the alternate section for their format.
                        helpshiftManager.showSection(this, isCard() ? helpshiftManager.getCodeForFormat(format)
                        : isTextCode() ? helpshiftManager.getSupportCode() : helpshiftManager.getAltCodeForFormat(format));
                        if(isCard()) {
                            FlurryHelper.getInstance(this).logEventWithPairs("card_scan_fail", "action", "view_faq");
                        }
                        recordBeamResult(203, 0);
                        break;
                    default:
                        // Any other which is one of the report options; it is logged, the beaming
                        // status and barcode details are gathered, result 204 is recorded and a
                        // support conversation opens with that metadata.
                        logFailedScan(which);
                        HashMap<String, Object> metadata = new HashMap<>();
                        BeamingStatus.putStatus(beamingStatus, metadata);
                        // Barcode details are added only when the code has data.
                        if (!TextUtils.isEmpty(getCodeData())) {
                            HelpshiftManager.addBarcodeMetadata(
                                    metadata,
                                    new BarCode(
                                            BarcodeTypes.symbologyFor(getBarcodeFormat()),
                                            getCodeData()),
                                    getItemServerId(),
                                    isCard());
                        }
                        recordBeamResult(204, which);
                        // recordBeamResult has already started finishing the activity, so the
                        // conversation opens as this screen closes.
                        HelpshiftManager.getInstance(this).showConversation(this, getReportReason(which), metadata);
                }
                break;
            default:
                super.onDialogResult(dialog, which, dialogTag, args);
                break;
        }
    }

    private String getItemServerId() {
        return getIntent().getStringExtra(EXTRA_ITEM_SERVER_ID);
    }

    protected BarcodeFormat getBarcodeFormat() {
        // Can return null for an unknown symbology; onCreate then hides the barcode image.
        return BarcodeTypes.formatForSymbology(code.getSymbology());
    }

    protected long getItemId() {
        return getIntent().getLongExtra(EXTRA_ITEM_ID, 0);
    }

    protected String getTitleText() {
        return getIntent().getStringExtra(EXTRA_TITLE);
    }

    protected String getSubtitleText() {
        return getIntent().getStringExtra(EXTRA_SUBTITLE);
    }

    /**
     * Both hooks are called from recordBeamResult only while the activity is not finishing, so
     * each runs at most once per finish.
     */
    protected abstract void logBeamResult(int resultCode, int option, final int attemptCount);
    protected abstract void logBeamStatus(Status status, String reason);

    private void logFailedScan(int which) {
        // Reason stays null for an option this code type does not map, and then nothing is
        // reported.
        FlurryHelper.FailedScanReason reason = null;
        FlurryHelper.FailedScanBarcodeType type;
        if (isTextCode()) {
            //Text codes (no barcode)
            switch(which) {
                case R.id.scan_failed_report_option1:
                    reason = FlurryHelper.FailedScanReason.CODE_RETAILER_REFUSES;
                    break;
                case R.id.scan_failed_report_option2:
                    reason = FlurryHelper.FailedScanReason.CODE_INVALID_CODE;
                    break;
            }
            // Text codes only map the refused and invalid options; option 3 reports nothing.
            type = FlurryHelper.FailedScanBarcodeType.TYPE_CODE;
        } else {
            //Normal card scan failures
            switch(which) {
                case R.id.scan_failed_report_option1:
                    reason = FlurryHelper.FailedScanReason.SCAN_RETAILER_REFUSES;
                    break;
                case R.id.scan_failed_report_option2:
                    reason = FlurryHelper.FailedScanReason.SCAN_BARCODE_INVALID;
                    break;
                case R.id.scan_failed_report_option3:
                    reason = FlurryHelper.FailedScanReason.SCAN_SCANNER_UNABLE_TO_SCAN;
                    break;
            }
            // The reported barcode type follows beamingEnabled: linear codes with beaming report
            // as 1D, all other barcodes as 2D.
            if (beamingEnabled) {
                type = FlurryHelper.FailedScanBarcodeType.TYPE_1D;
            } else {
                type = FlurryHelper.FailedScanBarcodeType.TYPE_2D;
            }
        }

        if (reason != null && type != null) {
            FlurryHelper.getInstance(this).reportScanFailure(isCard(), reason, type);
        }
    }

    protected boolean isTextCode() {
        return code.getType().equals(Code.Type.text);
    }

    private void boostScreenBrightness() {
        // Brightens when the user asked for it, or when the device cannot beam or lacks the
        // beaming service, so an image-only code is easier to scan.
        if(UserManager.getInstance(this).isBrightenScreenWhenShowingBarcode() ||
           !DeviceManager.getInstance(this).isHardwareBsaCapable() || !DeviceManager.getInstance(this).isBsaServiceInstalled()){
            WindowManager.LayoutParams wl = getWindow().getAttributes();
            // screenBrightness runs from 0 to 1, so 0.99 is nearly full brightness, and it applies
            // only while this window is shown.
            wl.screenBrightness = 0.99f;
            getWindow().setAttributes(wl);
        }
    }

    /**
     * Supplies the reason text for the support conversation opened after a scan-failed report
     * option.
     */
    protected abstract String getReportReason(final int which);

    protected abstract boolean isCard();

    /**
     * Holds the help animation's views and the phone's three waypoints; a new one is built for
     * each start, and when the container is null no views are bound and every view field stays
     * null.
     */
    class HelpAnimationBinder {

        /**
         * When true, the volume-key glow and the press-volume text are hidden at start and faded
         * in by the animation.
         */
        boolean showVolumeHint;

        View container;

        @Bind(R.id.text_press_volume) TextView textView;

        @Bind(R.id.image_phone) ImageView phoneImageView;
        @Bind(R.id.image_scanner) ImageView scannerImageView;
        @Bind(R.id.image_volume_key_glow) ImageView volumeImageView;

        @Bind(R.id.image_beep) ImageView beepImageView;

        HelpAnimationBinder(View container, boolean showVolumeHint) {
            this.showVolumeHint = showVolumeHint;
            this.container = container;
            if(this.container != null) {
                // Binding and positioning happen at construction, so the waypoints reflect the
                // layout as it is when the animation starts.
                ButterKnife.bind(this, this.container);
                positionViews();
            }
        }

        /**
         * Resets the help views to their starting state and computes the phone waypoints from the
         * scanner's bounds; it runs again before every loop. The views must be laid out, which is
         * why the animation waits for focus or pre-draw.
         */
        void positionViews() {
            phoneImageView.setScaleX(0.7f);
            phoneImageView.setScaleY(0.7f);
            // Scale is set first so getScaleX returns 0.7. Example: scanner left 100, top 200,
            // 300x400, phone 200x300 gives start (274, 32), middle (229, 212) and end (40, 510).
            phoneStartX = scannerImageView.getRight() - phoneImageView.getWidth() * phoneImageView.getScaleX() * 0.9f;
            phoneStartY = scannerImageView.getTop() - phoneImageView.getHeight() * phoneImageView.getScaleY() * 0.8f;

            phoneMidX = scannerImageView.getLeft() + scannerImageView.getWidth() * 0.43f;
            phoneMidY = scannerImageView.getTop() + scannerImageView.getHeight() * 0.03f;

            phoneEndX = scannerImageView.getLeft() - phoneImageView.getWidth() * 0.3f;
            phoneEndY = scannerImageView.getBottom() - phoneImageView.getHeight() * 0.3f;

            phoneImageView.setX(phoneStartX);
            phoneImageView.setY(phoneStartY);

            // The glow sits 3 dp right of and 10 dp below the phone's end point, converted to
            // pixels for this screen.
            volumeImageView.setX(phoneEndX + dpToPixels(volumeImageView.getContext(), 3));
            volumeImageView.setY(phoneEndY + dpToPixels(volumeImageView.getContext(), 10));

            // The beep starts invisible because the animation fades it in and out once per loop.
            beepImageView.setAlpha(0.f);

            if(showVolumeHint) {
                volumeImageView.setAlpha(0.f);
                textView.setAlpha(0.f);
            }
        }

        float phoneStartX;
        float phoneStartY;

        float phoneMidX;
        float phoneMidY;

        float phoneEndX;
        float phoneEndY;
    }

    /**
     * Example: at density 2.0, 3 dp becomes 6 px.
     */
    private static float dpToPixels(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The flag is inverted on the way into the binder. The volume hint plays only when
     * isCard() is false. Nothing runs while the help preference is off or the container is
     * absent from the layout.
     */
    private void startHelpAnimation(final boolean showVolumeHint) {
        final HelpAnimationBinder binder = new HelpAnimationBinder(ButterKnife.findById(this, R.id.help_animation_container), !showVolumeHint);
        if (helpAnimationPref.get() && binder.container != null) {

            // The phone fades in over 100 ms before it moves, so it does not appear abruptly at
            // the start point.
            final Animator cameraFlash = ObjectAnimator.ofFloat(binder.phoneImageView, "alpha", 0.f, 1.f).setDuration(100);

            AnimatorSet phone1 = new AnimatorSet();
            phone1.setInterpolator(new AccelerateInterpolator());
            phone1.setDuration(1000);
            phone1.playTogether(
                    ObjectAnimator.ofFloat(binder.phoneImageView, "translationX", binder.phoneStartX, binder.phoneMidX),
                    ObjectAnimator.ofFloat(binder.phoneImageView, "translationY", binder.phoneStartY, binder.phoneMidY)
            );

            final Animator beepFadeIn = ObjectAnimator.ofFloat(binder.beepImageView, "alpha", 0.f, 1.f).setDuration(500);

            final Animator beepFadeOut = ObjectAnimator.ofFloat(binder.beepImageView, "alpha", 1.f, 0.f);
            // Within phone2 the children take its 1200 ms duration but keep their own delays, so
            // the beep fades out from 500 to 1700 ms while the phone moves to the end point and
            // grows back to full scale.
            beepFadeOut.setStartDelay(500);

            AnimatorSet phone2 = new AnimatorSet();
            phone2.setInterpolator(new AccelerateInterpolator());
            phone2.setDuration(1200);
            phone2.playTogether(
                    beepFadeOut,
                    ObjectAnimator.ofFloat(binder.phoneImageView, "translationX", binder.phoneMidX, binder.phoneEndX),
                    ObjectAnimator.ofFloat(binder.phoneImageView, "translationY", binder.phoneMidY, binder.phoneEndY),
                    ObjectAnimator.ofFloat(binder.phoneImageView, "scaleX", 0.7f, 1.f),
                    ObjectAnimator.ofFloat(binder.phoneImageView, "scaleY", 0.7f, 1.f)
            );

            if(helpAnimationSet == null) {
                helpAnimationSet = new AnimatorSet();
            }

            // After a 3000 ms hold the remaining visible elements fade out over 500 ms, ending
            // each loop.
            AnimatorSet finish = new AnimatorSet();
            finish.setDuration(500);
            finish.setStartDelay(3000);

            if(binder.showVolumeHint) {
                AnimatorSet buttonAnimations = new AnimatorSet();
                buttonAnimations.setDuration(700);
                buttonAnimations.playTogether(
                        ObjectAnimator.ofFloat(binder.textView, "alpha", 0.f, 1.f),
                        ObjectAnimator.ofFloat(binder.volumeImageView, "alpha", 0.f, 1.f)
                );

                finish.playTogether(
                        ObjectAnimator.ofFloat(binder.textView, "alpha", 1.f, 0.f),
                        ObjectAnimator.ofFloat(binder.phoneImageView, "alpha", 1.f, 0.f),
                        ObjectAnimator.ofFloat(binder.volumeImageView, "alpha", 1.f, 0.f)
                );

                // The pieces run one after another: flash 100, move 1000, beep 500, phone2 1700,
                // hint 700 and finish 3500 ms, about 7.5 s per loop with the hint and 6.8 s
                // without.
                helpAnimationSet.playSequentially(
                        cameraFlash,
                        phone1,
                        beepFadeIn,
                        phone2,
                        buttonAnimations,
                        finish
                );
            }
            else {
                finish.playTogether(
                        ObjectAnimator.ofFloat(binder.phoneImageView, "alpha", 1.f, 0.f)
                );

                helpAnimationSet.playSequentially(
                        cameraFlash,
                        phone1,
                        beepFadeIn,
                        phone2,
                        finish
                );
            }

            // When the set ends, the views are reset to their start positions and it starts again,
            // so the help loops until stopHelpAnimation removes this listener.
            helpAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    binder.positionViews();
                    helpAnimationSet.start();
                }
            });

            helpAnimationSet.start();
        }
    }

    private void stopHelpAnimation() {
        if (helpAnimationSet != null) {
            // Listeners are removed before end() because end() fires onAnimationEnd, which would
            // otherwise restart the loop at once.
            helpAnimationSet.removeAllListeners();
            helpAnimationSet.end();
            helpAnimationSet = null;
        }
    }
}
