/*
 * Removes one card, given its local row id, on a background task hosted by an
 * AsyncTaskSupportFragment. A card with sync status 1 exists only locally and is deleted outright.
 * Any other card is marked with status 3 and its clipped offers are released, so a later sync can
 * delete it on the server. In both cases widgets are refreshed and the card's shortcut is removed.
 * The outcome is stored in mDeleted before deliverResult is called. After the task ends, geofences
 * for the card are removed and, for a marked card, the sync service is started to upload the
 * deletion.
 */
package com.brabera.beepngo.cards;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.ShortcutHelper;
import com.brabera.beepngo.widgets.WidgetProvider;
import com.brabera.beepngo.widgets.WidgetProviderGrid;
import com.brabera.beepngo.widgets.WidgetProviderShortcut;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveCardAsyncTaskFragment extends AsyncTaskSupportFragment {

    private static final Logger logger = LoggerFactory.getLogger(RemoveCardAsyncTaskFragment.class);
    private static final String ARG_CARD_ID = "com.brabera.beepngo.cards.RemoveCardAsyncTaskFragment.ARG_CARD_ID";

    /**
     * Null until the task has finished. Afterwards it is true when the card is gone or marked
     * deleted, and false when nothing could be changed.
     */
    private Boolean mDeleted = null;

    /**
     * The card id is stored under ARG_CARD_ID, the key deleteCard reads from its first Bundle
     * parameter.
     */
    public static RemoveCardAsyncTaskFragment newInstance(long cardId) {
        RemoveCardAsyncTaskFragment fragment = new RemoveCardAsyncTaskFragment();
        Bundle args = new Bundle();

        args.putLong(ARG_CARD_ID, cardId);

        fragment.setArguments(args);

        return fragment;
    }

    public Boolean getDeleted() {
        return mDeleted;
    }

    @Override
    protected AsyncTask<Bundle, ?, ?> createTask() {
        // The application context is captured here, while an Activity is attached, so the task
        // never holds the Activity itself.
        final Context context = getActivity().getApplicationContext();

        return new AsyncTask<Bundle, Void, Boolean>() {

            // Server id of the card, set in the background and read again in onDeleteComplete to
            // remove its geofences.
            private String serverId;

            @Override
            protected Boolean doInBackground(Bundle... params) {
                return deleteCard(params);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onDeleteComplete(aBoolean);
            }

            // Two results are kept apart: deleted feeds mDeleted and means the card is gone for
            // the user, while the returned result is true only when the card was marked for a
            // server-side delete. E.g. a local-only card gives deleted true and result false, so
            // no sync is started; a missing card also gives true and false, with no server id.
            protected Boolean deleteCard(Bundle... params) {
                boolean result = false;

                Boolean deleted = false;
                if (params != null && params.length > 0 && params[0] != null) {

                    // get parameter(s)
                    long cardId = params[0].getLong(ARG_CARD_ID);

                    ContentResolver contentResolver = context.getContentResolver();


                    Uri cardUri = ContentUris.withAppendedId(BeepNGoProviderContract.CardTable.CONTENT_URI, cardId);

                    String[] projection = new String[]{
                            "_id",
                            "server_id",
                            "retailer_name",
                            "card_name",
                            "card_sync_status"
                    };
                    // Rows already at status 3 are filtered out, so a card marked earlier is
                    // treated as already gone. Column indexes below follow the projection: 1
                    // server id, 2 retailer name, 3 card name, 4 sync status.
                    Cursor cursor = contentResolver.query(cardUri, projection, "card_sync_status!=3", null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            serverId = cursor.getString(1);
                            int cardSyncStatus = cursor.getInt(4);
                            if (cardSyncStatus == 1) {
                                // card exists only locally, so just delete it
                                int delete = contentResolver.delete(cardUri, null, null);
                                deleted = delete > 0;
                                logger.debug("Card is local only. Deleted: {} ", delete);
                            } else {
                                // mark the record deleted_offline for later synchronization
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("card_sync_status", 3);
                                // The change time is stored in seconds along with the new status.
                                contentValues.put("updated", CommonUtils.currentTimeSeconds());
                                int update = contentResolver.update(cardUri, contentValues, null, null);
                                logger.debug("Updated card sync status to deleted offline. Result:{}", update);
                                // Offers are released only if the card row was actually updated;
                                // otherwise deleted and result both stay false.
                                if (update > 0) {
                                    // remove offers clipped to this card
                                    ContentValues offerContentValues = new ContentValues();
                                    offerContentValues.putNull("user_clipped_card_id");
                                    offerContentValues.putNull("user_clipped_time");
                                    offerContentValues.put("user_clipped", false);
                                    offerContentValues.putNull("local_user_clipped");
                                    offerContentValues.putNull("local_clipped_time");
                                    // Every offer clipped to this local card id has its clip
                                    // fields cleared and user_clipped set to false.
                                    int offerUpdateCount = contentResolver.update(BeepNGoProviderContract.OfferTable.CONTENT_URI, offerContentValues, "user_clipped_card_id=?", new String[]{Long.toString(cardId)});
                                    logger.debug("Updated {} offers that were clipped to card.", offerUpdateCount);
                                    deleted = true;
                                    result = true;
                                }
                            }
                            // update the widgets
                            WidgetProvider.refreshWidgets(context);
                            WidgetProviderGrid.refreshWidgets(context);
                            WidgetProviderShortcut.deleteWidgetsForCard(context, serverId);

                            // Failures while removing the shortcut are only logged, so they never
                            // change the delete result.
                            try {
                                // delete the respective shortcut
                                String retailerName = cursor.getString(2);
                                String cardName = cursor.getString(3);
                                deleteShortcut(serverId, retailerName, cardName);
                            } catch (Exception e) {
                                logger.debug("Could not delete shortcut" + e.getMessage());
                            }
                        } else {
                            // card already gone...
                            deleted = true;
                        }
                        cursor.close();
                    }
                }

                // mDeleted must be set before deliverResult so the host sees the outcome through
                // getDeleted. A null or empty parameter array leaves it false.
                mDeleted = deleted;

                deliverResult();

                return result;
            }


            private void deleteShortcut(String cardServerId, String retailerName, String cardName) {
                new ShortcutHelper().deleteShortcut(context, cardServerId, cardName);
            }

            protected void onDeleteComplete(Boolean aBoolean) {
                // Geofences are removed only when a server id was read, which requires the card
                // row to have been found.
                if (Boolean.TRUE.equals(mDeleted) && !TextUtils.isEmpty(serverId)) {
                    GeofenceManager.getInstance(context).removeByCardServerId(serverId);
                }

                // Only a card marked deleted offline makes the sync service send the deletion.
                if (aBoolean) {
                    // start the service to perform the delete operation
                    Intent intent = new Intent(context, BraberaSyncService.class);
                    intent.setAction("com.brabera.beepngo.ACTION_SYNC_UPLOAD_DELETE_CARD");
                    context.startService(intent);
                }
            }
        };
    }
}
