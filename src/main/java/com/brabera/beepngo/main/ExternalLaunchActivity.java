/*
 * Turns an inbound launch request, given either as intent extras or as query parameters of a data
 * URI, into a start of MainActivity carrying a launch action and its details. onCreate maps the
 * action string to a LaunchAction and, for offer detail, retailer detail and manufacturers
 * coupons, may show LoadOfferDialogFragment instead of launching at once. That dialog hands its
 * arguments to LoadOfferAsyncTaskFragment, whose background task looks up the offer or retailer,
 * starts a sync and waits up to ten seconds when the record is missing, then sets loaded.
 * onTaskFragmentReady then builds the MainActivity intent from what was found and finishes this
 * activity; every other path starts MainActivity and finishes directly in onCreate.
 */
package com.brabera.beepngo.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bridatix.common.android.util.ui.AsyncTaskFragment;
import com.bridatix.common.android.util.ui.AsyncTaskWatcherDialogFragment;
import com.brabera.beepngo.R;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.http.sync.SyncCompleteEvent;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.main.MainActivity.LaunchAction;
import com.brabera.beepngo.offers.DirectLinkType;
import com.brabera.beepngo.offers.GetOfferDetailsService;
import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.offers.RefreshOfferCompleteEvent;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.Merchant;
import com.brabera.beepngo.utils.Offer;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.countly.OfferViewPath;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalLaunchActivity extends Activity {

	/**
	 * Extra or query parameter holding one of the ACTION_* strings below; it selects the
	 * LaunchAction through launchActions.
	 */
	private static final String KEY_ACTION = "key_action";
	/**
	 * Extra holding a parcelable OfferPathStruct; when present it takes precedence over any
	 * key_path value.
	 */
	private static final String KEY_OFFER_VIEW_PATH_STRUCT = "key_offer_view_path_struct";
	private static final Logger LOG = LoggerFactory.getLogger(ExternalLaunchActivity.class);
	
	/**
	 * Keys of the argument Bundle shared by LoadOfferDialogFragment and
	 * LoadOfferAsyncTaskFragment.
	 */
	private static final String FRAG_EXTRA_OFFER_VIEW_PATH =
			"com.brabera.beepngo.main.ExternalLaunchActivity.FRAG_EXTRA_OFFER_VIEW_PATH";

	private static final String FRAG_EXTRA_LAUNCH_ACTION =
			"com.brabera.beepngo.main.ExternalLaunchActivity.FRAG_EXTRA_LAUNCH_ACTION";

	private static final String FRAG_EXTRA_OFFER_LOOKUP_FIELD =
			"com.brabera.beepngo.main.ExternalLaunchActivity.FRAG_EXTRA_OFFER_LOOKUP_FIELD";

	private static final String FRAG_EXTRA_OFFER_LOOKUP_VALUE =
			"com.brabera.beepngo.main.ExternalLaunchActivity.FRAG_EXTRA_OFFER_LOOKUP_VALUE";

	/**
	 * Names used both as intent extras and as URI query parameters; OFFER_ID and PROMO_NAME also
	 * serve as lookup field names passed to Offer.findBy.
	 */
	private static final String OFFER_ID = "offer_id";
	private static final String CATEGORY_ID = "category_id";
	private static final String PROMO_NAME = "promo_name";
	private static final String RETAILER_ID = "retailer_id";

	private static final String ACTION_CARD = "com.brabera.beepngo.ACTION_CARD";
	private static final String ACTION_OFFERS = "com.brabera.beepngo.ACTION_OFFERS";
	private static final String ACTION_OFFER_DETAIL = "com.brabera.beepngo.ACTION_OFFER_DETAIL";
	private static final String ACTION_RETAILER_DETAIL = "com.brabera.beepngo.ACTION_RETAILER_DETAIL";
	private static final String ACTION_MANUFACTURERS_COUPONS = "com.brabera.beepngo.ACTION_MFR_COUPONS";

	/**
	 * Action string to LaunchAction; an action string not in this map leaves MainActivity launched
	 * with no action extra.
	 */
	private static final Map<String, LaunchAction> launchActions;

	static {
		launchActions = new HashMap<>();
		launchActions.put(ACTION_CARD, LaunchAction.CARDS);
		launchActions.put(ACTION_OFFERS, LaunchAction.OFFERS);
		launchActions.put(ACTION_OFFER_DETAIL, LaunchAction.OFFER_DETAIL);
		launchActions.put(ACTION_RETAILER_DETAIL, LaunchAction.RETAILER_DETAIL);
		launchActions.put(ACTION_MANUFACTURERS_COUPONS, LaunchAction.MANUFACTURERS_COUPONS);
	}

	/**
	 * Allows external clients to use {@link ExternalLaunchActivity} to construct an
	 * Intent that will launch offer details by wrapping an offer server ID into an Intent.
	 * @param id the offer server ID.
	 */
	public static Intent createOfferDetailIntent(Context context, String id, OfferPathStruct viewPath) {
		Intent intent = new Intent(context, ExternalLaunchActivity.class);
		intent.putExtra(KEY_ACTION, ACTION_OFFER_DETAIL);
		intent.putExtra(OFFER_ID, id);
		intent.putExtra(KEY_OFFER_VIEW_PATH_STRUCT, viewPath);
		return intent;
	}

	/**
	 * Adds the view path struct only to an implicit intent (no component) whose data URI has
	 * scheme and host "beepngo" and which gives no key_path in either its extras or its query. The
	 * same intent is returned, and a null intent passes through unchanged.
	 */
	public static Intent attachViewPath(Context context, Intent intent, OfferPathStruct offerPathStruct) {
		if (intent != null && intent.getComponent() == null && intent.getData() != null) {
			Uri uri = intent.getData();
			if ("beepngo".equals(uri.getScheme()) && "beepngo".equals(uri.getHost())) {
				String extraPath = intent.getStringExtra("key_path");
				String queryPath = uri.getQueryParameter("key_path");
				if (TextUtils.isEmpty(extraPath) && TextUtils.isEmpty(queryPath)) {
					intent.putExtra(KEY_OFFER_VIEW_PATH_STRUCT, offerPathStruct);
				}
			}
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts with no extras, so a missing or unknown action ends in a plain MainActivity
		// launch.
		Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
		Intent inboundIntent = getIntent();
		LOG.debug("onCreate: {}", CommonUtils.describeIntent(inboundIntent));

		String action = inboundIntent.getStringExtra(KEY_ACTION);
		String offerId = inboundIntent.getStringExtra(OFFER_ID);
		String categoryId = inboundIntent.getStringExtra(CATEGORY_ID);
		String path = inboundIntent.getStringExtra("key_path");
		String promoName = inboundIntent.getStringExtra(PROMO_NAME);
		String retailerId = inboundIntent.getStringExtra(RETAILER_ID);
		// If the action extra is empty and the intent has a data URI, all six values
		// are read again from the query, replacing extras even where they were set.
		if (StringUtils.isEmpty(action) && inboundIntent.getData() != null) {
			Uri uri = inboundIntent.getData();
			action = uri.getQueryParameter(KEY_ACTION);
			offerId = uri.getQueryParameter(OFFER_ID);
			categoryId = uri.getQueryParameter(CATEGORY_ID);
			path = uri.getQueryParameter("key_path");
			promoName = uri.getQueryParameter(PROMO_NAME);
			retailerId = uri.getQueryParameter(RETAILER_ID);
		}
		
		// Precedence: a parcelable struct extra, else key_path parsed by OfferViewPath.parse, else
		// EMAIL; an unparsable path is logged and also falls back to EMAIL.
		OfferPathStruct offerViewPathStruct;
		if (getIntent().hasExtra(KEY_OFFER_VIEW_PATH_STRUCT)) {
			offerViewPathStruct = getIntent().getParcelableExtra(KEY_OFFER_VIEW_PATH_STRUCT);
		} else {
			OfferViewPath viewPath = OfferViewPath.EMAIL;
			if (StringUtils.isNotEmpty(path)) {
				viewPath = OfferViewPath.parse(path);
				if (viewPath == null) {
					LOG.error("invalid path: {}", path);
					// set default
					viewPath = OfferViewPath.EMAIL;
				}
			}
			offerViewPathStruct = new OfferPathStruct(viewPath);
		}

		LaunchAction launchAction;
		// An empty action, or one that launchActions does not map, skips both the action extra and
		// the clear-top flag.
		if (StringUtils.isNotEmpty(action)) {
			launchAction = launchActions.get(action);
			if (launchAction != null) {
				switch (launchAction) {
					case OFFER_DETAIL: {
						// The offer ID wins over the promo name: offerId "" with promoName
						// "spring" looks up promo_name=spring. If both are empty, the code falls
						// through and launches OFFER_DETAIL with no offer.
						String lookupValue = !TextUtils.isEmpty(offerId) ? offerId : promoName;
						String lookupField = !TextUtils.isEmpty(offerId) ? OFFER_ID : PROMO_NAME;
						if (StringUtils.isNotEmpty(lookupValue)) {
							LoadOfferDialogFragment loadOfferDialog =
									newLoadOfferDialog(launchAction, lookupField, lookupValue, offerViewPathStruct);
							// Returning without finish() keeps this activity alive under the
							// dialog; the dialog finishes it once loading ends.
							loadOfferDialog.show(getFragmentManager(), "LoadOfferDialogFragment");
							return;
						}
						break;
					}
					case OFFERS: {
						if (StringUtils.isNotEmpty(categoryId)) {
							// Looks up the local row for the category's server ID; column 0 is _id
							// and column 1 is parent_id.
							Cursor categoryCursor = getContentResolver().query(
									BeepNGoProviderContract.CategoryTable.CONTENT_URI,
									new String[] {
											"_id",
											"parent_id" },
									"server_id=?",
									new String[] { categoryId }, null);
							try {
								if (categoryCursor != null && categoryCursor.moveToFirst()) {
									final long targetCategoryId;
									// use the parent category when there is one
									if (categoryCursor.isNull(1)) {
										targetCategoryId = categoryCursor.getLong(0);
									} else {
										targetCategoryId = categoryCursor.getLong(1);
									}
									// When no row matches, no category extra is added and
									// MainActivity gets only the OFFERS action.
									mainIntent.putExtra(MainActivity.launchCategoryIdExtra, targetCategoryId);
								}
							} finally {
								if (categoryCursor != null) {
									categoryCursor.close();
								}
							}
						} else {
							// Default category id 0.
							mainIntent.putExtra(MainActivity.launchCategoryIdExtra, 0);
						}
						break;
					}
					case RETAILER_DETAIL:
					{
						if (StringUtils.isNotEmpty(retailerId)) {
							String lookupValue = retailerId;
							String lookupField = "retailer_server_id";

							LoadOfferDialogFragment loadOfferDialog =
									newLoadOfferDialog(launchAction, lookupField, lookupValue, offerViewPathStruct);
							loadOfferDialog.show(getFragmentManager(), "LoadOfferDialogFragment");
							return;
						}
						break;
					}
					case MANUFACTURERS_COUPONS:
						// The load dialog runs only when no open-loop offers are stored yet;
						// otherwise MainActivity opens the coupons directly.
						if (!UserManager.getInstance(this).isHasOpenloopOffersInDb()) {
							// Offer.findBy searches the offer_type column for the open-loop
							// protocol value, so any one such offer counts as found.
							String lookupField = "offer_type";
							String lookupValue = OfferType.OPENLOOP.getProtocolValue();

							LoadOfferDialogFragment loadOfferDialog =
									newLoadOfferDialog(launchAction, lookupField, lookupValue, offerViewPathStruct);
							loadOfferDialog.show(getFragmentManager(), "LoadOfferDialogFragment");
							return;
						}
						break;
					default:
						break;
				}
				// Reached by OFFERS, by OFFER_DETAIL or RETAILER_DETAIL with no lookup value, and
				// by MANUFACTURERS_COUPONS when offers are already stored.
				mainIntent.putExtra(MainActivity.launchActionExtra, launchAction.name());
				setClearTopFlag(mainIntent, offerViewPathStruct);
			}
		}
		LOG.debug("Launching intent:{}", CommonUtils.describeIntent(mainIntent));
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Packs the lookup and view path into fragment arguments; the action is stored by name and
	 * restored with LaunchAction.valueOf in both fragments.
	 */
	private static LoadOfferDialogFragment newLoadOfferDialog(LaunchAction launchAction, String lookupField,
															  String lookupValue,
															  OfferPathStruct offerViewPathStruct) {
		LoadOfferDialogFragment loadOfferDialog = new LoadOfferDialogFragment();
		Bundle args = new Bundle();
		args.putString(FRAG_EXTRA_OFFER_LOOKUP_FIELD, lookupField);
		args.putString(FRAG_EXTRA_OFFER_LOOKUP_VALUE, lookupValue);
		args.putParcelable(FRAG_EXTRA_OFFER_VIEW_PATH, offerViewPathStruct);
		args.putString(FRAG_EXTRA_LAUNCH_ACTION, launchAction.name());
		loadOfferDialog.setArguments(args);
		return loadOfferDialog;
	}

	/**
	 * setFlags replaces every flag already on the intent with FLAG_ACTIVITY_CLEAR_TOP alone.
	 */
	private static void setClearTopFlag(Intent intent, OfferPathStruct offerViewPathStruct) {
		// bring an existing MainActivity to the top, clearing the activities above it
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * Progress dialog that shows while LoadOfferAsyncTaskFragment runs, and turns its result into
	 * a MainActivity launch.
	 */
	public static class LoadOfferDialogFragment extends AsyncTaskWatcherDialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Indeterminate, because the task reports no progress, only completion.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			String message = getString(R.string.hero_default_subtitle);
			dialog.setMessage(message);
			return dialog;
		}

		@Override
		protected AsyncTaskFragment createTaskFragment() {
			// Passes the same argument Bundle on, so the task fragment sees the lookup field,
			// value, view path and action keys written by newLoadOfferDialog.
			LoadOfferAsyncTaskFragment loadOfferAsyncTaskFragment = new LoadOfferAsyncTaskFragment();
			loadOfferAsyncTaskFragment.setArguments(getArguments());
			return loadOfferAsyncTaskFragment;
		}

		@Override
		public void onTaskFragmentReady(AsyncTaskFragment taskFragment) {
			LoadOfferAsyncTaskFragment loadOfferAsyncTaskFragment = (LoadOfferAsyncTaskFragment) taskFragment;
			// Nothing happens until the background task has set loaded.
			if (loadOfferAsyncTaskFragment.loaded) {
				// Ends the trampoline activity before MainActivity starts, so back navigation
				// doesn't return to it.
				getActivity().finish();
				dismiss();
				Intent mainIntent = new Intent(getActivity(), MainActivity.class);
				OfferPathStruct offerViewPathStructFromFrag =
						getArguments().getParcelable(FRAG_EXTRA_OFFER_VIEW_PATH);
				LaunchAction launchAction =
						LaunchAction.valueOf(getArguments().getString(FRAG_EXTRA_LAUNCH_ACTION));
				// An offer with a direct link type other than NULL and a non-empty extUrl launches
				// that URL; any other offer opens its detail. If no offer was found, even after
				// the sync, no action extra is added.
				if (LaunchAction.OFFER_DETAIL == launchAction) {
					if (loadOfferAsyncTaskFragment.offer != null) {
						Offer offer = loadOfferAsyncTaskFragment.offer;
						if (offer.directLinkType != DirectLinkType.NULL && !TextUtils.isEmpty(offer.extUrl)) {
							mainIntent.putExtra(MainActivity.launchActionExtra, LaunchAction.LAUNCH_OFFER_EXT_URL.name());
							mainIntent.putExtra(MainActivity.launchOfferExtUrlExtra, offer.extUrl);
							mainIntent.putExtra(MainActivity.launchOfferDirectLinkTypeExtra, offer.directLinkType.getProtocolValue());
						} else {
							mainIntent.putExtra(MainActivity.launchActionExtra, LaunchAction.OFFER_DETAIL.name());
						}
						mainIntent.putExtra(MainActivity.launchOfferIdExtra, loadOfferAsyncTaskFragment.offer.id);
						mainIntent.putExtra(MainActivity.launchOfferViewPathExtra, offerViewPathStructFromFrag);
					}
				} else if (LaunchAction.RETAILER_DETAIL == launchAction) {
					// A retailer that is still missing after the sync leaves the intent without an
					// action, giving a plain MainActivity launch.
					if (loadOfferAsyncTaskFragment.retailer != null) {
						mainIntent.putExtra(MainActivity.launchActionExtra, launchAction.name());
						mainIntent.putExtra(MainActivity.launchCardDetailIntentExtra, CardDetailsActivity.createRetailerCardIntent(getActivity(),
								loadOfferAsyncTaskFragment.retailer.id,
								loadOfferAsyncTaskFragment.retailer.serverId,
								loadOfferAsyncTaskFragment.retailer.logoUrl, loadOfferAsyncTaskFragment.retailer.name));
						mainIntent.putExtra(MainActivity.launchOfferViewPathExtra, offerViewPathStructFromFrag);
					}
				} else if (LaunchAction.MANUFACTURERS_COUPONS == launchAction && UserManager.getInstance(getActivity()).isHasOpenloopOffersInDb()) {
						mainIntent.putExtra(MainActivity.launchActionExtra, launchAction.name());
						mainIntent.putExtra(MainActivity.launchOfferViewPathExtra, offerViewPathStructFromFrag);
				}
				// Set on every path, including those where no action extra was added.
				setClearTopFlag(mainIntent, offerViewPathStructFromFrag);
				startActivity(mainIntent);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}
	}

	/**
	 * Runs the lookup and any sync on a background thread, then exposes the found record through
	 * its public fields.
	 */
	public static class LoadOfferAsyncTaskFragment extends AsyncTaskFragment {
		/**
		 * Compared with the ID in RefreshOfferCompleteEvent, so that only the refresh of this
		 * offer releases the wait.
		 */
		private String offerServerId; // only used for single offer sync

		/**
		 * Written on the background thread before loaded is set; read by
		 * LoadOfferDialogFragment.onTaskFragmentReady.
		 */
		public Offer offer;
		public Merchant retailer;
		public boolean loaded;

		/**
		 * Non-null only while a sync is awaited; both event handlers check it for null, so events
		 * arriving before or after a wait are ignored.
		 */
		private CountDownLatch syncLatch;

		@Override
		protected AsyncTask<Bundle, Void, Void> createTask() {
			// Taken while the fragment is attached, so the background thread never needs the
			// activity.
			final Context appContext = getActivity().getApplicationContext();
			return new AsyncTask<Bundle, Void, Void>() {

				@Override
				protected Void doInBackground(Bundle... params) {
					long startTimeMs = SystemClock.elapsedRealtime();
					String lookupValue = params[0].getString(FRAG_EXTRA_OFFER_LOOKUP_VALUE);
					String lookupField = params[0].getString(FRAG_EXTRA_OFFER_LOOKUP_FIELD);
					LaunchAction launchAction =
							LaunchAction.valueOf(params[0].getString(FRAG_EXTRA_LAUNCH_ACTION));

					Offer offer = null;
					Merchant retailer = null;

					// Retailers are looked up by server ID; lookupField is not used on this path.
					if (LaunchAction.RETAILER_DETAIL == launchAction) {
						retailer = Merchant.findByServerId(appContext, lookupValue);
						if (retailer == null) {
							// retailer isn't in db; perform a sync
							syncLatch = new CountDownLatch(1);
							LOG.debug("Retailer {} not found in local db; syncing offers", lookupValue);
							// Registers the anonymous task object, whose @Subscribe methods below
							// count down syncLatch.
							BusProvider.getInstance().register(this);
							try {
								// Starts a retailer sync and an offer sync, but only the offer
								// sync's completion event releases the latch.
								SyncManager.getInstance(appContext).syncRetailers(true);

								Intent startSyncIntent = new Intent(appContext, BraberaSyncService.class);
								startSyncIntent.setAction("com.brabera.beepngo.ACTION_SYNC_OFFERS");
								appContext.startService(startSyncIntent);

								try {
									// A timeout is not reported; the lookup below simply runs
									// again on whatever data exists by then.
									syncLatch.await(10L, TimeUnit.SECONDS);
								} catch (InterruptedException ignore) {
								}
							} finally {
								BusProvider.getInstance().unregister(this);
							}
							// Cleared so a completion event that arrives late cannot count down a
							// latch nobody waits on.
							syncLatch = null;
							retailer = Merchant.findByServerId(appContext, lookupValue);
						}
					} else {
						// Covers OFFER_DETAIL and MANUFACTURERS_COUPONS; for coupons only a
						// missing offer triggers a sync, since isInvalid is checked for offer
						// detail alone.
						offer = Offer.findBy(appContext, lookupField, lookupValue);
						// if the offer is missing, or an offer detail lacks data, sync before looking it up again
						if (offer == null || (LaunchAction.OFFER_DETAIL == launchAction && offer.isInvalid())) {
							if (offer == null) {
								LOG.debug("Offer {}={} not found in local db; syncing offers", lookupField, lookupValue);
							} else {
								LOG.debug("Offer is missing data, must perform single offer detail call.");
							}
							BusProvider.getInstance().register(this);
							try {
								// sync all offers, or refresh the single offer we have
								syncLatch = new CountDownLatch(1);
								if (offer == null) {
									Intent startSyncIntent = new Intent(appContext, BraberaSyncService.class);
									startSyncIntent.setAction("com.brabera.beepngo.ACTION_SYNC_OFFERS");
									appContext.startService(startSyncIntent);
								} else {
									// Set before the service starts, so the handler can match the
									// refresh event for this offer.
									offerServerId = offer.offerId;
									// Refreshes just this offer by its local ID instead of syncing
									// all offers.
									GetOfferDetailsService.start(appContext, offer.id, true);
								}

								try {
									// wait up to ten seconds for the sync to complete
									syncLatch.await(10L, TimeUnit.SECONDS);
								} catch (InterruptedException ignore) {
								}
							} finally {
								BusProvider.getInstance().unregister(this);
							}
							syncLatch = null;
							offer = Offer.findBy(appContext, lookupField, lookupValue);
						}
					}

					// Pads short loads: a lookup done in 300 ms sleeps 700 ms more, so the dialog
					// stays up at least one second.
					long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
					if (elapsedTimeMs < 1000L) {
						// give our 'progress' dialog at least a second to display
						try {
							Thread.sleep(1000L - elapsedTimeMs);
						} catch (InterruptedException ignore) {
						}

					}

					// Fields stay null when nothing was found, but loaded is still set, so the
					// dialog always proceeds and launches MainActivity.
					if (offer != null) {
						LoadOfferAsyncTaskFragment.this.offer = offer;
					}
					if (retailer != null) {
						LoadOfferAsyncTaskFragment.this.retailer = retailer;
					}
					loaded = true;

					// Hands the result to the watching dialog from the background thread, after
					// offer, retailer and loaded are assigned.
					deliverResult();

					return null;
				}

				@Subscribe
				public void onSyncComplete(SyncCompleteEvent event) {
					// Only the offer sync action counts; the retailer sync started above cannot
					// release the latch.
					if ("com.brabera.beepngo.ACTION_SYNC_OFFERS".equals(event.getAction())) {
						LOG.debug("Got sync complete event");
						CountDownLatch syncLatch = LoadOfferAsyncTaskFragment.this.syncLatch;
						if (syncLatch != null) {
							syncLatch.countDown();
						}
					}
				}

				@Subscribe
				public void onSingleOfferSyncComplete(RefreshOfferCompleteEvent event) {
					// Ignores refresh events for other offers, and events with no offer data.
					if (event.getOfferData() != null
							&& StringUtils.equals(event.getOfferData().getId(), offerServerId)) {
						LOG.debug(
								"Got single sync complete event. Offer server ID:"
										+ offerServerId);
						CountDownLatch syncLatch = LoadOfferAsyncTaskFragment.this.syncLatch;
						if (syncLatch != null) {
							syncLatch.countDown();
						}
					}
				}
			};
		}
	}
}
