/*
 * Turns geofence events into system notifications and fills in missing street addresses for stored
 * geofence locations. Callers use the static start methods to send this service an action and
 * geofence request references, and processIntent dispatches on that action. For an add,
 * showGeofenceNotifications reads the retailer's cards, offer counts and the newest matching offer
 * from the content provider. It can post two notifications: one for the card, offer counts or beam
 * sticker under the geofence's id, and one for a single offer under the negated id. A remove
 * cancels both ids, and a reverse geocode writes the looked-up address back to the provider.
 */
package com.brabera.beepngo.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.image.ImageTransform;
import com.brabera.beepngo.main.ExternalLaunchActivity;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CardImages;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.countly.OfferViewPath;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeofenceIntentService extends WakefulIntentService {
    private static final Logger LOG = LoggerFactory.getLogger(GeofenceIntentService.class);

    // Card types by increasing preference.
    private static final int[] CARD_TYPE_PRIORITY = {3, 2, 1};

    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    /**
     * Queues an add action for one geofence request reference. The reference travels in the
     * single-value extra that processIntent reads for add and remove.
     */
    public static void startAddNotification(Context context, String requestRef) {
        Intent i = new Intent(context, GeofenceIntentService.class);
        i.setAction("com.brabera.beepngo.geofence.GeofenceIntentService.ACTION_ADD_NOTIFICATION");
        i.putExtra("GEOFENCE_REF_ID", requestRef);
        context.startService(i);
    }

    /**
     * Queues a remove action. This cancels both the main notification and the offer notification
     * tied to the reference.
     */
    public static void startRemoveNotification(Context context, String requestRef) {
        Intent i = new Intent(context, GeofenceIntentService.class);
        i.setAction("com.brabera.beepngo.geofence.GeofenceIntentService.ACTION_REMOVE_NOTIFICATION");
        i.putExtra("GEOFENCE_REF_ID", requestRef);
        context.startService(i);
    }

    /**
     * Unlike the other starters, this puts the references in a string-array extra under a
     * different key, so one intent can geocode several locations.
     */
    public static void startReverseGeoCode(Context context, String... requestRef) {
        Intent i = new Intent(context, GeofenceIntentService.class);
        i.setAction("com.brabera.beepngo.geofence.GeofenceIntentService.ACTION_REVERSE_GEO_CODE");
        i.putExtra("MULTI_GEOFENCE_REF_ID", requestRef);
        context.startService(i);
    }

    /**
     * Reads the single reference and looks up its GeoLocation before checking the action, so this
     * lookup runs for every action. The reverse geocode branch reads only its own array extra.
     */
    @Override
    protected void processIntent(Intent intent) {
        if (intent != null) {
            String ref = intent.getStringExtra("GEOFENCE_REF_ID");
            GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
            GeoLocation geoLocation = geofenceManager.getGeoLocation(ref);
            // The add action shows notifications only while the location exists and is still
            // fenced. In any other case it falls through to the same cancellation as an explicit
            // remove.
            if ("com.brabera.beepngo.geofence.GeofenceIntentService.ACTION_ADD_NOTIFICATION".equals(intent.getAction())) {
                if (geoLocation != null && geoLocation.isFenced()) {
                    showGeofenceNotifications(geoLocation);
                } else {
                    // The geofence is gone or no longer fenced, so drop any stale notification
                    removeNotification(ref);
                }
            } else if ("com.brabera.beepngo.geofence.GeofenceIntentService.ACTION_REMOVE_NOTIFICATION"
                    .equals(intent.getAction())) {
                removeNotification(ref);
            } else if ("com.brabera.beepngo.geofence.GeofenceIntentService.ACTION_REVERSE_GEO_CODE"
                    .equals(intent.getAction())) {
                String[] requestRef = intent.getStringArrayExtra("MULTI_GEOFENCE_REF_ID");
                // Each reference is looked up again and passed on even when the lookup returns
                // null. reverseGeoCodeLocation logs a null location and skips it.
                for (String reqRef : requestRef) {
                    GeoLocation loc = GeofenceManager.getInstance(this).getGeoLocation(reqRef);
                    reverseGeoCodeLocation(loc);
                }
            }
        }
    }

    /**
     * Cancels by the int id derived from the reference, the same derivation
     * showGeofenceNotifications uses when it posts. An id of 0 cancels nothing.
     */
    private void removeNotification(String ref) {
        LOG.info("Removing Notification referenceId:{}", ref);
        int id = GeoLocation.requestHash(ref);
        if (id != 0) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The main notification is posted under id, while the offer detail notification is
            // posted under its negation, so both are cleared here.
            notificationManager.cancel(id);

            // cancel the offer notification as well if one with this id is shown
            notificationManager.cancel(id * -1);
        }
    }

    /**
     * Builds up to four candidate notifications and then posts them. With a retailer id, it scans
     * that retailer's card rows and queries the offers view. Without one, it uses the location's
     * own card when card reminders are on. Next it picks one default notification from the card,
     * offer and beam candidates, cancelling the id if none exists. An offer detail is posted
     * separately under the negated id.
     */
    private void showGeofenceNotifications(GeoLocation loc) {

        NotificationData cardNoti = null;
        NotificationData offerNoti = null;
        NotificationData beamSticker = null;
        NotificationData offerDetailNoti = null;

        UserManager userManager = UserManager.getInstance(this);

        // The retailer path decides the card, offer count and offer detail candidates. The else
        // branch handles geofences tied to a single card.
        if (!TextUtils.isEmpty(loc.getRetailerServerId())) {
            Cursor c = getContentResolver().query(BeepNGoProviderContract.RetailerCardTable.CONTENT_URI, null
                    , "server_id=?",
                    new String[]{loc.getRetailerServerId()}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Holds the priority of the card currently chosen. It is -1 until the first
                    // eligible card row is seen.
                    int cardTypePriority = -1;
                    do {
                        int savedOffers = CursorUtils.getInt(c
                                , "num_saved_offers");
                        // Rows without a card still carry the retailer's offer counts, so the
                        // offer candidate can come from any row.
                        int availableOffers = CursorUtils.getInt(c
                                , "num_available_offers");
                        // Retailer notification for available or saved offers
                        if (offerNoti == null && userManager.isShowLocalOffers()
                                && CursorUtils.getBoolean(c, "geofence_offers")) {
                            // Only the first row that passes these checks builds the offer
                            // candidate, because offerNoti stops being null. A row with 0
                            // available and 0 saved offers builds nothing.
                            if (availableOffers > 0 || savedOffers > 0) {
                                String cardName = CursorUtils.getString(c, "name");
                                String logoUrl = CursorUtils.getString(c, "logo_url");
                                long retailerId = CursorUtils.getLong(c, "_id");
                                // set offer notification for clip or saved offer
                                offerNoti = new NotificationData();
                                // notification click behaviour is same as a card click for
                                // retailer card
                                offerNoti.launchIntent = CardDetailsActivity.createRetailerCardIntent(this, retailerId,
                                        loc.getRetailerServerId(), logoUrl, cardName);
                                // The retailer name is put on the inner card-details intent. Later
                                // that intent is wrapped inside a MainActivity intent.
                                offerNoti.launchIntent.putExtra("key_retailer_name",
                                        cardName);

                                // This URI is later set as the wrapping intent's data. Intents
                                // that differ only in extras count as equal for PendingIntent
                                // matching, so the data keeps different retailers apart.
                                offerNoti.contentUri = ContentUris.withAppendedId(
                                        BeepNGoProviderContract.RetailerTable.CONTENT_URI, retailerId);
                                offerNoti.savedOffers = savedOffers;
                                offerNoti.availableOffers = availableOffers;
                                offerNoti.title = cardName;
                                offerNoti.imageUrl = logoUrl;
                                offerNoti.isOffer = true;
                            }
                        }

                        // Logic for card notification
                        if (!userManager.isCardReminders() || CursorUtils.isNull(c,
                                "card_id")) {
                            // Inside a do-while, continue jumps to the moveToNext() condition, so
                            // this row still counts for the offer check above but skips card
                            // selection.
                            continue;
                        }

                        // Only cards flagged for all of the retailer's locations can become the
                        // card or beam candidate.
                        if (CursorUtils.getBoolean(c, "card_geofence_all_locations")) {

                            // Mapping card type with priority
                            int cardType = CursorUtils.getInt(c, "card_card_type");
                            // For example, rows with types 3 then 1 give priorities 0 then 2, so
                            // the type 1 card replaces the first. In the reverse order, 0 is not
                            // greater than 2, so the type 1 card stays. For equal priorities the
                            // earlier row is kept. A row whose type is not listed is taken only
                            // while nothing has been chosen yet.
                            int newPriority = ArrayUtils.indexOf(CARD_TYPE_PRIORITY,
                                    cardType);

                            // A new card with higher priority update the data
                            if (cardTypePriority < 0 || cardTypePriority < newPriority) {
                                // Choosing a card replaces both the card candidate and the beam
                                // candidate, so they always describe the same card.
                                cardTypePriority = newPriority;
                                long id = CursorUtils.getLong(c, "card_id");
                                String cardId = CursorUtils.getString(c, "card_server_id");
                                String cardName = CursorUtils.getString(c,
                                        "card_retailer_name");
                                // The retailer name is the preferred display name, with the card's
                                // own name as the fallback when it is empty.
                                if (TextUtils.isEmpty(cardName)) {
                                    cardName = CursorUtils.getString(c,
                                            "card_card_name");
                                }
                                String imageUrl;
                                // A custom front image is used by its stored URL. Otherwise the
                                // image is a URI for the default picture of this card type.
                                if (CursorUtils.getBoolean(c,
                                        "card_has_custom_front_image")) {
                                    imageUrl = CursorUtils.getString(c,
                                            "card_image_url");
                                } else {
                                    imageUrl = CardImages.getImageUri(this,
                                            CardUtils.defaultCardImage(cardType)).toString();
                                }
                                cardNoti = new NotificationData();
                                cardNoti.launchIntent
                                        = CardDetailsActivity.createCardIntent(this, id, false, null);
                                cardNoti.launchIntent.putExtra("key_retailer_name",
                                        cardName);
                                cardNoti.contentUri = ContentUris.withAppendedId(
                                        BeepNGoProviderContract.CardTable.CONTENT_URI, id);
                                cardNoti.availableOffers = availableOffers;
                                cardNoti.savedOffers = savedOffers;
                                cardNoti.title = cardName;
                                cardNoti.imageUrl = imageUrl;

                                // The beam sticker opens CardShortcutAuthActivity as a shortcut
                                // for this card. It becomes an action button when the card
                                // notification is the default.
                                beamSticker = new NotificationData();
                                beamSticker.launchIntent = new Intent(getApplicationContext(),
                                        CardShortcutAuthActivity.class);
                                beamSticker.launchIntent.putExtra("shortcut", true);
                                beamSticker.launchIntent.putExtra("card_id", cardId);
                                beamSticker.launchIntent.putExtra("row_id", id);
                                beamSticker.launchIntent.putExtra("key_retailer_name", cardName);
                                beamSticker.launchIntent.putExtra("shortcut_name", cardName);
                                beamSticker.launchIntent.putExtra("shortcut_type", "shortcut");
                                beamSticker.launchIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                beamSticker.launchIntent.setAction("com.brabera.beepngo.ACTION_SHORTCUT");
                                beamSticker.launchIntent.putExtra("com.brabera.beepngo.geofence.GeofenceIntentService.IS_FROM_GEOFENCE_NOTIFICATION", true);
                                // Encoding the whole intent as its own data URI makes each card's
                                // intent distinct for PendingIntent matching, since extras alone
                                // do not distinguish them.
                                beamSticker.launchIntent.setData(Uri.parse(beamSticker.launchIntent.toUri(Intent.URI_INTENT_SCHEME)));
                                beamSticker.title = cardName;
                                beamSticker.availableOffers = availableOffers;
                                beamSticker.savedOffers = savedOffers;
                                beamSticker.imageUrl = imageUrl;
                            }
                        }
                    } while (c.moveToNext());
                }
                // Both candidates are completed only after the cursor is closed. They are wrapped
                // so that a tap goes through MainActivity, which receives the card or retailer
                // intent as an extra.
                c.close();
                if (cardNoti != null) {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the
                    // task instead of stacking a new one. The content URI gives this card its own
                    // PendingIntent identity.
                    Intent notiIntent = new Intent(getApplicationContext(), MainActivity.class);
                    notiIntent.setAction(MainActivity.LaunchAction.CARD_SAVED_OFFERS.name());
                    notiIntent.putExtra(MainActivity.launchCardDetailIntentExtra,
                            cardNoti.launchIntent);
                    notiIntent.putExtra("com.brabera.beepngo.geofence.GeofenceIntentService.IS_FROM_GEOFENCE_NOTIFICATION", true);
                    notiIntent.setData(cardNoti.contentUri);
                    notiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    cardNoti.launchIntent = notiIntent;
                    // The subtitle lists the available and saved offer counts on separate lines,
                    // followed by the tap prompt.
                    cardNoti.subtitle = buildNotificationText(cardNoti.availableOffers,
                            cardNoti.savedOffers, R.string.tap_to_view);
                }

                // update the launchIntent to deliver to MainActivity for offer notification
                if (offerNoti != null) {
                    // Same wrapping as the card candidate, but with the retailer-detail launch
                    // action and the retailer URI as data.
                    Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
                    launchIntent.setAction(MainActivity.LaunchAction.RETAILER_DETAIL.name());
                    launchIntent.putExtra(MainActivity.launchCardDetailIntentExtra,
                            offerNoti.launchIntent);
                    launchIntent.putExtra("com.brabera.beepngo.geofence.GeofenceIntentService.IS_FROM_GEOFENCE_NOTIFICATION", true);
                    launchIntent.setData(offerNoti.contentUri);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    offerNoti.launchIntent = launchIntent;
                    offerNoti.subtitle = buildNotificationText(offerNoti.availableOffers,
                            offerNoti.savedOffers, R.string.tap_to_view);

                }
            }

            // Computes the local time in seconds and the effective clip state, letting the local
            // flag override the server flag. Unclipped offers match while inside their display
            // window, and clipped offers match until expiry. Sorting by last_update descending
            // means the first row is the most recently updated match.
            Cursor offerCursor = this.getContentResolver().query(
                    BeepNGoProviderContract.AllOffersListView.CONTENT_URI, new String[]{"*",
                            "CAST(strftime('%s','now','localtime') AS INTEGER) AS local_time",
                            "COALESCE(local_user_clipped,user_clipped) AS effective_clipped"},
                    "is_active=1 AND "
                            + "((display_begin<=local_time AND "
                            + "display_expiry>=local_time AND "
                            + "effective_clipped=0) OR "
                            + "(expiry>=local_time AND "
                            + "effective_clipped=1)) AND "
                            + "retailer_server_id=? AND "
                            + "user_do_not_geofence=0 AND "
                            + "geofence_offer=1"
                    ,
                    new String[]{loc.getRetailerServerId()},
                    "last_update DESC");

            if (offerCursor != null) {
                if (offerCursor.moveToFirst()) {
                    // Only the first matching row is used, so at most one offer detail
                    // notification is built per event.
                    offerDetailNoti = new NotificationData();

                    OfferType offerType = OfferType.fromProtocolValue(CursorUtils.getString(offerCursor, "offer_type"));
                    offerDetailNoti.title = CursorUtils.getString(offerCursor, "title");
                    offerDetailNoti.imageUrl = CursorUtils.getString(offerCursor, "image_url");

                    // Image fallback order: image_url, then issuer_image_url, then the retailer
                    // logo. The logo is skipped for MEMBER and OPENLOOP offers, which may leave
                    // the URL empty and fall back to the launcher icon.
                    if (TextUtils.isEmpty(offerDetailNoti.imageUrl)) {
                        offerDetailNoti.imageUrl = CursorUtils.getString(offerCursor, "issuer_image_url");
                        if(TextUtils.isEmpty(offerDetailNoti.imageUrl) && offerType != OfferType.MEMBER && offerType != OfferType.OPENLOOP) {
                            offerDetailNoti.imageUrl = CursorUtils.getString(offerCursor, "retailer_logo_url");
                        }
                    }

                    // MEMBER and OPENLOOP offers skip brand and manufacturer. For every offer,
                    // retailer_name is used last if nothing else filled the subtitle.
                    if(offerType != OfferType.MEMBER && offerType != OfferType.OPENLOOP) {
                        offerDetailNoti.subtitle = CursorUtils.getString(offerCursor, "brand_name");
                        if(TextUtils.isEmpty(offerDetailNoti.subtitle)) {
                            offerDetailNoti.subtitle = CursorUtils.getString(offerCursor, "manufacturer_name");
                        }
                    }

                    if(TextUtils.isEmpty(offerDetailNoti.subtitle)) {
                        offerDetailNoti.subtitle = CursorUtils.getString(offerCursor, "retailer_name");
                    }

                    String offerId = CursorUtils.getString(offerCursor, "offer_id");
                    // The path struct marks the offer detail view as reached from a geofence.
                    offerDetailNoti.launchIntent = ExternalLaunchActivity.createOfferDetailIntent(this, offerId, new OfferPathStruct(OfferViewPath.GEOFENCE));
                }
                offerCursor.close();
            }
        } else if(userManager.isCardReminders()) {
            // Without a retailer id, only a card reminder is possible, and only when the location
            // names a card server id.
            if(StringUtils.isNotEmpty(loc.getCardServerId())) {
                Cursor c = getContentResolver().query(BeepNGoProviderContract.CardTable.CONTENT_URI
                        ,
                        null
                        , "server_id=?",
                        new String[]{loc.getCardServerId()}, null);
                if (c != null) {
                    // Only the first row is read, and only when that card is flagged for all
                    // locations. Otherwise nothing is built and the id is cancelled below.
                    if(c.moveToFirst() && CursorUtils.getBoolean(c, "geofence_all_locations")) {
                        int cardType = CursorUtils.getInt(c, "card_type");
                        long id = CursorUtils.getLong(c, "_id");
                        String cardId = CursorUtils.getString(c, "server_id");
                        String cardName = CursorUtils.getString(c,
                                "retailer_name");
                        if (TextUtils.isEmpty(cardName)) {
                            cardName = CursorUtils.getString(c,
                                    "card_name");
                        }
                        String imageUrl;
                        if (CursorUtils.getBoolean(c,
                                "has_custom_front_image")) {
                            imageUrl = CursorUtils.getString(c,
                                    "image_url");
                        } else {
                            imageUrl = CardImages.getImageUri(this,
                                    CardUtils.defaultCardImage(cardType)).toString();
                        }

                        // Same shortcut intent as in the retailer path. It has no offer counts,
                        // and the fixed beam prompt serves as its subtitle.
                        beamSticker = new NotificationData();
                        beamSticker.launchIntent = new Intent(getApplicationContext(),
                                CardShortcutAuthActivity.class);
                        beamSticker.launchIntent.putExtra("shortcut", true);
                        beamSticker.launchIntent.putExtra("card_id", cardId);
                        beamSticker.launchIntent.putExtra("row_id", id);
                        beamSticker.launchIntent.putExtra("key_retailer_name", cardName);
                        beamSticker.launchIntent.putExtra("shortcut_name", cardName);
                        beamSticker.launchIntent.putExtra("shortcut_type", "shortcut");
                        beamSticker.launchIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        beamSticker.launchIntent.setAction("com.brabera.beepngo.ACTION_SHORTCUT");
                        beamSticker.launchIntent.putExtra("com.brabera.beepngo.geofence.GeofenceIntentService.IS_FROM_GEOFENCE_NOTIFICATION", true);
                        beamSticker.launchIntent.setData(Uri.parse(beamSticker.launchIntent.toUri(Intent.URI_INTENT_SCHEME)));
                        beamSticker.title = cardName;
                        beamSticker.imageUrl = imageUrl;
                        beamSticker.subtitle = getString(R.string.tap_to_beam);
                    }
                    c.close();
                }
            }
        }

        // Both posting branches use this same id, as does removeNotification, so a later event for
        // the same reference replaces or cancels this notification.
        int id = GeoLocation.requestHash(loc.getRequestId());
        // Show Card Noti
        if(cardNoti != null || offerNoti != null || beamSticker != null) {
            // Build common notification properties
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // Sound, vibration and high priority are set on the builder up front, whichever
            // candidate becomes the default.
            int iconResId = R.drawable.icn_geofence_noti;
            builder.setSmallIcon(iconResId).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(false);

            // Default notification by priority
            NotificationData defaultNoti = cardNoti;
            // The default is chosen in the order card, offer, beam. When the offer is the default,
            // the beam is dropped. When the beam is the default, it is cleared so it is not also
            // added as an action. In the retailer path a beam only exists alongside a card.
            if(defaultNoti == null) {
                if (offerNoti != null) {
                    beamSticker = null;
                    defaultNoti = offerNoti;
                } else {
                    defaultNoti = beamSticker;
                    beamSticker = null;
                }
            }

            // Request code id + 1 keeps this PendingIntent apart from the beam action (id + 2) and
            // the offer detail (id + 3), so FLAG_UPDATE_CURRENT does not overwrite one with
            // another.
            builder.setContentTitle(defaultNoti.title) // Title
                    .setContentText(defaultNoti.subtitle)
                    .setTicker(defaultNoti.title) // Title to show on Ticker
                    .setContentIntent(PendingIntent.getActivity(this
                            , id + 1, defaultNoti.launchIntent
                            , PendingIntent.FLAG_UPDATE_CURRENT));

            // The second argument is the character code for a line break. Multi-line subtitles
            // from buildNotificationText get the expanded big-text style so every line can show.
            if (StringUtils.contains(defaultNoti.subtitle, 10)) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(defaultNoti.subtitle));
            }

            // The beam action survives only when the card notification is the default.
            if(beamSticker != null) {
                PendingIntent beamIntent = PendingIntent
                        .getActivity(this, id + 2, beamSticker.launchIntent
                                , PendingIntent.FLAG_UPDATE_CURRENT);
                // Add Beam Sticker Option in Action
                builder.addAction(R.drawable.notif_beam_btn
                        , getString(R.string.tap_to_beam), beamIntent);
            }

            // creator.get() loads the bitmap synchronously and blocks until it returns. Any
            // failure is swallowed, and the notification is posted without a large icon.
            if (StringUtils.isNotEmpty(defaultNoti.imageUrl)) {
                RequestCreator creator = ImageLoader.getInstance(this)
                        .getPicasso().load(defaultNoti.imageUrl);
                // Offer images go through ImageTransform. Card images are scaled to the list card
                // width, with height 0 so Picasso keeps the aspect ratio.
                if(defaultNoti.isOffer) {
                    creator.transform(new ImageTransform());
                } else {
                    creator.resize(this.getResources().getDimensionPixelSize(R.dimen.list_card_image_width), 0);
                }

                Bitmap image = null;
                try {
                    image = creator.get();
                } catch (Exception e) {
                    // Do Nothing
                }
                if (image != null) {
                    builder.setLargeIcon(image);
                }
            } else {
                // With no image URL, the launcher icon is loaded through the same pipeline as the
                // large icon.
                RequestCreator creator = ImageLoader.getInstance(this)
                        .getPicasso().load(R.drawable.ic_launcher);
                Bitmap image = null;
                try {
                    image = creator.get();
                } catch (Exception e) {
                    // Do Nothing
                }
                if (image != null) {
                    builder.setLargeIcon(image);
                }
            }

            LOG.info("Showing Geofence Notification for :{}", loc);
            Notification n = builder.build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, n);
        } else {
            LOG.debug("No valid notification to show for GeoLocation:{}", loc);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // When nothing qualifies, any notification already shown for this geofence is cleared.
            // The offer detail id is not touched here.
            notificationManager.cancel(id);
        }

        // Posted independently of the default notification, so a geofence can show both at once,
        // or only this one.
        if(offerDetailNoti != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            int iconResId = R.drawable.icn_geofence_noti;
            builder.setSmallIcon(iconResId).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(false);

            // Request code id + 3 keeps this PendingIntent separate from the two above.
            builder.setContentTitle(offerDetailNoti.title) // Title
                    .setContentText(offerDetailNoti.subtitle)
                    .setTicker(offerDetailNoti.title) // Title to show on Ticker
                    .setContentIntent(PendingIntent.getActivity(this
                            , id + 3, offerDetailNoti.launchIntent
                            , PendingIntent.FLAG_UPDATE_CURRENT));

            if (StringUtils.isNotEmpty(offerDetailNoti.imageUrl)) {
                RequestCreator creator = ImageLoader.getInstance(this)
                        .getPicasso().load(offerDetailNoti.imageUrl);
                // Offer images always use ImageTransform, with no resizing.
                creator.transform(new ImageTransform());

                Bitmap image = null;
                try {
                    image = creator.get();
                } catch (Exception e) {
                    // Do Nothing
                }
                if (image != null) {
                    builder.setLargeIcon(image);
                }
            } else {
                RequestCreator creator = ImageLoader.getInstance(this)
                        .getPicasso().load(R.drawable.ic_launcher);
                Bitmap image = null;
                try {
                    image = creator.get();
                } catch (Exception e) {
                    // Do Nothing
                }
                if (image != null) {
                    builder.setLargeIcon(image);
                }
            }

            Notification n = builder.build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The negated id pairs this notification with the geofence's main id, which is how
            // removeNotification finds it.
            notificationManager.notify(id*-1, n);
        }
    }

    /**
     * Example: 3 available and 0 saved gives the plural offer line, a line break, then the
     * textResId string. With 0 and 0, only the textResId string is returned.
     */
    private String buildNotificationText(int availableOffers, int savedOffers, int textResId) {
        StringBuilder stringBuilder = new StringBuilder();
        Resources res = getResources();
        if (availableOffers > 0) {
            stringBuilder.append(res.getQuantityString(R.plurals.plural_n_offers,
                    availableOffers,
                    availableOffers));

        }

        // The line break is added only when the available-offers line already exists, so the text
        // never starts with a blank line.
        if (savedOffers > 0) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append('\n');
            }

            stringBuilder.append(res.getString(R.string.text_saved_offer_count,
                    savedOffers));
        }
        // Separates the counts from the closing prompt, which is always appended.
        if (stringBuilder.length() > 0) {
            stringBuilder.append('\n');
        }
        stringBuilder.append(res.getString(textResId));
        return stringBuilder.toString();
    }

    /**
     * Holds the values of one candidate notification. contentUri becomes launch intent data, the
     * offer counts feed the subtitle, and isOffer selects the image transform.
     */
    private static class NotificationData {
        public String title;
        public String subtitle;
        public Uri contentUri;
        public Intent launchIntent;
        public int availableOffers;
        public int savedOffers;
        public String imageUrl;
        public boolean isOffer;
    }

    /**
     * Skips null locations and locations that already have an address, so each location is
     * geocoded at most once.
     */
    private void reverseGeoCodeLocation(GeoLocation location) {
        if (location == null || location.getAddress() != null) {
            if (location == null) {
                LOG.debug("::reverseGeoCodeGeoLocation geoLocation is null");
            } else {
                LOG.debug("::reverseGeoGoceGeoLocation geoLocation already has address: {}",
                        location.getAddress());
            }
            return;
        }

        // When no Geocoder backend is present, the method returns silently and the address stays
        // unset.
        if (Geocoder.isPresent()) {
            Geocoder gcd = new Geocoder(this);
            List<Address> addresses = null;
            try {
                // Asks for at most one result at the location's coordinates. An IOException is
                // logged and leaves the location unchanged.
                addresses = gcd.getFromLocation(location.getLatLng().latitude,
                        location.getLatLng().longitude, 1);
                // An empty or null result leaves the location without an address, so a later
                // request will try again.
                if (addresses != null && addresses.size() > 0 && addresses.get(0) != null) {
                    location.setAddress(addresses.get(0));
                    // The new address is stored through toContentValues, updating the
                    // RetailerLocationTable row whose id is taken from location.getTimestamp().
                    ContentValues values = location.toContentValues();
                    getContentResolver()
                            .update(ContentUris.withAppendedId(
                                    BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                                    location.getTimestamp()), values, null, null);
                }
            } catch (IOException e) {
                LOG.error("Unable to perform reverse geocoding for geofence:" + location, e);
            }
        }
    }
}
