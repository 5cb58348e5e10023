/*
 * Shows a live camera preview with a scan-area overlay and gets an image of one card side, either
 * by automatic detection or from a gallery photo. The image goes to the host EditCardBaseActivity,
 * and then the fragment pops itself off the back stack. onCreateView reads which side is wanted,
 * creates a CameraScanner driven by the inner listener, and starts the preview. The listener
 * callbacks then place the overlay and guideline texts, forward edge updates, and handle detected
 * cards or barcodes. The gallery path runs as two activity results: pick an image (request 1),
 * then crop it in AdjustCardImageActivity (request 2). releaseScanner nulls the shared scanner
 * field, and the click handlers and the edge switch check for that null.
 */
package com.brabera.beepngo.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.cards.AddCardActivity;
import com.brabera.beepngo.cards.EditCardBaseActivity;
import com.brabera.beepngo.cards.EditCardDetailsFragment;
import com.brabera.beepngo.fragments.BaseFragment;

import io.card.payment.CardIOCameraListener;
import io.card.payment.DetectionInfo;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures an image of the front or back side of a card and hands it to the enclosing EditCardBaseActivity.
 */
public class ScanCardImageFragment extends BaseFragment {
    private static final Logger LOG = LoggerFactory.getLogger(ScanCardImageFragment.class);

    /**
     * The key is prefixed with the class name so it cannot clash with other extras in the same
     * Bundle.
     */
    private static final String EXTRA_BACK_CARD_IMAGE = ScanCardImageFragment.class.getName() + "_EXTRA_BACK_CARD_IMAGE";

    @Bind(R.id.preview)
    FrameLayout mPreviewFrame;
    @Bind(R.id.surface_view)
    SurfaceView mSurfaceView;
    @Bind(R.id.layout_scan_area)
    View mLayoutScanArea;
    @Bind(R.id.barcode_digits_overlay_text)
    TextView mBarcodeDigitsOverlayText;
    @Bind(R.id.text_capture_side)
    TextView mTextCaptureSide;
    @Bind(R.id.text_skip_photo)
    TextView mTextSkipPhoto;
    @Bind(R.id.layout_image_preview)
    LinearLayout mCardImagePreviewLayout;
    @Bind(R.id.card_image_preview)
    ImageView mCardImagePreview;
    @Bind(R.id.button_flash)
    ImageView mFlashButton;

    @Bind(R.id.text_above_guideline)
    TextView mTextAboveGuideline;

    @Bind(R.id.text_below_guideline)
    TextView mTextBelowGuideline;

    @Bind(R.id.enable_edge_detect)
    Switch mSwitchEdgeDetect;

    /**
     * Set in onAttach; it receives saved images and scanned barcodes.
     */
    private EditCardBaseActivity cardActivity;


    /**
     * Becomes null once releaseScanner has run, which turns the capture, flash and edge-switch
     * handlers into no-ops.
     */
    private CameraScanner scanner;
    private CardIoCameraListener cameraListener;

    /**
     * Created only when a camera is available.
     */
    private CameraOverlayView overlayView;

    /**
     * Built on the first capture and reused for later ones.
     */
    private AnimationSet previewAnimation;

    /**
     * Vibrator pattern in milliseconds, alternating off and on: no delay, buzz 70, pause 10, buzz
     * 40.
     */
    private static final long[] VIBRATE_PATTERN = { 0, 70, 10, 40 };

    /**
     * Chooses the front or back label and is passed along with every saved image.
     */
    private boolean backSide;

