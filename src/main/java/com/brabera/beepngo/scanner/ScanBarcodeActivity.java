/*
 * Runs a single barcode scan in portrait: the scanner view decodes once, the device vibrates, the
 * decoded text shows briefly, and then the format and text return to the caller. The launching
 * intent decides whether a manual entry button appears, which ends the scan with RESULT_FIRST_USER
 * instead. Preview start, observed through CameraPreview.StateListener, places the status text
 * under the framing rectangle, and the scanner is paused and resumed with the activity.
 */
package com.brabera.beepngo.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.utils.TextViewHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanBarcodeActivity extends MaterialDesignToolbarActivity implements CameraPreview.StateListener, BarcodeCallback {
	private static final Logger logger = LoggerFactory.getLogger(ScanBarcodeActivity.class);

	/**
	 * Boolean extra set by createIntent and read in onCreate, where it defaults to false.
	 */
	private static final String EXTRA_SHOW_MANUAL_SCAN = "com.brabera.beepngo.scanner.ScanBarcodeActivity.EXTRA_SHOW_MANUAL_SCAN";

	@Bind(R.id.barcode_scanner)
	CompoundBarcodeView mBarcodeView;

	@Bind(R.id.barcode_digits_overlay_text)
	TextView mBarcodeTextView;

	@Bind(R.id.barcode_status_text)
	TextView mStatusTextView;

	@Bind(R.id.enter_barcode_manually_text)
	Button mEnterManuallyButton;

	private BeepManager beepManager;

	public static Intent createIntent(Context context, boolean canEnterManually) {
		Intent intent = new Intent(context, ScanBarcodeActivity.class);
		intent.putExtra(EXTRA_SHOW_MANUAL_SCAN, canEnterManually);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_barcode);
		
		// Fills the @Bind fields; every use of the views below depends on this call.
		ButterKnife.bind(this);

		// decodeSingle delivers one result to barcodeResult, and the scanner then stops decoding.
		mBarcodeView.decodeSingle(this);
		mBarcodeView.setStatusText(null);

		beepManager = new BeepManager(this);
		beepManager.setBeepEnabled(false);
		beepManager.setVibrateEnabled(true);

		mBarcodeView.getBarcodeView().addStateListener(this);

		// A throwaway intent that only carries the SCAN_FORMATS list, limiting which symbologies
		// initializeFromIntent sets the scanner to decode.
		final Intent intent = new Intent();
		intent.putExtra("SCAN_FORMATS",
				"AZTEC,CODABAR,CODE_39,CODE_93,CODE_128,DATA_MATRIX,EAN_8,EAN_13,ITF,PDF_417,QR_CODE,UPC_A");
		mBarcodeView.initializeFromIntent(intent);

		final boolean canEnterManually = getIntent().getBooleanExtra(EXTRA_SHOW_MANUAL_SCAN, false);
		mEnterManuallyButton.setVisibility(canEnterManually ? View.VISIBLE : View.GONE);
	}

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBarcodeView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBarcodeView.pause();
	}

	/**
	 * Let the barcode view handle the pressed keyCode first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner view gets the key first; the activity's default handling runs only if the
		// scanner returns false.
		return mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void previewStopped() {
	}

	@Override
	public void barcodeResult(final BarcodeResult barcodeResult) {
		final String format = barcodeResult.getBarcodeFormat().toString();
		final String digits = barcodeResult.getText();

		logger.debug("barcodeResult: format:{}, {}", format, digits);
		// Pausing stops the camera, so no more frames are decoded during the 750 ms delay before
		// finishing.
		mBarcodeView.pause();
		beepManager.playBeepSoundAndVibrate();

		TextViewHelper.setTextOrHideIfEmpty(mBarcodeTextView, digits);
		mEnterManuallyButton.setVisibility(View.INVISIBLE);
		mStatusTextView.setVisibility(View.INVISIBLE);

		// The Handler is bound to the looper of the thread calling barcodeResult; the delay lets
		// the user see the digits before the screen closes.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finishWithResult(format, digits);
			}
		}, 750L);
	}

	@Override
	public void possibleResultPoints(List<ResultPoint> resultPoints) {
	}

	@Override
	public void cameraError(Exception exception) {
	}

	@Override
	public void cameraClosed() {
	}

	private void finishWithResult(final String format, final String digits) {
		// With an empty format no result is set, so the caller receives the activity's default
		// RESULT_CANCELED.
		if (!TextUtils.isEmpty(format)) {
			Intent result = new Intent();
			result.putExtra("arg_barcode_symbology", format);
			result.putExtra("arg_barcode_digits", digits);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	@OnClick(R.id.enter_barcode_manually_text)
	public void onClickEnterManually(View v) {
		// A result code distinct from RESULT_OK and RESULT_CANCELED, sent with no data, marks that
		// the user chose manual entry.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void previewSized() {}
	@Override
	public void previewStarted() {
		// Moves and shows the status text only while it is INVISIBLE, the state barcodeResult
		// leaves it in; its first state comes from the layout.
		if (mStatusTextView.getVisibility() == View.INVISIBLE) {
			final Rect rect = mBarcodeView.getBarcodeView().getFramingRect();
			mStatusTextView.setY(rect.bottom);
			mStatusTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getScreenName() {
		return "scan_barcode";
	}
}
