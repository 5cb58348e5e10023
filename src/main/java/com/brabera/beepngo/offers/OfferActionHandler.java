/*
 * Handles taps on offer list cells and the results of the clipping tasks they start. onOfferClick
 * picks a path from the offer type, the holder's card count and membership. It can start a member
 * or non-member clipping task fragment. It can load the offer's cards in the background and show a
 * card picker that then starts a member clip. Or it opens the details activity. Before each clip
 * started from a tap, the clipper loader is paused and its token kept in pendingClip.
 * onClipFinished later updates the cell on screen and either hands that token to a fade-out
 * animation or releases it.
 */
package com.brabera.beepngo.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.MemberOfferClippingAsyncTaskFragment;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.NonMemberOfferClippingAsyncTaskFragment;
import com.brabera.beepngo.utils.PausableCursorLoader;
import com.brabera.beepngo.utils.countly.OfferPathStruct;

import java.util.ArrayList;

public class OfferActionHandler {
   private final FragmentActivity activity;
   /**
    * Watcher passed to every clipping fragment's show call; the host is expected to route finished
    * tasks back to onClipFinished.
    */
   private final SupportTaskWatcher taskHost;

   /**
    * Token from clipper.pause() for the clip in progress, or null when none is held. Each
    * tap-started clip cancels the previous token first, so at most one is held here.
    */
   private PausableCursorLoader.PauseToken pendingClip = null;

   public final OfferPathStruct path;

   /**
    * A value above zero means the user is a member (see isMember). It is also used as the card id
    * for direct member clips and is passed on to the details screen.
    */
   private final long memberId;
   private PausableCursorLoader clipper;
   /**
    * Loader arguments built by prepareDetails and handed unchanged to every details intent; null
    * until prepareDetails runs.
    */
   private Bundle detailsArguments;
   private RecyclerView recyclerView;

   public OfferActionHandler(FragmentActivity activity, SupportTaskWatcher taskHost,
         OfferPathStruct path, long memberId) {
      this.activity = activity;
      this.taskHost = taskHost;
      this.path = path;
      this.memberId = memberId;
   }

   public void setRecyclerView(RecyclerView value){
      recyclerView = value;
   }

   public void setClipper(PausableCursorLoader clipper) {
      this.clipper = clipper;
   }

   public void prepareDetails(Uri contentUri, String customWhereClause,
         String[] customWhereClauseArgs, String customSortOrder) {
      detailsArguments = OfferDetailsActivity.createLoaderArgs(contentUri,
            null, customWhereClause, customWhereClauseArgs, customSortOrder);
   }

   /**
    * The view's tag must be an OfferListAdapter.ItemViewHolder. MEMBER offers with cards clip
    * straight to memberId for members, or load cards for a picker otherwise. MEMBER offers without
    * cards open details on the retailers action. OPENLOOP offers clip with card id 0. Every other
    * type uses the non-member clip.
    */
   public void onOfferClick(View v) {
      OfferListAdapter.ItemViewHolder viewHolder = (OfferListAdapter.ItemViewHolder) v.getTag();
      if (OfferType.MEMBER.equals(viewHolder.offerType)) {
         if (viewHolder.cardCount > 0) {
            if (isMember()) {
               // Releases any earlier token before overwriting it, so a replaced token cannot
               // leave the loader paused.
               cancelPendingClip();
               pendingClip = clipper.pause();
               startMemberClip(viewHolder.offerId, memberId, viewHolder.offerType);
            } else {
               // The offer id goes both to the constructor, which the picker uses, and to execute,
               // which the query reads as params[0].
               new CardLoadTask(viewHolder.offerId).execute(viewHolder.offerId);
            }
         } else {
            openDetails(v, OfferDetailsActivity.OfferLaunchAction.SHOW_RETAILERS);
         }
      } else if (OfferType.OPENLOOP.equals(viewHolder.offerType)) {
         cancelPendingClip();
         pendingClip = clipper.pause();
         startMemberClip(viewHolder.offerId, 0, viewHolder.offerType);
      } else {
         cancelPendingClip();
         pendingClip = clipper.pause();
         startNonMemberClip(viewHolder.offerId);
      }
   }

   /**
    * Unlike the tap paths, this does not pause the clipper, so pendingClip keeps whatever token it
    * already had.
    */
   public void clipMemberOffer(long offerId, long cardId, OfferType offerType) {
      startMemberClip(offerId, cardId, offerType);
   }

