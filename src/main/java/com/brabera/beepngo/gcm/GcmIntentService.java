/*
 * Turns an incoming push intent into a system notification. processIntent runs a chain of early
 * returns (Helpshift pushes handed off, pushes for another user, repeats within 24 hours, disabled
 * notifications, missing or unknown action types, missing device capabilities), most of them
 * logging an analytics reason. A push that passes them has its action string mapped through
 * NOTIFICATION_ACTIONS and a MainActivity launch intent built for that action, sometimes after
 * reading or writing the content provider. Dedup state lives in two preferences that onCreate must
 * create before processIntent reads them. The notification, with an optional downloaded picture or
 * big text, is posted under ID 0, and success is logged with a null reason.
 */
package com.brabera.beepngo.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.helpshift.Core;
import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.prefs.LongPreference;
import com.bridatix.common.android.util.prefs.StringPreference;
import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.R;
import com.brabera.beepngo.cards.CardDetailsActivity;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.main.ExternalLaunchActivity;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.offers.DirectLinkType;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.protocol.responsehandler.OfferProtocolToDatabaseConverter;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.GsonHolder;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.Offer;
import com.brabera.beepngo.utils.analytics.AnalyticsTracker;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.countly.OfferViewPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmIntentService extends WakefulIntentService {
    private static final Logger LOG = LoggerFactory.getLogger(GcmIntentService.class);
    /**
     * Maps the push's actionType extra to an action; lookup is case-sensitive, and the _v2 keys
     * resolve to the same actions as their older names, so both payload forms are handled alike.
     * Any key not present here makes processIntent drop the push as unknown_action_type.
     */
    private static final Map<String, NotificationAction> NOTIFICATION_ACTIONS = new HashMap<String, NotificationAction>();

    static {
        NOTIFICATION_ACTIONS.put("default", NotificationAction.DEFAULT);
        NOTIFICATION_ACTIONS.put("offerList", NotificationAction.OFFER_LIST);
        NOTIFICATION_ACTIONS.put("cardList", NotificationAction.CARD_LIST);
        NOTIFICATION_ACTIONS.put("savedOffers", NotificationAction.SAVED_OFFERS);
        NOTIFICATION_ACTIONS.put("signIn", NotificationAction.SIGN_IN);
        NOTIFICATION_ACTIONS.put("offerDetail", NotificationAction.OFFER_DETAIL);
        NOTIFICATION_ACTIONS.put("cardDetailView", NotificationAction.CARD_DETAIL);
        NOTIFICATION_ACTIONS.put("cardDetailSaved", NotificationAction.CARD_SAVED_OFFERS);
        NOTIFICATION_ACTIONS.put("cardDetailOffers", NotificationAction.CARD_OFFERS);

        NOTIFICATION_ACTIONS.put("offerDetail_v2", NotificationAction.OFFER_DETAIL);
        NOTIFICATION_ACTIONS.put("offerList_v2", NotificationAction.OFFER_LIST);

        NOTIFICATION_ACTIONS.put("directLink", NotificationAction.DIRECT_LINK);

        NOTIFICATION_ACTIONS.put("personalizedOffers", NotificationAction.FOR_ME_OFFERS);
    }

    /**
     * Actions the switch in processIntent dispatches on; several of them share one
     * MainActivity.LaunchAction (OFFER_LIST, SAVED_OFFERS and FOR_ME_OFFERS all open OFFERS), and
     * the three card actions share one lookup path.
     */
    public static enum NotificationAction {
        DEFAULT,
        OFFER_LIST,
        CARD_LIST,
        SAVED_OFFERS,
        SIGN_IN,
        OFFER_DETAIL,
        CARD_DETAIL,
        CARD_SAVED_OFFERS,
        CARD_OFFERS,
        DIRECT_LINK,
        FOR_ME_OFFERS
    }

    /* notification deduplications */
    private static final long DEDUP_WINDOW_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * ID of the last push that passed the user check, kept in a private preference file named
     * after this class so dedup survives process restarts; it starts as null.
     */
    private StringPreference lastNotificationId;
    /**
     * Epoch millis of that push, starting at 0; with 0, the first push is always outside the
     * window, even when its ID is null and so equals the stored null ID.
     */
    private LongPreference lastNotificationTimestamp;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPrefs = getSharedPreferences(GcmIntentService.class.getName(), MODE_PRIVATE);
        lastNotificationId = new StringPreference(sharedPrefs, "last_received_noti_id", null);
        lastNotificationTimestamp = new LongPreference(sharedPrefs, "last received_noti_timestamp", 0L);
    }


    /**
     * Runs once per delivered intent; each filter and each action branch can return early without
     * posting anything, so notify is reached only when every check passes.
     */
    @Override
    protected void processIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Pushes whose origin equals helpshift, ignoring case, go to the Helpshift SDK and skip
        // dedup, analytics and notification building here.
        if (StringUtils.equalsIgnoreCase(intent.getStringExtra("origin"), "helpshift")) {
            Core.handlePush(this, intent);
            return;
        }

        LOG.debug("GCM Received: {}", CommonUtils.describeIntent(intent));
        UserManager userManager = UserManager.getInstance(this);
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);

        // check to see if this notification is intended for this user
        String notificationId = intent.getStringExtra("notificationId");
        // An empty or absent _id means the push is for any user; otherwise it must equal the
        // current user's ID, and a mismatch (including a signed-out user whose ID differs) drops
        // the push without logging.
        String userId = intent.getStringExtra("_id");
        if (StringUtils.isNotEmpty(userId) && !userId.equals(userManager.getUserId())) {
            LOG.debug("Ignoring {} because this notification is personalized for user:{}. Current user:{}", intent, userId, userManager.getUserId());
            return;
        }

        // if the notification ID is the same as the last one received within the dedup window, then ignore it.
        if (StringUtils.equals(notificationId, lastNotificationId.get()) &&
            lastNotificationTimestamp.get() + DEDUP_WINDOW_MS >= System.currentTimeMillis()
           ) {
            LOG.debug("Ignoring {} because this notification was already processed.", intent);
            return;
        }

        // The ID and time are recorded after the user check but before the preference, action and
        // capability checks, so a push dropped later for those reasons still counts for dedup.
        // Example: the same ID at hour 0 and hour 23 gives 0 + 24h >= 23h, so the second is
        // dropped; at hour 25 the sum is below now and it is processed again.
        lastNotificationId.set(notificationId);
        lastNotificationTimestamp.set(System.currentTimeMillis());

        // A user who turned notifications off still gets the push logged as received, with reason
        // notfnpref.
        if (!userManager.isAllowNotifications()) {
            LOG.debug("Ignoring {} because the user has disabled notifications", intent);
            analyticsTracker.logPushReceived(notificationId, "notfnpref");
            return;
        }

        String notificationActionType = intent.getStringExtra("actionType");
        if (StringUtils.isEmpty(notificationActionType)) {
            LOG.debug("Ignoring {} due to no {} extra in the intent", intent, "actionType");
            analyticsTracker.logPushReceived(notificationId, "no_action_type");
            return;
        }

        final NotificationAction action = NOTIFICATION_ACTIONS.get(notificationActionType);
        if (action == null) {
            LOG.debug("Ignoring {} due to unknown action {}", intent, notificationActionType);
            analyticsTracker.logPushReceived(notificationId, "unknown_action_type");
            return;
        }

        // This tracking map travels to MainActivity under launchFlurryMapExtra; the offer detail
        // branch adds offer_id to it.
        HashMap<String, String> trackData = new HashMap<String, String>();
        trackData.put("notification_id", notificationId);
        trackData.put("type", notificationActionType);

        // contentTitle is also used as the ticker and, for direct links, as the link title; null
        // texts are passed to the builder unchanged.
        String contentTitle = intent.getStringExtra("contentTitle");
        String contentText = intent.getStringExtra("contentText");
        String contentBigText = intent.getStringExtra("contentBigText");
        String contentImageUrl = intent.getStringExtra("contentImageUrl");

        // determine if the user's device is capable of handling the intent
        Set<String> capabilities = DeviceManager.getInstance(this).getCapabilities();
        // Every listed capability must be in the device's set, and the first missing one drops the
        // push as not_capable; no capabilities extra means no requirement.
        for (String capability : getRequiredCapabilities(intent)) {
            if (!capabilities.contains(capability)) {
                LOG.debug("Ignoring {} due to unsatisifed required capability {}", intent, capability);
                analyticsTracker.logPushReceived(notificationId, "not_capable");
                return;
            }
        }

        // Default target for all actions; branches add extras to it, and only the invalid-offer
        // branch replaces it with a different intent.
        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
        switch (action) {
            case OFFER_DETAIL:
                String offerId = intent.getStringExtra("offerId");
                // The offer is looked up locally by its server offer_id first; only when it is
                // absent is the offerData JSON from the payload parsed and stored.
                Offer offer = Offer.findBy(this, "offer_id", offerId);

                if (offer == null) {
                    String offerData = intent.getStringExtra("offerData");
                    if (StringUtils.isEmpty(offerData)) {
                        LOG.debug("Ignoring offer detail notification for offer {} because no offerData found in notification payload", offerId);
                        analyticsTracker.logPushReceived(notificationId, "no_offer_data");
                        return;
                    }

                    OfferData offerDataObject;
                    try {
                        offerDataObject = GsonHolder.getGson().fromJson(offerData, OfferData.class);
                    } catch (JsonSyntaxException e) {
                        LOG.debug("Ignoring offer detail notification for offer {} because offerData could not be parsed", offerId, e);
                        analyticsTracker.logPushReceived(notificationId, "offer_data_parse_error");
                        return;
                    }

                    try {
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        // processOfferData appends operations to the list and returns an index; a
                        // non-negative index selects the matching ContentProviderResult, whose URI
                        // ID becomes the new Offer's local row ID. A negative index leaves offer
                        // null and ends in offer_still_not_in_db.
                        int insertOp = OfferProtocolToDatabaseConverter.processOfferData(this, operations, offerDataObject, null);
                        ContentProviderResult[] contentProviderResults = BeepNGoProviderContract.applyBatch(getContentResolver(), operations, LOG);

                        if (insertOp >= 0) {
                            offer = new Offer(ContentUris.parseId(contentProviderResults[insertOp].uri), offerDataObject);
                        }

                        if (offer == null) {
                            LOG.debug("Ignoring offer detail notification for offer {} because offer not found in db after insert", offerId);
                            analyticsTracker.logPushReceived(notificationId, "offer_still_not_in_db");
                            return;
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        LOG.warn("Trouble saving offer details for {}", offerId, e);
                        analyticsTracker.logPushReceived(notificationId, "offer_data_db_insert_error");
                        return;
                    }
                }

                /* intercept the intent if the offer is missing direct link data */
                if (offer.isInvalid()) {
                    // An offer flagged invalid opens ExternalLaunchActivity instead, so none of
                    // the MainActivity offer extras are set, though offer_id tracking and the
                    // view-path extra below are still added to the new intent.
                    LOG.debug("Offer is missing data for directLink behavior. Launching ExternalLaunchActivity.");
                    launchIntent = ExternalLaunchActivity.createOfferDetailIntent(this, offerId, new OfferPathStruct(OfferViewPath.PUSH));
                } else {
                    launchIntent.putExtra(MainActivity.launchOfferIdExtra, offer.id);
                    launchIntent.putExtra(MainActivity.launchOfferTitleExtra, offer.title);

                    // With no direct link type or an empty external URL, the offer detail screen
                    // opens; otherwise the external URL is launched, passing the link type's
                    // protocol value along.
                    if (offer.directLinkType == DirectLinkType.NULL || TextUtils.isEmpty(offer.extUrl)) {
                        launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.OFFER_DETAIL.name());
                    } else {
                        launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.LAUNCH_OFFER_EXT_URL.name());
                        launchIntent.putExtra(MainActivity.launchOfferExtUrlExtra, offer.extUrl);
                        launchIntent.putExtra(MainActivity.launchOfferDirectLinkTypeExtra, offer.directLinkType.getProtocolValue());

                    }
                }
                trackData.put("offer_id", offerId);

                // Marks the offer view as coming from a push, for both the MainActivity and
                // ExternalLaunchActivity targets.
                launchIntent.putExtra(MainActivity.launchOfferViewPathExtra, new OfferPathStruct(OfferViewPath.PUSH));
                break;
            case OFFER_LIST:
                launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.OFFERS.name());
                // categoryId is a server ID; the local row's parent_id is used when set, else its
                // own _id. Example: a row with _id 12 and parent_id 3 gives 3, and a row with _id
                // 3 and null parent_id also gives 3. An unknown or absent ID opens the offers
                // screen with no category extra.
                String categoryId = intent.getStringExtra("categoryId");
                if (categoryId != null) {
                    Cursor cursor = getContentResolver().query(BeepNGoProviderContract.CategoryTable.CONTENT_URI,
                                                         new String[]{"_id", "parent_id"},
                                                         "server_id=?",
                                                         new String[]{categoryId},
                                                         null
                    );
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            long rootCategoryId = cursor.isNull(1) ? cursor.getLong(0) : cursor.getLong(1);
                            launchIntent.putExtra(MainActivity.launchCategoryIdExtra, rootCategoryId);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;
            case CARD_LIST:
                launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.CARDS.name());
                break;
            case SIGN_IN:
                // Registered users get no sign-in prompt, and this drop is not reported to
                // analytics.
                if (userManager.isRegistered()) {
                    LOG.debug("Ignoring sign in notification because user is already registered");
                    return;
                }
                launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.SIGN_IN.name());
                break;
            case CARD_OFFERS:
            case CARD_SAVED_OFFERS:
            case CARD_DETAIL:
                // All three card actions need the retailer's server ID and at least one matching
                // card row; the first row's _id feeds a card details intent nested inside the
                // launch intent.
                String retailerServerId = intent.getStringExtra("retailerId");
                if (StringUtils.isEmpty(retailerServerId)) {
                    LOG.debug("Ignoring {} due to no {} extra in the intent", intent, "retailerId");
                    analyticsTracker.logPushReceived(notificationId, "no_retailer_id");
                    return;
                }

                Cursor cursor = getContentResolver().query(BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                                                     null,
                                                     "retailer_server_id=?",
                                                     new String[]{retailerServerId},
                                                     null
                );
                try {
                    if (cursor == null || !cursor.moveToFirst()) {
                        LOG.debug("Can't find a card with retailerServerId {}", retailerServerId);
                        analyticsTracker.logPushReceived(notificationId, "no_card_found");
                        return;
                    }

                    MainActivity.LaunchAction launchAction;
                    // Picks the LaunchAction of the same name; the default branch cannot be
                    // reached because only the three card actions enter this case.
                    switch (action) {
                        case CARD_DETAIL:
                            launchAction = MainActivity.LaunchAction.CARD_DETAIL;
                            break;
                        case CARD_OFFERS:
                            launchAction = MainActivity.LaunchAction.CARD_OFFERS;
                            break;
                        case CARD_SAVED_OFFERS:
                            launchAction = MainActivity.LaunchAction.CARD_SAVED_OFFERS;
                            break;
                        default:
                            throw new RuntimeException("blah");
                    }
                    launchIntent.putExtra(MainActivity.launchActionExtra, launchAction.name());

                    long cardId = CursorUtils.getLong(cursor, "_id");
                    launchIntent.putExtra(MainActivity.launchCardDetailIntentExtra, CardDetailsActivity.createCardIntent(this, cardId, false, null));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case SAVED_OFFERS:
                launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.OFFERS.name());
                // Opens the offers screen at tab index 3; FOR_ME_OFFERS below uses index 2.
                launchIntent.putExtra(MainActivity.launchOfferTabExtra, 3);
                break;
            case FOR_ME_OFFERS:
                launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.OFFERS.name());
                launchIntent.putExtra(MainActivity.launchOfferTabExtra, 2);
                break;
            case DIRECT_LINK:
                launchIntent.putExtra(MainActivity.launchActionExtra, MainActivity.LaunchAction.DIRECT_LINK.name());
                // The URL is passed through unchecked; directLinkView equal to external, ignoring
                // case, sets the external flag, and any other value or no value gives false.
                launchIntent.putExtra(MainActivity.launchDirectLinkUrlExtra, intent.getStringExtra("directLinkUrl"));
                String directLinkView = intent.getStringExtra("directLinkView");
                launchIntent.putExtra(MainActivity.launchDirectLinkExternalExtra, "external".equalsIgnoreCase(directLinkView));
                launchIntent.putExtra(MainActivity.launchDirectLinkTitleExtra, contentTitle);
                break;
            // DEFAULT opens MainActivity with only the tracking extras.
            case DEFAULT:
                break;
            default:
                // Every enum value has a case above, so this throws only if a new action is added
                // without a branch.
                throw new RuntimeException("Unhandled action " + action);
        }
        // Attached after the switch so that each action, including the invalid-offer intent,
        // carries the tracking data.
        launchIntent.putExtra(MainActivity.launchFlurryMapExtra, trackData);

        // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives it this
        // push's extras, as the notification (one shared ID, see below) replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification when tapped; it plays the default sound and uses
        // high priority.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setTicker(contentTitle)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                ;

        Bitmap bitmap = null;
        if (StringUtils.isNotEmpty(contentImageUrl)) {
            ImageLoader imageLoader = ImageLoader.getInstance(this);
            try {
                // Picasso's get downloads synchronously on this worker thread; an IOException is
                // logged and leaves bitmap null, falling back to the text styles.
                bitmap = imageLoader.getPicasso().load(contentImageUrl).get();
            } catch (IOException e) {
                LOG.warn("Failed to load image from url {}", contentImageUrl, e);
            }
        }

        // With a picture, the big text becomes its summary; without one, the big text gets its own
        // expanded style; with neither, the plain title and text layout is kept.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap);
            if (StringUtils.isNotEmpty(contentBigText)) {
                bigPictureStyle.setSummaryText(contentBigText);
            }
            builder.setStyle(bigPictureStyle);
        } else if (StringUtils.isNotEmpty(contentBigText)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentBigText));
        }

        Notification notification = builder.build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // all notifications share one ID, so a new one replaces the previous one
        notificationManager.notify(0, notification);
        // A null reason records that the notification was actually shown.
        analyticsTracker.logPushReceived(notificationId, null);
    }

    /**
     * Parses the capabilities extra as a JSON string array, e.g. ["a","b"] gives a list of a and
     * b; an empty or absent extra, or the JSON literal null, gives an empty list, and the returned
     * list cannot grow or shrink.
     */
    private List<String> getRequiredCapabilities(Intent intent) {
        final String rawRequiredCapabilities = intent.getStringExtra("capabilities");
        if (StringUtils.isNotEmpty(rawRequiredCapabilities)) {
            String[] requiredCapabilities = GsonHolder.getGson().fromJson(rawRequiredCapabilities, String[].class);
            if (requiredCapabilities != null) {
                return Arrays.asList(requiredCapabilities);
            }
        }
        return Collections.emptyList();
    }
}
