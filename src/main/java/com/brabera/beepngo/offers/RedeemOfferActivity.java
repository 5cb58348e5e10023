/*
 * Drives the redemption of one stored offer. A CursorLoader reads the offer together with its
 * retailer locations. handleRedeemAction then picks the next step from the offer's redeem action:
 * open a URL, ask for a retailer location, fetch or pick a code, warn about one-time use, or show
 * the code at checkout. Each step that waits for the user or the server stores what it got in
 * offerData or the retailer fields and calls handleRedeemAction again, so the flow advances until
 * a step finishes the activity. The mutable fields, with offerData as JSON, go into the instance
 * state, and the loader only starts when no offerData was restored.
 */
package com.brabera.beepngo.offers;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.geofence.GeoUtils;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.showatcheckout.OfferShowAtCheckoutActivity;
import com.brabera.beepngo.sync.GsonHolder;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.RoundedBitmapDrawable;
import com.brabera.beepngo.utils.countly.OfferPathStruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;

/**
 * Listens to its own loader, the code-fetching task fragment and its dialogs, so every
 * asynchronous step reports back here and re-enters the redeem flow.
 */
public class RedeemOfferActivity extends AppCompatActivity implements
	LoaderManager.LoaderCallbacks<Cursor>,
	SupportTaskWatcher,
	BaseDialogFragment.DialogResultListener {
	private static final Logger logger = LoggerFactory.getLogger(RedeemOfferActivity.class);

	/**
	 * Request codes told apart in onActivityResult: the checkout screen's result is passed
	 * through, and the retailer chooser's result sets the location.
	 */
	private static final int REQUEST_NEXT_OFFER = 1002;
	private static final int REQUEST_RETAILER_CHOOSER = 1001;

	/**
	 * Extra keys are prefixed with the class name so they cannot collide with other extras in the
	 * same intent.
	 */
	private static final String EXTRA_OFFER_ID = RedeemOfferActivity.class.getName() + "_EXTRA_OFFER_ID";
	private static final String EXTRA_OFFER_PATH_STRUCT = RedeemOfferActivity.class.getName() + "_EXTRA_OFFER_PATH_STRUCT";
	private static final String EXTRA_ALLOW_MULTI_BEAM = RedeemOfferActivity.class.getName() + "_EXTRA_ALLOW_MULTI_BEAM";
	private static final String EXTRA_SKIP_WARNING = RedeemOfferActivity.class.getName() + "_EXTRA_SKIP_WARNING";

	/**
	 * Instance-state keys; each mutable field below has one, so a recreated activity continues
	 * where it was.
	 */
	private static final String SAVE_STATE_OFFER_DATA = RedeemOfferActivity.class.getName() + ".SAVE_STATE_OFFER_DATA_JSON";
	private static final String SAVE_STATE_BARCODE_COUNTER = RedeemOfferActivity.class.getName() + ".SAVE_STATE_BARCODE_COUNTER_CURRENT";
	private static final String SAVE_STATE_OFFER_FROM = RedeemOfferActivity.class.getName() + ".SAVE_STATE_OFFER_FROM";
	private static final String SAVE_STATE_RETAILER_ID = RedeemOfferActivity.class.getName() + ".SAVE_STATE_REDEEM_RETAILER_ID";
	private static final String SAVE_STATE_LOCATION_ID = RedeemOfferActivity.class.getName() + ".SAVE_STATE_REDEEM_LOCATION_ID";

	private static final String SAVE_STATE_LOCATION_COUNT = RedeemOfferActivity.class.getName() + ".SAVE_STATE_LOCATION_COUNT";
	private static final String SAVE_STATE_AGREED_ONETIME_USE = RedeemOfferActivity.class.getName() + ".SAVE_STATE_AGREED_ONETIME_USE";

	private static final String SAVE_STATE_CLOSEST_LOCATION_DISTANCE = RedeemOfferActivity.class.getName() + ".SAVE_STATE_CLOSEST_LOCATION_DISTANCE";

	/**
	 * minimumNextOfferTitle travels under EXTRA_ALLOW_MULTI_BEAM; when non-empty, the checkout
	 * screen gets quick-next enabled with that title. skipWarning true suppresses the one-time-use
	 * warning dialog.
	 */
	public static Intent createIntent(Context context, long offerId, OfferPathStruct offerPathStruct, String minimumNextOfferTitle, boolean skipWarning) {
		Intent i = new Intent(context, RedeemOfferActivity.class);
		i.putExtra(EXTRA_OFFER_ID, offerId);
		i.putExtra(EXTRA_OFFER_PATH_STRUCT, offerPathStruct);
		i.putExtra(EXTRA_ALLOW_MULTI_BEAM, minimumNextOfferTitle);
		i.putExtra(EXTRA_SKIP_WARNING, skipWarning);
		return i;
	}

	/**
	 * Local row id of the offer, read from the intent; 0 when the extra is missing.
	 */
	private long offerId;

	@Nullable
	private OfferPathStruct offerPath;
	/**
	 * Null until the loader has built it or it was restored from JSON; its code is replaced as
	 * codes arrive from the picker or the server.
	 */
	private OfferData offerData;

	// restored state variables
	int barcodeCounter;
	/**
	 * Subtitle for the checkout screen: manufacturer name, else brand name, else the retailer name
	 * when the offer has exactly one retailer, or the retailer chosen in the picker dialog.
	 */
	String brandName;
	/**
	 * Retailer and location used for the code; values of 0 or less mean none chosen yet, which
	 * sends a multi-location showCode offer to the retailer chooser.
	 */
	long retailerId;
	long retailerLocationId;
	/**
	 * How many locations with a server id are valid for this offer. Used to decide whether the retailer
	 * chooser has to be shown.
	 */
	int locationCount;
	/**
	 * Whether the user agreed to the one-time use warning in this activity instance.
	 */
	boolean agreedOnetimeUse;
	/**
	 * Meters from the last known device location to the nearest offer location with a server id;
	 * null when no such location was loaded. Passed to the out-of-bounds warning.
	 */
	private Double closestLocationDistance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String offerDataJson = null;
		if (savedInstanceState != null) {
			offerDataJson = savedInstanceState.getString(SAVE_STATE_OFFER_DATA);
			barcodeCounter = savedInstanceState.getInt(SAVE_STATE_BARCODE_COUNTER);
			brandName = savedInstanceState.getString(SAVE_STATE_OFFER_FROM);
			retailerId = savedInstanceState.getLong(SAVE_STATE_RETAILER_ID);
			retailerLocationId = savedInstanceState.getLong(SAVE_STATE_LOCATION_ID);
			locationCount = savedInstanceState.getInt(SAVE_STATE_LOCATION_COUNT);
			agreedOnetimeUse = savedInstanceState.getBoolean(SAVE_STATE_AGREED_ONETIME_USE);
			// The key is only written when the distance was non-null, so its absence restores null
			// rather than 0.
			if (savedInstanceState.containsKey(SAVE_STATE_CLOSEST_LOCATION_DISTANCE)) {
				closestLocationDistance = savedInstanceState.getDouble(SAVE_STATE_CLOSEST_LOCATION_DISTANCE);
			}
		}
		if (offerDataJson != null) {
			offerData = GsonHolder.getGson().fromJson(offerDataJson, OfferData.class);
		}

		offerId = getIntent().getLongExtra(EXTRA_OFFER_ID, 0);
		offerPath = getIntent().getParcelableExtra(EXTRA_OFFER_PATH_STRUCT);

		// A restored offerData means the flow already ran, so the loader is skipped and
		// handleRedeemAction is not started a second time.
		if (offerData == null) {
			getLoaderManager().initLoader(0, null, this);
		}
	}

	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		String offerDataJson = null;
		if (offerData != null) {
			offerDataJson = GsonHolder.getGson().toJson(offerData);
		}
		bundle.putString(SAVE_STATE_OFFER_DATA, offerDataJson);
		bundle.putInt(SAVE_STATE_BARCODE_COUNTER, barcodeCounter);
		bundle.putString(SAVE_STATE_OFFER_FROM, brandName);
		bundle.putLong(SAVE_STATE_RETAILER_ID, retailerId);
		bundle.putLong(SAVE_STATE_LOCATION_ID, retailerLocationId);
		bundle.putInt(SAVE_STATE_LOCATION_COUNT, locationCount);
		bundle.putBoolean(SAVE_STATE_AGREED_ONETIME_USE, agreedOnetimeUse);
		if (closestLocationDistance != null) {
			bundle.putDouble(SAVE_STATE_CLOSEST_LOCATION_DISTANCE, closestLocationDistance);
		}
	}

	/**
	 * Central dispatcher, called after loading and again after each asynchronous step. It decides
	 * what to do next from the redeem action and from which pieces are still missing: the code,
	 * the chosen location, or consent to the warning.
	 */
	private void handleRedeemAction() {
		switch (offerData.getRedeemAction().getAction()) {
			case openURL:
				// The URL opens directly; no code is needed.
				OfferUtils.openOnlineOffer(this, offerData.getExtUrl(), offerId, offerPath);
			 	finish();
				break;
			case openURLWithCode:
				// Without a code, one is fetched first. That path ends by calling back here, and
				// since the code now exists, the else branch copies it to the clipboard and opens
				// the URL.
				if (offerData.getCode() == null) {
					handleCodeMethod();
				} else {
					OfferDetailsDecorator.copyToClipboard(this, offerData.getCode().getData());
					showCopiedToast();
					OfferUtils.openOnlineOffer(this, offerData.getExtUrl(), offerId, offerPath);
					finish();
				}
				break;
			case showCode:
				if (offerData.getCode() == null) {
					// An offer valid at several locations needs a specific retailer and location
					// before a code can be fetched; the chooser's result re-enters this method.
					if (locationCount > 1 && (retailerLocationId <= 0 || retailerId <= 0)) {
						Intent intent = new Intent(this, RetailersActivity.class);
						intent.putExtra("L_OFFER_LOCAL_ID", offerId);
						startActivityForResult(intent, REQUEST_RETAILER_CHOOSER);
					} else {
						handleCodeMethod();
					}
				} else {
					// The warning shows once per activity instance unless the caller asked to skip
					// it. A null dialog from createOutOfBoundsDialog means no warning applies, and
					// the code is shown at once.
					if (!agreedOnetimeUse && !getIntent().getBooleanExtra(EXTRA_SKIP_WARNING, false)) {
						BasicDialog dialog = OfferUtils.createOutOfBoundsDialog(offerData.getMaxUse(), closestLocationDistance);
						if (dialog != null) {
							dialog.showForResult(this, "beam_special_offer_dialog");
							// Leaves the switch while the dialog is open; a positive answer sets
							// agreedOnetimeUse and re-enters.
							break;
						}
					}
					showCodeAtCheckout();
				}
				break;
			case none:
				finish();
				break;
			default:
				throw new RuntimeException("Unhandled redeem action " + offerData.getRedeemAction().getAction());
		}
	}

	/**
	 * Gets a code according to the code method. The retailer picker supplies a barcode, and
	 * retailerLocation fetches a text code from the server for the chosen retailer and location.
	 * none shows the error dialog, whose dismissal finishes the activity.
	 */
	private void handleCodeMethod() {
		OfferData.RedeemAction.CodeMethod codeMethod = offerData.getRedeemAction().getCodeMethod();
		if (codeMethod == null) {
			// Priority 5 is the Android warning level; with no code method there is no way to get
			// a code, so the activity ends.
			Crashlytics.log(5, logger.getName(), "No CodeMethod for offer " + offerData.getId());
			finish();
		}
		else {
			switch (codeMethod) {
				case retailer:
					showRetailerPicker();
					break;
				case retailerLocation:
					// The progress dialog stays up until onSupportTaskFragmentReady sees the
					// task's result and dismisses it.
					DialogHelper.showProgressDialog(getSupportFragmentManager(), R.string.text_get_offer_code);
					GetOfferCodeAsyncTaskFragment getOfferCodeAsyncTaskFragment = GetOfferCodeAsyncTaskFragment.newInstance(offerId, retailerId, retailerLocationId);
					getOfferCodeAsyncTaskFragment.show(this, "ASYNC_TASK_GET_CODE");
					break;
				case none:
					showCodeErrorDialog(null);
					break;
				default:
					throw new RuntimeException("Unhandled code method " + offerData.getRedeemAction().getCodeMethod());
			}
		}
	}

	/**
	 * Starts the checkout screen for the current code. For a code with a counter, the next counter
	 * value is first formatted into the code data and persisted, and the result is shown instead
	 * of the stored code.
	 */
	private void showCodeAtCheckout() {
		OfferType offerType = OfferType.fromProtocolValue(offerData.getType());
		Code offerCode = offerData.getCode();
		String codeData = offerCode == null ? null : offerData.getCode().getData();

		if (offerCode.isHasCounter()) {
			if (offerCode == null
				|| offerCode.getCounterPositionStart() == null
				|| offerCode.getCounterPositionStart() < 0
				|| offerCode.getCounterPositionEnd() == null
				|| offerCode.getCounterPositionEnd() < 0
				|| offerCode.getCounterStart() == null
				|| offerCode.getCounterStart() < 0
				|| offerCode.getCounterEnd() == null
				|| offerCode.getCounterEnd() < 0
				|| offerCode.getCounterStart() > offerCode.getCounterEnd()
				|| codeData == null || offerCode.getCounterPositionStart() > codeData.length()
				) {
				Crashlytics.log(5, logger.getName(), "Invalid openloop barcode metadata for offer " + offerData.getId());
				Toast.makeText(this, R.string.bad_openloop_barcode_data, Toast.LENGTH_LONG).show();
				return; // error
			}

			Code codeToShow = new Code(offerCode);

			// offer has an active counter, so we now need to compute the proper barcode/digit
			if (barcodeCounter >= 0 && barcodeCounter >= codeToShow.getCounterStart()) {
				barcodeCounter += 1;
			} else {
				// first usage -- "latch" our barcode counter to the start value since we're using this offer
				barcodeCounter = codeToShow.getCounterStart();
			}

			// Only GS1-Databar codes stop at the counter end: with end 9, a counter that has
			// reached 10 shows a toast and nothing else. Other symbologies keep counting.
			if ("GS1-Databar".equalsIgnoreCase(offerData.getCode().getSymbology())
				&& barcodeCounter > codeToShow.getCounterEnd()) {
				// out of uses!  don't show anything
				Toast.makeText(this, R.string.openloop_too_many_redeems_error, Toast.LENGTH_LONG).show();
				return;
			}

			// Replaces the counter positions of the code with a zero-padded format field. Example:
			// data ABC000XYZ with positions 3 to 5 gives width 3 and the pattern ABC%03dXYZ, and
			// counter 7 formats to ABC007XYZ. The suffix is only appended when characters follow
			// the counter field.
			StringBuilder pattern = new StringBuilder(codeData.substring(0, codeToShow.getCounterPositionStart()));
			int counterWidth = codeToShow.getCounterPositionEnd() - codeToShow.getCounterPositionStart() + 1;
			pattern.append("%0").append(counterWidth).append('d');
			if (codeData.length() > codeToShow.getCounterPositionStart() + counterWidth) {
				pattern.append(codeData.substring(codeToShow.getCounterPositionStart() + counterWidth, codeData.length()));
			}

			// Locale.US keeps the formatted digits ASCII whatever the device locale.
			codeToShow.setData(String.format(Locale.US, pattern.toString(), barcodeCounter));

			// update the barcode counter in the database
			final ContentValues values = new ContentValues();
			values.put("barcode_counter_current", barcodeCounter);
			final ContentResolver resolver = getContentResolver();
			final long localOfferId = this.offerId;
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					Uri uri = ContentUris.withAppendedId(BeepNGoProviderContract.OfferTable.CONTENT_URI, localOfferId);
					resolver.update(uri, values, null, null);
				}
			});

			// replace offerCode with our copy
			offerCode = codeToShow;
		}

		OfferShowAtCheckoutActivity.OfferShowAtCheckoutBuilder builder =
			new OfferShowAtCheckoutActivity.OfferShowAtCheckoutBuilder(this);
		builder.setCode(offerCode);

		String checkoutOfferImageUrl;
		// Thumbnail layouts prefer the regular image and other layouts the HD one, each falling
		// back to the other when blank; with both blank no image is set.
		if (LayoutType.THUMBNAIL.protocolValue.equals(offerData.getLayoutType())) {
			checkoutOfferImageUrl = StringUtils.defaultIfBlank(offerData.getImageUrl(), offerData.getHdImageUrl());
		} else {
			checkoutOfferImageUrl = StringUtils.defaultIfBlank(offerData.getHdImageUrl(), offerData.getImageUrl());
		}

		if (StringUtils.isNotEmpty(checkoutOfferImageUrl)) {
			builder.setImageUri(Uri.parse(checkoutOfferImageUrl));
		}
		builder.setTitle(offerData.getTitle());
		builder.setSubtitle(this.brandName);
		builder.setItemId(offerId);
		builder.setItemServerId(offerData.getId());
		builder.setRedeemedRetailerId(retailerId);
		builder.setExpiry(offerData.getExpiry());
		// The hidden flag is read from offerData's code, not from the counter-adjusted codeToShow.
		builder.setHidden(offerData.getCode().isHidden());

		String minimumNextOfferTitle = getIntent().getStringExtra(EXTRA_ALLOW_MULTI_BEAM);
		if (!TextUtils.isEmpty(minimumNextOfferTitle)) {
			builder.setQuickNextEnabled(true);
			builder.setNextOfferTitle(minimumNextOfferTitle);
		}

		// Retailer, retailer beam and retailer code offers share one label; types not listed leave
		// the coupon type null.
		String couponType = null;
		if (OfferType.RETAILER.equals(offerType)
			|| OfferType.RETAILER_BEAM.equals(offerType)
			|| OfferType.RETAILER_CODE.equals(offerType)) {
			couponType = getString(R.string.text_type_retailer);
		} else if (OfferType.OPENLOOP.equals(offerType)) {
			couponType = getString(R.string.text_type_mmc);
		} else if (OfferType.ONLINE.equals(offerType)) {
			couponType = getString(R.string.text_type_online);
		}

		builder.setCouponType(couponType);
		startActivityForResult(builder.build(), REQUEST_NEXT_OFFER);
	}

	/**
	 * Shows a long, vertically centered toast with a custom layout naming the copied code on a
	 * rounded, tiled footer. Requires offerData to have a code.
	 */
	private void showCopiedToast() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout_dialog_offer_pasted, null);

		TextView message = (TextView) layout.findViewById(R.id.dialog_message);
		message.setText(R.string.toast_offer_copied_clipboard);

		TextView footerMessage = (TextView) layout.findViewById(R.id.footer_message);
		footerMessage.setText(offerData.getCode().getData());

		Bitmap tileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_pattern_green);
		View footerLayout = layout.findViewById(R.id.dialog_footer_layout);
		int radius = getResources().getDimensionPixelSize(R.dimen.corner_radius);
		footerLayout.setBackground(new RoundedBitmapDrawable(tileBitmap, radius));

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A single loader whose id is ignored. Each row holds the offer columns together with one
		// retailer location's columns, ordered by location address, so the first row gives the
		// offer fields.
		return new CursorLoader(this, ContentUris.withAppendedId(BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_URI, offerId), null, null, null, "retailer_location_address");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loadOfferFromCursor(loader, data);
	}


	/**
	 * Builds offerData from the first row, counts the locations that have a server id, measures
	 * the nearest of them, and then starts the redeem flow.
	 */
	public void loadOfferFromCursor(Loader<Cursor> loader, Cursor data) {
		// An empty cursor means the offer is not stored, so there is nothing to redeem.
		if (data == null || !data.moveToFirst()) {
			// offer not found
			finish();
			return;
		}

		// A loader can deliver a cursor again; returning here keeps a second delivery from
		// starting the redeem flow twice.
		if (offerData != null) {
			return;
		}

		offerData = new OfferData();
		offerData.setId(CursorUtils.getString(data, "offer_id"));
		offerData.setType(CursorUtils.getString(data, "offer_type"));
		offerData.setClipAction(OfferCursorReader.buildClipAction(data));
		offerData.setCode(OfferCursorReader.buildCode(data));
		// buildRedeemAction receives the code built on the line above, so these two lines must
		// stay in this order.
		offerData.setRedeemAction(OfferCursorReader.buildRedeemAction(data, offerData.getCode()));
		offerData.setExtUrl(CursorUtils.getString(data, "ext_url"));
		offerData.setMaxUse(CursorUtils.getInteger(data, "max_use"));
		offerData.setHdImageUrl(CursorUtils.getString(data, "hd_image_url"));
		offerData.setImageUrl(CursorUtils.getString(data, "image_url"));
		offerData.setTitle(CursorUtils.getString(data, "title"));
		offerData.setExpiry(CursorUtils.getLong(data, "expiry"));
		offerData.setLayoutType(CursorUtils.getString(data, "layout_type"));
		this.barcodeCounter = CursorUtils.getInteger(data, "barcode_counter_current");
		this.brandName = StringUtils.defaultIfBlank(
			CursorUtils.getString(data, "manufacturer_name"),
			CursorUtils.getString(data, "brand_name")
		);
		if (StringUtils.isEmpty(this.brandName) &&
			CursorUtils.getInt(data, "retailer_count", 0) == 1) {
			this.brandName = CursorUtils.getString(data, "retailer_name");
		}
		locationCount = 0;
		// The last known location may be null; then geoScale stays null and no distance is
		// measured.
		final LocationServiceConnectionManager connectionManager = LocationServiceConnectionManager.getInstance(this);
		Location location = connectionManager.getLastKnownLocation();

		GeoUtils.GeoScale geoScale = null;
		LatLng currentLocation = null;
		if (location != null) {
			geoScale = GeoUtils.createScale(location.getLatitude());
			currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
		}

		// The first row's retailer and location are read before the loop moves the cursor; they
		// are used only when at most one location counts.
		long firstRetailerId = CursorUtils.getLong(data, "retailer_id");
		long firstLocationId = CursorUtils.getLong(data, "retailer_location_id");

		final int retailerLocationLatitude = data.getColumnIndexOrThrow("retailer_location_latitude");
		final int retailerLocationLongitude = data.getColumnIndexOrThrow("retailer_location_longitude");
		final int retailerLocationServerId = data.getColumnIndexOrThrow("retailer_location_server_id");

		// Starts at Double.MAX_VALUE so the first distance replaces it. If locations count but no
		// device location is known, it stays Double.MAX_VALUE and is stored as such.
		double closestDistance = Double.MAX_VALUE;
		do {
			String locationServerId = data.getString(retailerLocationServerId);
			// count only locations that have a server id
			if (!TextUtils.isEmpty(locationServerId)) {
				++locationCount;
				if (geoScale != null) {
					closestDistance = Math.min(
						closestDistance,
						GeoUtils.distanceMeters(
							geoScale,
							currentLocation,
							new LatLng(
								data.getDouble(retailerLocationLatitude),
								data.getDouble(retailerLocationLongitude))
						)
					);
				}
			}
		} while (data.moveToNext());

		if (locationCount > 0) {
			closestLocationDistance = closestDistance;
		}

		// With zero or one location there is nothing to choose, so the first row's ids are used
		// and the chooser is never shown.
		if (locationCount <= 1) {
			retailerId = firstRetailerId;
			retailerLocationId = firstLocationId;
		}

		handleRedeemAction();
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle result) {
		// Consent is recorded before re-entering, so the warning is not shown again in this
		// instance.
		if (tag.equals("beam_special_offer_dialog") && which == Dialog.BUTTON_POSITIVE) {
			agreedOnetimeUse = true;
			handleRedeemAction();
		} else if ("retailer_picker_dialog".equals(tag) && which == Dialog.BUTTON_POSITIVE) {
			brandName = result.getString("RESULT_S_RETAILER_NAME");
			Code code = new Code();
			code.setData(result.getString("RESULT_S_BARCODE_DATA"));
			code.setSymbology(result.getString("RESULT_S_BARCODE_TYPE"));
			code.setType(Code.Type.barcode);

			offerData.setCode(code);

			handleRedeemAction();
		}
	}

	@Override
	public void onDialogDismiss(DialogInterface dialog, String tag, Bundle result) {
		// Dismissing any of these dialogs ends the activity; the warning only when not agreed, and
		// the retailer picker only when no retailer's code was picked, since a pick goes on to the
		// warning or the checkout.
		if ((tag.equals("beam_special_offer_dialog") && !agreedOnetimeUse)
			|| tag.equals("showing_offer_code_trouble_dialog")
			|| (tag.equals("retailer_picker_dialog") && offerData.getCode() == null)) {
			finish();
		}
	}

	/**
	 * Called by the code-fetching task fragment, possibly before the task has a result; the null
	 * check filters that case out.
	 */
	@Override
	public void onSupportTaskFragmentReady(AsyncTaskSupportFragment supportTaskFragment) {
		final GetOfferCodeAsyncTaskFragment asyncTaskFragment = (GetOfferCodeAsyncTaskFragment) supportTaskFragment;
		final Boolean success = asyncTaskFragment.getSuccess();
		if (success == null) return; // task not finished yet
		final Fragment progressDialog = getSupportFragmentManager().findFragmentByTag("progress_dialog");
		if (progressDialog instanceof RoundedProgressDialogFragment) {
			((RoundedProgressDialogFragment)progressDialog).dismiss();
		}

		// Removing the task fragment keeps the same result from being delivered again.
		supportTaskFragment.remove(getSupportFragmentManager());

		// A fetched code is plain text; storing it and re-entering lets handleRedeemAction
		// continue with the code in place.
		if (success) {

			Code code = new Code();
			code.setData(asyncTaskFragment.getOfferCode());
			code.setType(Code.Type.text);

			offerData.setCode(code);

			handleRedeemAction();
		} else {
			showCodeErrorDialog(asyncTaskFragment.getServerError());
		}
	}

	/**
	 * Uses the server's message when it is non-blank, else a generic failure string. The dialog's
	 * tag makes its dismissal finish the activity.
	 */
	private void showCodeErrorDialog(BraberaServerErrorException serverError) {
		String errorMessage = (serverError != null && StringUtils.isNotBlank(serverError.errorMessage))
			? serverError.errorMessage
			: getString(OfferUtils.getOfferCodeFailedMessage(this));
		BasicDialog basicDialog = new BasicDialog();
		basicDialog.setButtonType(BasicDialog.DialogButtonType.CLOSE);
		basicDialog.setTitleAndMessage(R.string.error_title_cant_get_offer_code, errorMessage);
		basicDialog.show(getSupportFragmentManager(), "showing_offer_code_trouble_dialog");
	}

	private void showRetailerPicker() {
		RetailerPickerDialogFragment fragment = new RetailerPickerDialogFragment();
		// The second argument is true only when the offer's maxUse is exactly 1.
		fragment.configure(offerId, offerData.getMaxUse() == 1);
		fragment.showForResult(this, "retailer_picker_dialog");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_RETAILER_CHOOSER) {
			if (resultCode == Activity.RESULT_OK) {
				// set the retailer/location we're using
				retailerId = data.getLongExtra("retailer_id", -1);
				retailerLocationId = data.getLongExtra("retailer_location_id", -1);

				// resume handling of the INITIAL redeem action -- so that a code is handed out
				// to the specific retailer/location the user chose
				handleRedeemAction();
			} else {
				// Cancelling the chooser ends the activity, since no location was chosen to fetch
				// a code for.
				finish();
			}
		}

		// Passes the checkout screen's result code and data through to this activity's caller,
		// then closes.
		if (requestCode == REQUEST_NEXT_OFFER) {
			setResult(resultCode, data);
			finish();
		}
	}

}