    /**
     * Builds the Bundle that onCreateView reads; the fragment expects to be given these arguments.
     */
    public static Bundle newArguments(boolean backSide) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(EXTRA_BACK_CARD_IMAGE, backSide);
        return arguments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_card_image, container, false);
        ButterKnife.bind(this, rootView);
        // If the key is absent, the fragment treats the image as the front side.
        backSide = getArguments().getBoolean(EXTRA_BACK_CARD_IMAGE, false);
        cameraListener = new CardIoCameraListener();
        scanner = new CameraScanner(getActivity(), cameraListener);
        // With no camera the fragment pops itself at once, and the overlay, flash and switch setup
        // below is skipped.
        if (!scanner.isCameraAvailable()) {
            closeIfAdded();
        } else {
            overlayView = new CameraOverlayView(getActivity(), null);
            overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPreviewFrame.addView(overlayView);
            if (!scanner.isFlashSupported()) {
                mFlashButton.setVisibility(View.GONE);
            }

            // Starts hidden; nothing in this class makes it visible again.
            mTextSkipPhoto.setVisibility(View.INVISIBLE);

            // Needed so that onCreateOptionsMenu runs and the action bar gets configured.
            setHasOptionsMenu(true);

            startPreview();

            // Turning the switch on shows the hint texts above and below the guideline and enables
            // edge detection; turning it off hides them and disables it.
            mSwitchEdgeDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (scanner != null) {
                        if (b) {
                            mTextAboveGuideline.setVisibility(View.VISIBLE);
                            mTextBelowGuideline.setVisibility(View.VISIBLE);
                            scanner.setEdgeDetectionEnabled(true);
                        } else {
                            mTextAboveGuideline.setVisibility(View.INVISIBLE);
                            mTextBelowGuideline.setVisibility(View.INVISIBLE);
                            scanner.setEdgeDetectionEnabled(false);
                        }
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Reads the scanner's flash state, so it must run before the scanner is released.
     */
    private void updateFlashIcon() {
        mFlashButton.setImageResource(scanner.isFlashOn() ? R.drawable.ic_flash_on_white_36dp : R.drawable.ic_flash_off_white_36dp);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the host activity is a MaterialDesignToolbarActivity; any other host makes this
        // cast fail.
        MaterialDesignToolbarActivity activity = (MaterialDesignToolbarActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        activity.setActionBarTitleRes(R.string.title_capture_card_picture);
    }

    @Override
    public void onDestroyView() {
        // Releases the camera before the views go away. The animation is cancelled and its
        // listener cleared so that the end callback cannot pop the back stack for a view that no
        // longer exists.
        releaseScanner();
        if (previewAnimation != null) {
            previewAnimation.cancel();
            previewAnimation.setAnimationListener(null);
            previewAnimation = null;
        }
        super.onDestroyView();
    }

    @Override
    protected String getAnalyticsName() {
        return ScanCardImageFragment.class.getName();
    }

    @OnClick(R.id.button_capture)
    void onClickButtonCapture(View button) {
        if (scanner != null) {
            scanner.capture();
        }
    }

    @OnClick(R.id.button_flash)
    void onClickButtonFlash(View button) {
        if (scanner != null) {
            scanner.toggleFlash();
            updateFlashIcon();
        }
    }

    @OnClick(R.id.text_skip_photo)
    void onClickSkip(View button) {
        // Frees the camera before switching to the details screen. This handler assumes the host
        // is an AddCardActivity.
        releaseScanner();
        ((AddCardActivity) getActivity()).
                showFragment(EditCardDetailsFragment.class, EditCardDetailsFragment.class.getName(), null, true);
    }

    @OnClick(R.id.button_select_photo)
    void onClickSelectPhoto(View v) {
        // The chooser result comes back to onActivityResult under request code 1.
        Intent installIntent = new Intent();
        installIntent.setType("image/*");
        installIntent.setAction(Intent.ACTION_PICK);
        installIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(
                Intent.createChooser(installIntent,
                        getResources().getText(R.string.text_select_photo_via)), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri inputUri = data.getData();
                    int orientation = 0;
                    // Only MediaStore URIs are asked for their orientation; images from any other
                    // provider keep orientation 0.
                    if (MediaStore.AUTHORITY.equals(inputUri.getAuthority())) {
                        Cursor cursor = getActivity().getContentResolver().query(inputUri, new String[]{ MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null );
                        if (cursor != null) {
                            try {
                                // An empty cursor leaves the orientation at 0.
                                if (cursor.moveToFirst()) {
                                    orientation = cursor.getInt(0);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                    // The crop output goes into the app's private files directory, with a name
                    // built from the current time in milliseconds.
                    File tmpFile = new File(getActivity().getFilesDir(), System.currentTimeMillis() + "_crop_image.png");
                    Intent activityIntent = AdjustCardImageActivity.createIntent(getActivity(), inputUri, tmpFile, orientation, false);
                    // The cropped result returns as request code 2.
                    startActivityForResult(activityIntent, 2);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Hands the cropped file to the host for this side, then frees the camera and
                    // leaves the screen.
                    cardActivity.setImageUri(AdjustCardImageActivity.getOutputFileUri(data), backSide);
                    releaseScanner();
                    closeIfAdded();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message that names the host activity, so a wrong host fails here at
            // attach time.
            cardActivity = (EditCardBaseActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement EditCardBaseActivity");
        }
    }

    /**
     * Two alpha animations run together: a fade-in over 300 ms and a constant full opacity for
     * 1000 ms. The set lasts as long as its longer child, so the captured image fades in and then
     * stays visible until the 1000 ms mark.
     */
    private void showCapturedPreview(Bitmap image) {
        if (previewAnimation == null) {
            previewAnimation = new AnimationSet(false);
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(300);
            AlphaAnimation animation2 = new AlphaAnimation(1f, 1f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation2.setDuration(1000);
            previewAnimation.addAnimation(animation);
            previewAnimation.addAnimation(animation2);

            previewAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The camera is released and the fragment closed only after the preview has
                    // been shown.
                    releaseScanner();
                    closeIfAdded();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        mCardImagePreview.setImageBitmap(image);
        // Assigning the animation just before making the layout visible makes the fade run when
        // the layout is next drawn.
        mCardImagePreviewLayout.setAnimation(previewAnimation);
        mCardImagePreviewLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Pops only while isActive() reports true, so a late callback does not pop the back stack of a
     * fragment that is already gone.
     */
    private void closeIfAdded() {
        if (isActive()) {
            getFragmentManager().popBackStack();
        }
    }

    private void startPreview() {
        scanner.startPreview(mSurfaceView.getHolder());
        // The icon is refreshed after the preview starts, so it shows the scanner's current flash
        // state.
        updateFlashIcon();
    }

    /**
     * Safe to call more than once; calls after the first do nothing because the field is already
     * null.
     */
    private void releaseScanner() {
        if (scanner != null) {
            scanner.release();
            scanner = null;
        }
    }

    private class CardIoCameraListener implements CardIOCameraListener {
        @Override
        public void onFirstFrame(int width) {
            LOG.debug("onFirstFrame");

            // The scan rectangle is computed from the surface's current size, so it lines up with
            // the preview as it is actually laid out.
            Rect scanRect = scanner.getScanRect(mSurfaceView.getWidth(), mSurfaceView.getHeight());
            overlayView.setCameraPreviewRect(mSurfaceView.getHolder().getSurfaceFrame());
            overlayView.setCardBounds(scanRect, 0);
            overlayView.setDetectionInfo(new DetectionInfo());
            // Assumes the scan area sits inside a RelativeLayout; its top margin is moved to the
            // top edge of the scan rectangle.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutScanArea.getLayoutParams();
            layoutParams.topMargin = scanRect.top;
            mLayoutScanArea.setLayoutParams(layoutParams);

            mTextCaptureSide.setText(backSide ? R.string.text_back : R.string.text_front);
            mTextCaptureSide.setVisibility(View.VISIBLE);

            // If a previous capture preview is still showing, it fades out over 100 ms and the
            // barcode digits are hidden with it.
            if (mCardImagePreviewLayout.getVisibility() == View.VISIBLE) {
                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(100);
                mCardImagePreviewLayout.setAnimation(animation);
                mCardImagePreviewLayout.setVisibility(View.GONE);
                mBarcodeDigitsOverlayText.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams layoutParamsAboveGuideline =
                    (RelativeLayout.LayoutParams) mTextAboveGuideline.getLayoutParams();
            // Sets the top margin so the text's bottom edge sits on the rectangle's top. For
            // example, a top of 200 and a text height of 40 give a margin of 160.
            layoutParamsAboveGuideline.topMargin = scanRect.top - mTextAboveGuideline.getHeight();
            mTextAboveGuideline.setLayoutParams(layoutParamsAboveGuideline);
            RelativeLayout.LayoutParams layoutParamsBelowGuideline =
                    (RelativeLayout.LayoutParams) mTextBelowGuideline.getLayoutParams();
            layoutParamsBelowGuideline.topMargin = scanRect.bottom;
            mTextBelowGuideline.setLayoutParams(layoutParamsBelowGuideline);
        }

        @Override
        public void onEdgeUpdate(DetectionInfo detectInfo) {
            LOG.debug("onEdgeUpdate");
            // Passes each edge result to the overlay so it can redraw the detected edges.
            overlayView.setDetectionInfo(detectInfo);
        }

        @Override
        public void onCardDetected(Bitmap image, DetectionInfo detectInfo) {
            LOG.debug("onCardDetected");

            try {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // A repeat index of -1 plays the pattern once. Any failure is only logged so that
                // the capture still goes ahead.
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            } catch (Exception e) {
                LOG.error("Exception while attempting to vibrate: {}", e);
            }

            // Scanning is paused so no second card is detected while the preview animation plays.
            // The image is then saved for the current side.
            showCapturedPreview(image);
            scanner.pauseScanning();
            cardActivity.saveCardImage(image, backSide);
        }

        @Override
        public void onBarcodeDetected(String digits, String symbolName) {
            // Barcodes are handled only when adding a new card; other hosts ignore them.
            if (!(cardActivity instanceof AddCardActivity)) {
                return;
            }

            cardActivity.handleScannedBarcode(digits, symbolName);
            mBarcodeDigitsOverlayText.setText(digits);
            mBarcodeDigitsOverlayText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBarcodeUpdate(Rect barcode) {
            // The barcode's position is only logged; nothing on screen changes.
            LOG.debug("onBarcodeUpdate");
        }
    }
}