   public void cancelPendingClip() {
      if (pendingClip != null) {
         pendingClip.release();
         pendingClip = null;
      }
   }

   private boolean isMember() {
      return memberId > 0;
   }

   public void openDetails(View cell,
         OfferDetailsActivity.OfferLaunchAction initialAction) {
      OfferListAdapter.ItemViewHolder viewHolder = (OfferListAdapter.ItemViewHolder) cell.getTag();
      // The same name is used for the shared image view and passed in the intent, so both screens
      // agree on the transition; offer 42 gives "imageTransition_42".
      String transitionName = "imageTransition_" + viewHolder.offerId;
      ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
            viewHolder.couponImageView, transitionName);
      Intent intent = OfferDetailsActivity.newIntentAtPosition(activity, detailsArguments,
            viewHolder.position,
            viewHolder.offerId, memberId, initialAction, path, transitionName);
      ActivityCompat.startActivity(activity, intent, options.toBundle());
   }

   public void showOfferInfo(OfferListAdapter.ItemViewHolder viewHolder) {
      OfferUtils.openDirectLink(activity, viewHolder.extUrl, viewHolder.directLinkType, viewHolder.offerId, viewHolder.title,
            path);
   }

   /**
    * An OPENLOOP type gets the open-loop progress text; any other value, including the null passed
    * from the card picker, gets the save-to-card text.
    */
   private void startMemberClip(long offerId, long cardId, OfferType offerType) {
      DialogHelper.showProgressDialog(activity.getSupportFragmentManager(),
            offerType == OfferType.OPENLOOP
                  ? R.string.text_save_openloop_progress_msg
                  : R.string.text_save2card_progress_msg
      );
      final MemberOfferClippingAsyncTaskFragment clippingFragment =
            new MemberOfferClippingAsyncTaskFragment();
      final Bundle args = MemberOfferClippingAsyncTaskFragment.newClipArguments(
            offerId, cardId);
      clippingFragment.setArguments(args);
      // Both clip kinds share the tag "ASYNC_TASK_CLIP".
      clippingFragment.show(activity.getSupportFragmentManager(), taskHost, "ASYNC_TASK_CLIP");
   }

   /**
    * Unlike startMemberClip, no progress dialog is shown here, and the second createArgs argument
    * is always true.
    */
   private void startNonMemberClip(long offerId) {
      final Bundle args = com.brabera.beepngo.utils.NonMemberOfferClippingAsyncTaskFragment.createArgs(offerId, true);
      final NonMemberOfferClippingAsyncTaskFragment clippingFragment =
            new NonMemberOfferClippingAsyncTaskFragment();
      clippingFragment.setArguments(args);
      clippingFragment.show(activity.getSupportFragmentManager(), taskHost, "ASYNC_TASK_CLIP");
   }

   /**
    * Does nothing while the task's result is still null. Once a result exists, the task fragment
    * is removed and pendingClip is always cleared. On success with a visible cell, the token is
    * passed to the cell's FadeOutRunnable. If the cell is off screen, or the clip failed, the
    * token is released directly.
    */
   public void onClipFinished(AsyncTaskSupportFragment task) {
      if (task instanceof MemberOfferClippingAsyncTaskFragment) {
         MemberOfferClippingAsyncTaskFragment clipTask =
               (MemberOfferClippingAsyncTaskFragment) task;
         Boolean clipResult = clipTask.getClipResult();
         boolean clipRequested = clipTask.isClipRequest();
         if (clipResult != null) {
            // Only the member path dismisses a progress dialog, looked up by the "progress_dialog"
            // tag, because only startMemberClip shows one.
            Fragment progressDialog = activity.getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (progressDialog instanceof RoundedProgressDialogFragment) {
               ((RoundedProgressDialogFragment) progressDialog).dismiss();
            }
            task.remove(activity.getSupportFragmentManager());
            if (clipResult) {
               OfferListAdapter.ItemViewHolder cell =
                     findHolder(clipTask.getOfferLocalId());
               if (cell != null) {
                  cell.savedView.setVisibility(View.VISIBLE);
                  // isClipRequest distinguishes saving from unsaving, so the same success path
                  // serves both.
                  int messageId = clipRequested
                        ? R.string.text_offer_saved
                        : R.string.text_offer_unsaved;
                  // The member path sets btn_save on both save and unsave, while the non-member
                  // path below switches between closed and open clip icons.
                  cell.saveButton.setImageResource(R.drawable.btn_save);
                  cell.savedViewText.setText(messageId);
                  cell.animationCallback =
                        new OfferUtils.FadeOutRunnable(cell.rootView, pendingClip);
                  cell.animationCallback.start();
               } else {
                  if (pendingClip != null) {
                     pendingClip.release();
                  }
               }
            } else {
               // A non-empty server message takes precedence; otherwise a default message is
               // derived from the request kind and offer type.
               BraberaServerErrorException serverError = clipTask.getServerError();
               String clipMessage = null;
               if (serverError != null && !TextUtils.isEmpty(serverError.errorMessage)) {
                  clipMessage = serverError.errorMessage;
               }
               if (clipMessage == null) {
                  clipMessage = OfferUtils.getClipMessage(activity, clipRequested,
                        clipTask.getOfferType());
               }
               DialogHelper.showSaveToCardFailedDialog(activity.getSupportFragmentManager(), clipMessage);
               if (pendingClip != null) {
                  pendingClip.release();
               }
            }
            // Reached on every branch once a result exists; by now the token was either released
            // or handed to the animation.
            pendingClip = null;
         }
      } else if (task instanceof NonMemberOfferClippingAsyncTaskFragment) {
         NonMemberOfferClippingAsyncTaskFragment clipTask =
               (NonMemberOfferClippingAsyncTaskFragment) task;
         Boolean clipResult = clipTask.getClipResult();
         if (clipResult != null) {
            task.remove(activity.getSupportFragmentManager());
            if (clipResult) {
               OfferListAdapter.ItemViewHolder cell =
                     findHolder(clipTask.getOfferId());
               if (cell != null) {
                  if (clipTask.isClip()) {
                     cell.savedViewText.setText(R.string.text_offer_saved);
                     cell.saveButton.setImageResource(R.drawable.icn_clip_closed);
                  } else {
                     cell.savedViewText.setText(R.string.text_offer_unsaved);
                     cell.saveButton.setImageResource(R.drawable.icn_clip_open);
                  }
                  cell.savedView.setVisibility(View.VISIBLE);
                  cell.animationCallback =
                        new OfferUtils.FadeOutRunnable(cell.rootView, pendingClip);
                  cell.animationCallback.start();
               } else {
                  if (pendingClip != null) {
                     pendingClip.release();
                  }
               }
            } else if (pendingClip != null) {
               pendingClip.release();
            }
            pendingClip = null;
         }
      }
   }

   /**
    * Shows the picker only while the offer's cell is on screen; otherwise no popup appears and no
    * clip starts.
    */
   private void showCardPicker(long offerId, final ArrayList<Bundle> cardBundles) {
      final OfferListAdapter.ItemViewHolder cell =
            findHolder(offerId);
      if (cell != null) {
         final ListPopupWindow popup = new ListPopupWindow(activity);
         String promptText = activity.getResources().getString(R.string.text_save_offer_to);
         int menuWidth = measureMenuWidth(activity, promptText, cardBundles);

         popup.setAdapter(new CardMenuAdapter(activity, cardBundles));
         popup.setModal(true);
         popup.setWidth(menuWidth);
         // A negative offset equal to the width shifts the popup left of its anchor by its own
         // width.
         popup.setHorizontalOffset(-menuWidth);
         View promptView =
               LayoutInflater.from(activity).inflate(R.layout.layout_offer_save_to_card_title, null, false);
         popup.setPromptView(promptView);
         popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               popup.dismiss();
               // Card bundles carry offer_id and card_id as strings, parsed with Long.parseLong; a
               // non-numeric value throws NumberFormatException.
               Bundle cardPickItem = cardBundles.get(position);
               cancelPendingClip();
               pendingClip = clipper.pause();
               startMemberClip(Long.parseLong(cardPickItem.getString("offer_id")),
                     Long.parseLong(cardPickItem.getString("card_id")), null);
            }
         });
         popup.setAnchorView(cell.anchorView);
         popup.show();
         // The list view exists only after show(), so the divider can only be removed afterwards.
         popup.getListView().setDividerHeight(0);
      }
   }

   /**
    * Measures with the sample label's own paint, so typeface and size match the real items.
    * Example: prompt 200 px, icon 40, names 150 and 180, margin_medium 8, margin_small 4. maxWidth
    * starts at 160 and rises to 180, so the result is 180 + 24 + 40 + 4 = 248.
    */
   private int measureMenuWidth(Activity activity, String promptText,
         ArrayList<Bundle> cardBundles) {
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View sample =
            inflater.inflate(R.layout.layout_offer_save_to_card_menu_item, null, false);
      TextView sampleLabel = (TextView) sample.findViewById(R.id.menu_text);
      Resources resources = activity.getResources();
      int menuTextPadding = resources.getDimensionPixelSize(R.dimen.margin_medium) * 3;
      int iconSize = resources.getDimensionPixelSize(R.dimen.card_list_icon_size);
      Paint p = sampleLabel.getPaint();
      float textSize = sampleLabel.getTextSize();
      p.setTypeface(sampleLabel.getTypeface());
      p.setTextSize(textSize);
      // The icon size is subtracted here because it is added back at the end; the prompt row needs
      // no room for an icon.
      float maxWidth = p.measureText(promptText) - iconSize;
      for (Bundle cardBundle : cardBundles) {
         String cardName = cardBundle.getString("card_name");
         if (cardName != null) {
            float w = p.measureText(cardName);
            if (w > maxWidth) {
               maxWidth = w;
            }
         }
      }
      // The cast truncates the fractional text width before the paddings are added.
      return (int) maxWidth + menuTextPadding + iconSize +
            resources.getDimensionPixelSize(R.dimen.margin_small);
   }

   /**
    * Scans only the children currently attached to the RecyclerView, so off-screen offers return
    * null, as does an unset recycler view; the first matching holder wins.
    */
   private OfferListAdapter.ItemViewHolder findHolder(long offerId) {
      if (recyclerView != null) {
         int childCount = recyclerView.getChildCount();
         for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
               Object tag = child.getTag();
               if (tag instanceof OfferListAdapter.ItemViewHolder
                     && ((OfferListAdapter.ItemViewHolder) tag).offerId == offerId) {
                  return (OfferListAdapter.ItemViewHolder) tag;
               }
            }
         }
      }
      return null;
   }

   private class CardMenuAdapter extends ArrayAdapter<Bundle> {
      public CardMenuAdapter(FragmentActivity activity, ArrayList<Bundle> cardBundles) {
         // Resource id 0 is passed because getView inflates its own item layout.
         super(activity, 0, cardBundles);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Reuses a recycled row when given one and inflates only otherwise.
         if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(
                  R.layout.layout_offer_save_to_card_menu_item, parent, false);
         }
         ImageView icon = (ImageView) convertView.findViewById(R.id.menu_icon);
         TextView text = (TextView) convertView.findViewById(R.id.menu_text);
         Bundle cardInfo = getItem(position);
         ImageLoader.getInstance(activity).loadWithListener(cardInfo.getString("card_image_url"),
               icon, 0);
         text.setText(cardInfo.getString("card_name"));

         return convertView;
      }
   }

   /**
    * Runs the card query on a background thread. onPostExecute then shows the picker on the main
    * thread, anchored to the cell of the offer id stored here.
    */
   private class CardLoadTask extends AsyncTask<Long, Void, ArrayList<Bundle>> {
      private final long offerId;

      public CardLoadTask(long offerId) {
         this.offerId = offerId;
      }

      @Override
      protected ArrayList<Bundle> doInBackground(Long... params) {
         return queryCards(params);
      }

      protected ArrayList<Bundle> queryCards(Long... params) {
         // At least one parameter is required; params[0] is the offer id.
         if (params == null || params.length < 1) {
            throw new IllegalArgumentException();
         }
         // query DB
         Uri contentUri = BeepNGoProviderContract.OfferRetailerCardsView.CONTENT_URI;
         // Keeps only retailer rows that have a card, sorted by card name for the picker.
         String selection = "offer_id=? AND card_id IS NOT NULL ";
         String[] selectionArgs = new String[] {
            Long.toString(params[0])
         };
         String sortOrder = "card_name";
         ArrayList<Bundle> result = null;
         Cursor c = activity.getContentResolver().query(contentUri, null, selection, selectionArgs, sortOrder);
         // A null cursor leaves the result null, and then no picker is shown.
         if (c != null) {
            try {
               result = new ArrayList<Bundle>(c.getCount());
               while (c.moveToNext()) {
                  result.add(CommonUtils.cursorToBundle(c));
               }
            } finally {
               c.close();
            }
         }
         return result;
      }

      @Override
      protected void onPostExecute(ArrayList<Bundle> cardBundles) {
         onCardsLoaded(cardBundles);
      }

      protected void onCardsLoaded(ArrayList<Bundle> cardBundles) {
         // show results
         if (cardBundles != null) {
            showCardPicker(offerId, cardBundles);
         }
      }
   }
}
