/*
 * Shows the cards and retailers an offer can be clipped to, and starts the clip. onCreate starts a
 * cursor loader over the offer's retailer and card rows, and onLoadFinished sorts each row into
 * the card list or the retailer list through addClipItem, then sets the message and subtitles.
 * Tapping a card row sends the clip request through the OfferActionHandler, while tapping a
 * retailer row opens card creation. The clipping task reports back through
 * onSupportTaskFragmentReady, which shows a success or failure dialog, and dismissing the success
 * dialog closes the activity.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.cards.AddCardActivity;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.fragments.MemberOfferClippingAsyncTaskFragment;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.fragments.dialogs.RoundedSuccessFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.brabera.beepngo.utils.countly.OfferPathStruct;

@Measured(openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out, closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class ClipToCardActivity extends MaterialDesignToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, SupportTaskWatcher {

	private static final Logger logger = LoggerFactory.getLogger(ClipToCardActivity.class);

	@Bind(R.id.list_cards)
	LinearLayout mCardListView;
	@Bind(R.id.list_retailers)
	LinearLayout mRetailerListView;
	@Bind(R.id.text_msg)
	TextView mMessageTextView;
	@Bind(R.id.sub_title_card)
	View mCardSubTitle;
	@Bind(R.id.sub_title_retailer)
	View mRetailerSubTitle;

	/**
	 * Created once in onCreate and used by onClick to send the clip request for a tapped card row.
	 */
	private OfferActionHandler clipper;

	/**
	 * The three extras are read back by getOfferRowId, getOfferType and getOfferPathStruct under
	 * the same keys.
	 */
	public static Intent createIntent(Context context, long offerRowId, OfferType offerType, OfferPathStruct pathStruct) {
		Intent intent = new Intent(context, ClipToCardActivity.class);
		intent.putExtra("EXTRA_OFFER_ROW_ID", offerRowId);
		intent.putExtra("EXTRA_OFFER_TYPE", offerType);
		intent.putExtra("EXTRA_OFFER_PATH_STRUCT", pathStruct);
		return intent;
	}

	/**
	 * Returns 0 when the extra is absent, and the loader then selects rows with offer_id 0.
	 */
	public long getOfferRowId() {
		return getIntent().getLongExtra("EXTRA_OFFER_ROW_ID", 0L);
	}

	public OfferPathStruct getOfferPathStruct() {
		return getIntent().getParcelableExtra("EXTRA_OFFER_PATH_STRUCT");
	}

	public OfferType getOfferType() {
		return (OfferType) getIntent().getSerializableExtra("EXTRA_OFFER_TYPE");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_to_card);
		// Fills the @Bind fields through ClipToCardActivity$$ViewBinder; they must be set before
		// the loader callbacks use the list views.
		ButterKnife.bind(this);

		clipper = new OfferActionHandler(this, this, getOfferPathStruct(), -1L);
		// Loader id 9 takes no arguments because onCreateLoader reads the offer id from the
		// intent; an existing loader with this id is reused rather than restarted.
		getSupportLoaderManager().initLoader(9, null, this);
	}

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	public void onDialogDismiss(DialogInterface dialog, String tag, Bundle callbackArgs) {
		// Only the success dialog, shown under this tag by onSupportTaskFragmentReady, ends the
		// activity; other dialogs leave it open.
		if ("SAVE_OFFER_SUCCESS_DIALOG".equals(tag)) {
			finish();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects this offer's rows, sorted by card name and then retailer name with locale-aware
		// collation, so both lists come out in that order.
		final String selection = "offer_id=?";
		final String[] selectionArgs = new String[]{Long.toString(getOfferRowId())};
		return new TimeoutCursorLoader(this, BeepNGoProviderContract.OfferRetailerCardsView.CONTENT_URI, null,
				selection, selectionArgs,
				"card_name COLLATE LOCALIZED,retailer_name COLLATE LOCALIZED");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Both lists are rebuilt from scratch on each load, so a reload does not duplicate rows.
		mCardListView.removeAllViews();
		mRetailerListView.removeAllViews();
		// With a null or empty cursor the lists stay empty and the message and subtitles keep
		// whatever they showed before.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// When retailer_verified has no value it counts as "0", so that row goes to
					// the retailer list.
					final boolean verified = "1".equals(CursorUtils.getStringOrDefault(cursor,
							"retailer_verified", "0"));
					final String cardId = CursorUtils.getString(cursor, "card_id");
					final ViewHolder viewHolder = new ViewHolder(
							CursorUtils.getLong(cursor, "card_id"),
							CursorUtils.getLong(cursor, "retailer_id"),
							CursorUtils.getString(cursor, "card_server_id"));
					// Verified retailers with an existing card go to the card list, the rest to the retailer list
					if (verified && org.apache.commons.lang3.StringUtils.isNotBlank(cardId)) {
						Uri uri = CardUtils.chooseFrontImageUriFromString(this,
								CursorUtils.getInt(cursor, "card_type"),
								CursorUtils.getBoolean(cursor, "has_custom_front_image"),
								CursorUtils.getString(cursor, "card_image_url"),
								CursorUtils.getString(cursor, "retailer_card_image_url"),
								CursorUtils.getString(cursor, "retailer_gift_card_image_url")
						);
						String cardName = CardUtils.orDefault(CursorUtils.getString(cursor, "card_name"),
								CursorUtils.getString(cursor, "retailer_name"));
						addClipItem(mCardListView, CommonUtils.withFileScheme(uri), cardName, viewHolder);
					} else {
						final String logoUrl = CursorUtils.getString(cursor, "retailer_logo_url");
						// A null logo URL passes a null Uri to the image load.
						addClipItem(mRetailerListView, logoUrl != null ? Uri.parse(logoUrl) : null,
								CursorUtils.getString(cursor, "retailer_name"), viewHolder);
					}
				} while (cursor.moveToNext());
				updateMessageAndSubTitles();
			}
		}
	}

	/**
	 * No cursor reference is kept after onLoadFinished, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onSupportTaskFragmentReady(AsyncTaskSupportFragment asyncTask) {
		logger.debug("onAsyncTaskStateChanged");

		if (asyncTask instanceof MemberOfferClippingAsyncTaskFragment) {
			MemberOfferClippingAsyncTaskFragment braberaServerAsyncFragment = (MemberOfferClippingAsyncTaskFragment) asyncTask;
			Boolean result = braberaServerAsyncFragment.getClipResult();
			boolean isAddingOffer = braberaServerAsyncFragment.isClipRequest();
			String cardName = braberaServerAsyncFragment.getCardName();
			// Acts only once the task holds a result and the activity is alive; the progress
			// dialog is dismissed and the task fragment removed before any result dialog is shown.
			if (result != null && isAlive()) {
				Fragment f = getSupportFragmentManager().findFragmentByTag("progress_dialog");
				if (f instanceof RoundedProgressDialogFragment) {
					((RoundedProgressDialogFragment) f).dismiss();
				}
				asyncTask.remove(getSupportFragmentManager());
				boolean success = result ^ isAddingOffer;
				if (result) {
					String addCardMessage;
					int format;
					// For a clip, a non-empty confirmation message from the task is shown through
					// param_fmt; otherwise the card name fills the save text. A removal uses the
					// remove text with the card name.
					if (isAddingOffer) {
						addCardMessage = braberaServerAsyncFragment.getConfirmationMessage();
						if (TextUtils.isEmpty(addCardMessage)) {
							addCardMessage = cardName;
							format = R.string.text_save_save_to_card_offer;
						} else {
							format = R.string.param_fmt;
						}
					} else {
						format = R.string.text_remove_save_to_card_offer;
						addCardMessage = cardName;
					}
					RoundedSuccessFragment roundedSuccessFragment = new RoundedSuccessFragment();
					roundedSuccessFragment.configure(
							"offer_saved_success_dialog",
							R.layout.layout_dialog_add_card_success,
							format,
							true,
							0,
							addCardMessage
					);
					// This tag is what onDialogDismiss checks to finish the activity.
					roundedSuccessFragment.show(getSupportFragmentManager(), "SAVE_OFFER_SUCCESS_DIALOG");
				} else {
					// The error text is the server's message if it is non-empty; otherwise
					// OfferUtils gives a default for the clip or removal and the offer type.
					BraberaServerErrorException braberaServerErrorException = braberaServerAsyncFragment.getServerError();
					String errorMessage = null;
					if (braberaServerErrorException != null) {
						String msgFromServer = braberaServerErrorException.errorMessage;
						if (!TextUtils.isEmpty(msgFromServer)) {
							errorMessage = msgFromServer;
						}
					}
					if (errorMessage == null) {
						errorMessage = OfferUtils.getClipMessage(this, isAddingOffer, getOfferType());
					}

					DialogHelper.showSaveToCardFailedDialog(getSupportFragmentManager(), new String[]{errorMessage});
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Each row's tag is the ViewHolder set in addClipItem, and the row's parent tells which
		// list it belongs to.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (mCardListView.equals(view.getParent())) {
			// Card rows with a blank server id do nothing when tapped.
			if (org.apache.commons.lang3.StringUtils.isNotBlank(holder.cardServerId)) {
				clipper.clipMemberOffer(getOfferRowId(), holder.cardId, getOfferType());
			}
		} else if (mRetailerListView.equals(view.getParent())) {
			// Retailer rows open AddCardActivity for that retailer with request code 125.
			startActivityForResult(AddCardActivity.createIntent(this, 1, holder.retailerId), 125);
		}
	}

	private void updateMessageAndSubTitles() {
		// Example: 2 cards and 3 retailers give min 2, so both subtitles show; 2 cards and 0
		// retailers give min 0 and fall to the card-only message. The last branch covers lists
		// with only retailers, since it runs only after a load with rows.
		if (Math.min(mCardListView.getChildCount(), mRetailerListView.getChildCount()) > 0) {
			mMessageTextView.setText(R.string.text_save2card_msg_all);
			mCardSubTitle.setVisibility(View.VISIBLE);
			mRetailerSubTitle.setVisibility(View.VISIBLE);
		} else if (mCardListView.getChildCount() > 0) {
			mMessageTextView.setText(R.string.text_save2card_msg_full);
			mCardSubTitle.setVisibility(View.VISIBLE);
			mRetailerSubTitle.setVisibility(View.GONE);
		} else {
			mMessageTextView.setText(R.string.text_save2card_msg_no_card);
			mCardSubTitle.setVisibility(View.GONE);
			mRetailerSubTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates one row without attaching it, binds the given holder's icon and title to that row,
	 * then adds the row to parent. Each row needs its own holder because the holder is also the
	 * row's tag, which onClick reads.
	 */
	private void addClipItem(ViewGroup parent, Uri imageUri, String titleStr, ViewHolder holder) {
		View view;
		view = LayoutInflater.from(this).inflate(R.layout.layout_clip_to_card_item, parent, false);
		ButterKnife.bind(holder, view);

		ImageLoader.getInstance(this).getPicasso().load(imageUri).into(holder.icon);

		holder.title.setText(titleStr);
		view.setTag(holder);
		view.setOnClickListener(this);
		parent.addView(view);
	}

	/**
	 * Holds one row's ids for onClick plus that row's bound views; cardServerId decides whether a
	 * card row can be clipped.
	 */
	public class ViewHolder {
		long cardId;
		long retailerId;
		String cardServerId;

		@Bind(R.id.item_image)
		ImageView icon;
		@Bind(R.id.item_title)
		TextView title;

		ViewHolder(long cardId, long retailerId, String cardServerId) {
			this.cardId = cardId;
			this.retailerId = retailerId;
			this.cardServerId = cardServerId;
		}
	}
}
