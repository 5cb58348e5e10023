/*
 * Runs a background task that marks one or more offers as clipped or unclipped in the content
 * provider, then starts the offline clipping sync and, on a clip, reports a save to analytics.
 * Arguments come from the fragment's Bundle built by createArgs. doInBackground builds one update
 * per offer, lets OfferClipHelper add its operations to the same list, and applies everything as a
 * single batch. clipResult is set before deliverResult is called, so getClipResult reads null
 * until then.
 */
package com.brabera.beepngo.utils;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.history.OfferClipHelper;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.OfflineOfferClippingSyncService;
import com.brabera.beepngo.utils.countly.OfferAnalytics;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link android.support.v4.app.Fragment} that clips or unclips non-member offers.
 * <p>
 * To use:
 * <ol>
 * <li>Initialize args using {@link #createArgs(long,boolean)}</li>
 * <li>Once the task has finished, check {@link #getClipResult()}</li>
 * </ol>
 */
public class NonMemberOfferClippingAsyncTaskFragment extends AsyncTaskSupportFragment {

	private static final Logger LOG = LoggerFactory.getLogger(NonMemberOfferClippingAsyncTaskFragment.class);

	/**
	 * Keys are prefixed with the class name so they stay distinct from other entries in the same
	 * Bundle.
	 */
	private static final String ARGS_L_OFFER_ID = NonMemberOfferClippingAsyncTaskFragment.class.getName() + ".ARGS_L_OFFER_ID";
	private static final String ARGS_L_OFFER_IDS = NonMemberOfferClippingAsyncTaskFragment.class.getName() + ".ARGS_L_OFFER_IDS";
	private static final String ARGS_B_IS_CLIP = NonMemberOfferClippingAsyncTaskFragment.class.getName() + ".ARGS_B_IS_CLIP";

	/**
	 * Boxed so that null can mean the task has not finished.
	 */
	private Boolean clipResult;

	/**
	 * Get the result of the task
	 *
	 * @return the result of the task, or null if it has not finished
	 */
	public Boolean getClipResult() {
		return clipResult;
	}

	/**
	 * Create the Bundle of task arguments.
	 *
	 * @param offerId the offerId to clip
	 * @param isClip  if true, then clip the offerId(s) else unclip the offerId(s)
	 * @return the task arguments
	 */
	public static Bundle createArgs(long offerId, boolean isClip) {
		Bundle args = new Bundle();
		args.putLong(ARGS_L_OFFER_ID, offerId);
		args.putBoolean(ARGS_B_IS_CLIP, isClip);
		return args;
	}

	public boolean isClip() {
		// Falls back to false when the argument is missing.
		return this.getArguments().getBoolean(ARGS_B_IS_CLIP, false);
	}

	public long getOfferId() {
		// Falls back to 0 when the argument is missing, which doInBackground also treats as "no
		// single id".
		return this.getArguments().getLong(ARGS_L_OFFER_ID, 0);
	}

	@Override
	protected AsyncTask<Bundle, ?, ?> createTask() {
		// getActivity is called here, before the background work starts, so it must be attached at
		// this point.
		final Context appContext = getActivity().getApplicationContext();
		return new AsyncTask<Bundle, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Bundle... params) {
				ArrayList<ContentProviderOperation> o = new ArrayList<ContentProviderOperation>();

				long offerId = params[0].getLong(ARGS_L_OFFER_ID);
				long[] offerIds = params[0].getLongArray(ARGS_L_OFFER_IDS);
				final boolean isClip = params[0].getBoolean(ARGS_B_IS_CLIP);
				// A non-zero single id overrides the ARGS_L_OFFER_IDS array. createArgs sets only
				// the single id.
				if (offerId != 0) {
					offerIds = new long[] { offerId };
				}

				for (long id : offerIds) {
					ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
							BeepNGoProviderContract.OfferTable.CONTENT_URI, id));
					ContentValues values = new ContentValues();
					// Stored in epoch seconds. On an unclip the column is not written, so the
					// existing local_clipped_time is left as it is.
					long clippedTime = 0;
					if (isClip) {
						clippedTime = System.currentTimeMillis() / 1000;
						values.put("local_clipped_time", clippedTime);
					}
					values.put("local_user_clipped", Boolean.valueOf(isClip));
					b.withValues(values);
					// Expecting exactly one updated row makes the batch throw
					// OperationApplicationException for a missing offer, which sets clipResult to
					// false.
					b.withExpectedCount(1);
					o.add(b.build());

					OfferClipHelper.clipOffer(appContext, o, offerId, isClip, clippedTime);
				}

				try {
					// All operations are applied together. Sync and analytics run only if the
					// batch succeeds.
					BeepNGoProviderContract.applyBatch(appContext.getContentResolver(), o, LOG);
					OfflineOfferClippingSyncService.startSync(appContext);
					if (isClip) {
						OfferAnalytics.getInstance(appContext).reportOfferSave(offerId);
					}
					clipResult = true;
				} catch (OperationApplicationException e) {
					LOG.error("Failed to clip non-member offer.", e);
					clipResult = false;
				} catch (RemoteException e) {
					LOG.error("Failed to clip non-member offer.", e);
					clipResult = false;
				}
				deliverResult();
				// The return value is constant; callers get the outcome through clipResult.
				return 1;
			}
		};
	}
}
