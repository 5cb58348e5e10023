/*
 * Records app events with the Countly SDK. Each public report method either sends an event at once
 * or queues a task on one background worker. That task looks up the offer or card through the
 * content provider, builds an EventParams map from the rows and passes it to reportEvent.
 * reportEvent adds the user's last known location and records the event. getInstance creates the
 * one shared instance, which initializes Countly with the application context, the environment's
 * API key and the device's Android id; startSession and endSession bracket the Countly session.
 */
package com.brabera.beepngo.utils.countly;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.offers.DirectLinkType;
import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.LocationUtils;
import com.bridatix.common.android.util.database.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import ly.count.android.api.Countly;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for Countly SDK.
 *
 */
public class OfferAnalytics {

    private static final Logger log = LoggerFactory.getLogger(OfferAnalytics.class);
    /**
     * Guards the lazy creation of instance in getInstance, so two threads calling it at once still
     * get a single instance and a single Countly init.
     */
    private static final Object lock = new Object[0];

    private static OfferAnalytics instance;
    private final Context appContext;
    /**
     * Core size 0, at most one thread and an unbounded queue: queued tasks run one at a time in
     * submission order, and the thread ends after 60 seconds idle. Provider queries therefore
     * never run on the caller's thread, and events are recorded in the order they were requested.
     */
    private final Executor executor = new ThreadPoolExecutor(0, 1,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private OfferAnalytics(Context appContext) {
        // Only the application context is kept, so a short-lived context passed by the caller is
        // not held by the static instance.
        this.appContext = appContext.getApplicationContext();
        EnvironmentManager em = EnvironmentManager.getInstance(this.appContext);
        Countly.sharedInstance().init(this.appContext,
                "https://analytics.example",
                em.getEnvironment().countlyApiKey,
                DeviceManager.getInstance(this.appContext).getAndroidId());
    }

    /**
     * The null check runs before the instance check, so a null context throws even after the
     * instance exists; once created, the context of later calls is ignored.
     */
    public static OfferAnalytics getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            if (instance == null) {
                instance = new OfferAnalytics(context);
            }
            return instance;
        }
    }

    public void startSession() {
        Countly.sharedInstance().onStart();
        // Countly logging is switched on after the session starts, so anything Countly logs during
        // onStart itself is not affected.
        Countly.sharedInstance().setLoggingEnabled(true);
    }

    /**
     * Extras are added after the cursor-derived params, so a key set by both keeps the extras
     * value. Extras bypass EventParams.put, so a null or empty extra is sent as given rather than
     * as "(Unknown)".
     */
    private void reportEventWithExtras(String eventName, EventParams eventParams, Map<String, String> extras) {
        if (extras != null) {
            eventParams.values.putAll(extras);
        }
        reportEvent(eventName, eventParams);
    }

    private void reportEvent(String eventName, EventParams eventParams) {
        // The location keys are written last and overwrite any same-named key. If no location is
        // known, the event simply has no location keys; location_age is whatever
        // LocationUtils.getAgeSeconds returns.
        Location l = UserManager.getInstance(appContext).getLastKnownLocation();
        if (l != null) {
            eventParams.put("latitude", String.valueOf(l.getLatitude()));
            eventParams.put("longitude", String.valueOf(l.getLongitude()));
            eventParams.put("location_accuracy", String.valueOf(l.getAccuracy()));
            eventParams.put("location_age", String.valueOf(LocationUtils.getAgeSeconds(l)));
        }
        log.debug("Reporting event {} {}", eventName, eventParams.values);
        // Each call records one occurrence of the event (count 1) with the final map.
        Countly.sharedInstance().recordEvent(eventName, eventParams.values, 1);
    }

    /**
     * Sends the profile as Countly user data: the full name is first and last name joined by one
     * space, and the postal code goes in the "organization" field.
     */
    public void reportUserProfile() {
        final UserManager userManager = UserManager.getInstance(appContext);

        Bundle bundle = new Bundle();
        bundle.putString("username", userManager.getUserId());
        bundle.putString("email", userManager.getEmail());
        bundle.putString("name", userManager.getFirstName() + " " + userManager.getLastName());
        bundle.putString("organization", userManager.getPostalCode());

        String gender = null;
        // Only MALE and FEMALE map to a letter; any other gender leaves gender null, and the key
        // is then left out of the bundle.
        switch (userManager.getGender()) {
            case MALE: gender = "M"; break;
            case FEMALE: gender = "F"; break;
        }
        if (gender != null) {
            bundle.putString("gender", gender);
        }

        Countly.sharedInstance().setUserData(bundle);
    }

    public void endSession() {
        Countly.sharedInstance().onStop();
    }

    public void reportDemographicsStart() {
        reportEvent("demographics_start", new EventParams());
    }

    public void reportDemographicsComplete() {
        reportEvent("demographics_complete", new EventParams());
    }

    /**
     * Goes through recordOfferEvent with no path, extras or retailer filter, so the event carries
     * only offer fields and location.
     */
    public void reportOfferSave(final long offerId) {
        reportOfferEvent(offerId, "offer_save");
    }

    public void reportSaveOffer(final long offerId, final long cardId) {
        // Runs on the worker thread. If either the offer or the card is missing, a warning is
        // logged and no event is sent. For example, a valid offerId with an unknown cardId logs
        // "no card found" and records nothing.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor c = appContext.getContentResolver().query(
                        ContentUris.withAppendedId(BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI, offerId), null, null, null, null);

                try {
                    if (c == null || !c.moveToFirst()) {
                        log.warn("Ignoring reportSaveOffer request because no offer found with id {}", offerId);
                        return;
                    }

                    EventParams eventParams = new EventParams();
                    // The offer params are filled in first, so the card's retailer written below
                    // replaces any retailer that addOfferParams took from the offer row.
                    addOfferParams(c, eventParams);

                    Cursor cr = appContext.getContentResolver().query(
                            ContentUris.withAppendedId(BeepNGoProviderContract.CardRetailerView.CONTENT_URI, cardId), null, null, null, null);
                    // The nested finally blocks close both cursors even when a lookup fails and
                    // the task returns early.
                    try {
                        if (cr == null || !cr.moveToFirst()) {
                            log.warn("Ignoring reportSaveOffer request because no card found with id {}", cardId);
                            return;
                        }

                        eventParams.put("retailer", CursorUtils.getString(cr, "retailer_name"));
                        reportEvent("offer_save_to_card", eventParams);
                    } finally {
                        if (cr != null) {
                            cr.close();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }

    /**
     * The worker drops offer_view when the offer row shows user_redeemed above 0.
     */
    public void reportOfferView(final long offerId, OfferPathStruct pathStruct) {
        recordOfferEvent(offerId, "offer_view", pathStruct, null, null);
    }

    /**
     * The status and the optional reason travel as extras. A non-null retailerId also filters the
     * offer lookup by retailer_id, so an offer not matching that retailer produces only a warning
     * and no event.
     */
    public void reportOfferRedeem(final long offerId, final Status status, final OfferPathStruct pathStruct,
                                  String clipErrCode, final Long retailerId) {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("status", status.getCountlyValue());
        if (clipErrCode != null) {
            extras.put("reason", clipErrCode);
        }
        recordOfferEvent(offerId, "offer_redeem", pathStruct, extras, retailerId);
    }

    private void reportOfferEvent(final long offerId, String eventName) {
        recordOfferEvent(offerId, eventName, null, null, null);
    }

    private void recordOfferEvent(final long offerId, final String eventName,
                                  OfferPathStruct pathStruct,
                                  final Map<String, String> extras,
                                  final Long retailerId) {

        // Copied on the caller's thread because OfferPathStruct has setters: if the caller changes
        // its struct after this returns, the queued task still reports the path as it was at call
        // time.
        final OfferPathStruct copied = pathStruct == null ? null : new OfferPathStruct(pathStruct);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String whereClause = null;
                String[] whereArgs = null;

                // Without a retailerId the query selects by offer id alone; with one, the
                // selection adds retailer_id=? bound to its string value.
                if (retailerId != null) {
                    whereClause = "retailer_id=?";
                    whereArgs = new String[]{retailerId.toString()};
                }

                Cursor c = appContext.getContentResolver().query(
                        ContentUris.withAppendedId(BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI, offerId), null, whereClause, whereArgs, null);
                try {
                    if (c == null || !c.moveToFirst()) {
                        log.warn("Ignoring {} because no offer found with id {}", eventName, offerId);
                        return;
                    }
                    // Only offer_view is suppressed for redeemed offers; offer_redeem and
                    // offer_save are sent regardless of user_redeemed.
                    if (eventName.equals("offer_view") && CursorUtils.getInt(c, "user_redeemed") > 0) {
                        log.debug("Ignoring {} event because offer {} has been redeemed", eventName, offerId);
                        return;
                    }

                    EventParams eventParams = new EventParams();
                    addOfferParams(c, eventParams);
                    // Path params are added after the offer params. Both write a "type"-free set
                    // of keys, except that path keys such as "path" never collide with the offer
                    // keys.
                    addPathParams(copied, eventParams);
                    reportEventWithExtras(eventName, eventParams, extras);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }

    /**
     * The reason is sent only when a beam error code is given; the status value comes from
     * Status.getCountlyValue.
     */
    public void reportCardBeam(long cardId, Status status, String beamErrCode) {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("status", status.getCountlyValue());
        if (beamErrCode != null) {
            extras.put("reason", beamErrCode);
        }
        recordCardEvent(cardId, "card_beam", extras);
    }

    public void reportCardAdded(long cardId) {
        recordCardEvent(cardId, "card_added", null);
    }

    /**
     * Looks up the card on the worker thread. A missing card logs a warning and sends nothing;
     * otherwise the event gets issuer and type, plus offer_count for some beams.
     */
    private void recordCardEvent(final long cardId, final String eventName, final Map<String, String> extras) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor c = appContext.getContentResolver().query(
                        ContentUris.withAppendedId(BeepNGoProviderContract.CardRetailerView.CONTENT_URI, cardId), null, null, null, null);

                try {
                    if (c == null || !c.moveToFirst()) {
                        log.warn("Ignoring {} request because no card found with id {}", eventName, cardId);
                        return;
                    }

                    EventParams eventParams = new EventParams();
                    eventParams.put("issuer", CursorUtils.getString(c, "retailer_name"));
                    int cardType = CursorUtils.getInt(c, "card_type");
                    String type = null;
                    // card_type 2 always gives "gift", whatever retailer_verified says. Otherwise
                    // a verified retailer gives the second label and anything else gives "other".
                    if (cardType == 2) {
                        type = "gift";
                    } else if (CursorUtils.getBoolean(c, "retailer_verified")) {
                        type = "cellfire";
                    } else {
                        type = "other";
                    }
                    eventParams.put("type", type);

                    // Only beams of verified-retailer cards get offer_count: the number of
                    // OfferTable rows whose user_clipped_card_id equals this card. If the count
                    // query returns no cursor or no row, 0 is sent.
                    if ("card_beam".equals(eventName) && type.equals("cellfire")) {
                        Cursor cf = appContext.getContentResolver().query(BeepNGoProviderContract.OfferTable.CONTENT_URI,
                                new String[]{"COUNT(*)"},
                                "user_clipped_card_id=?",
                                new String[]{String.valueOf(cardId)},
                                null);
                        try {
                            int offerCount = 0;
                            if (cf != null && cf.moveToFirst()) {
                                offerCount = cf.getInt(0);
                            }
                            eventParams.put("offer_count", String.valueOf(offerCount));
                        } finally {
                            if (cf != null) {
                                cf.close();
                            }
                        }
                    }

                    reportEventWithExtras(eventName, eventParams, extras);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }

    /**
     * A null struct adds nothing. Browse detail keys are added only when the view path is BROWSE,
     * and then only for SEARCH, CATEGORIES and the two retailer browse paths; other browse paths
     * add just browse_type. Null details become "(Unknown)" through put.
     */
    private void addPathParams(OfferPathStruct offerPathStruct, EventParams eventParams) {
        if (offerPathStruct != null) {
            eventParams.put("path", offerPathStruct.getViewPath().getCountlyName());
            if (offerPathStruct.getViewPath() == OfferViewPath.BROWSE) {
                OfferBrowsePath browsePath = offerPathStruct.getBrowsePath();
                eventParams.put("browse_type", browsePath.countlyValue);
                switch (browsePath) {
                    case SEARCH:
                        eventParams.put("browse_search_term", offerPathStruct.getSearchTerm());
                        break;
                    case CATEGORIES:
                        eventParams.put("browse_category_name", offerPathStruct.getCategoryName());
                        eventParams.put("browse_category_id", offerPathStruct.getCategoryServerId());
                        break;
                    case RETAILER_OFFERS:
                    case RETAILER_SAVED:
                        eventParams.put("browse_retailer_name", offerPathStruct.getRetailerName());
                        eventParams.put("browse_retailer_id", offerPathStruct.getRetailerServerId());
                        break;
                }
            }
        }
    }

    /**
     * Reads the current row of c, which the caller has already positioned, and runs more provider
     * queries to resolve the offer's categories.
     */
    private void addOfferParams(Cursor c, EventParams eventParams) {
        eventParams.put("offer_id", CursorUtils.getString(c, "offer_id"));
        eventParams.put("title", CursorUtils.getString(c, "title"));

        String type = null;
        String region = null;

        OfferType offerType = OfferType.fromProtocolValue(CursorUtils.getString(c, "offer_type"));
        // VOUCHER and any other type not listed fall to the default of in-store and national.
        switch (offerType) {
            case LOCAL:
                type = "in-store";
                region = "local";
                break;
            case ONLINE:
            case PROMOTION:
                type = "online";
                region = "national";
                break;
            case MEMBER:
                type = "save-to-card";
                region = "national";
                break;
            case OPENLOOP:
                type = "openloop";
                region = "national";
                break;
            default:
                type = "in-store";
                region = "national";
                break;
        }

        eventParams.put("type", type);
        eventParams.put("source", CursorUtils.getString(c, "source"));
        eventParams.put("region", region);

        boolean isFeatured = CursorUtils.getBoolean(c, "is_featured");
        eventParams.put("featured", isFeatured ? "yes" : "no");

        boolean isHero = CursorUtils.getBoolean(c, "is_hero");
        eventParams.put("hero", isHero ? "yes" : "no");

        // Worked cases: MEMBER becomes save-to-card and gets manufacturer and brand but no
        // retailer. PROMOTION becomes online and gets manufacturer, brand, retailer and
        // direct_link_type. VOUCHER becomes in-store and gets manufacturer, brand and retailer.
        // LOCAL gets only retailer.
        if (type.equals("save-to-card") || type.equals("openloop") || OfferType.PROMOTION.equals(offerType) || OfferType.VOUCHER.equals(offerType)) {
            eventParams.put("manufacturer", CursorUtils.getString(c, "manufacturer_name"));
            eventParams.put("brand", CursorUtils.getString(c, "brand_name"));
        }

        if (!(type.equals("save-to-card") || type.equals("openloop")) || OfferType.VOUCHER.equals(offerType)) {
            eventParams.put("retailer", CursorUtils.getString(c, "retailer_name"));
        }

        if (type.equals("online")) {
            String rawDirectLink = CursorUtils.getString(c, "direct_link");
            DirectLinkType directLinkType = DirectLinkType.fromProtocolValue(rawDirectLink);
            // A direct link that parses to DirectLinkType.NULL is reported as "none"; any other
            // value is sent as its protocol value.
            String directLinkText = directLinkType == DirectLinkType.NULL ? "none" : directLinkType.getProtocolValue();
            eventParams.put("direct_link_type", directLinkText);
        }

        // Top-level category and subcategories of the offer
        long offerId = CursorUtils.getLong(c, "_id");
        // One mapping query for the offer, then one category query for each mapped row inside the
        // loop.
        Cursor categoryCursor = appContext.getContentResolver().query(
                BeepNGoProviderContract.OfferCategoryMap.CONTENT_URI, null,
                "offer_id=?",
                new String[]{String.valueOf(offerId)},
                null);

        try {
            String category = null;
            List<String> subcategories = new ArrayList<String>();
            long lastParentId = 0;

            // A category whose parent_id is 0 is top level, and its name becomes category; when
            // several are found, the last one wins. Any other category adds its name to
            // subcategories and records its parent id. Category ids with no row are skipped.
            while (categoryCursor != null && categoryCursor.moveToNext()) {
                long categoryId = CursorUtils.getLong(categoryCursor, "category_id");
                Cursor subcategCursor = appContext.getContentResolver().query(
                        ContentUris.withAppendedId(BeepNGoProviderContract.CategoryTable.CONTENT_URI, categoryId), null, null, null, null);
                try {
                    if (subcategCursor != null && subcategCursor.moveToFirst()) {
                        String name = CursorUtils.getString(subcategCursor, "default_name");
                        long parentId = CursorUtils.getLong(subcategCursor, "parent_id");
                        if (parentId == 0) {
                            category = name;
                        } else {
                            subcategories.add(name);
                            lastParentId = parentId;
                        }
                    }
                } finally {
                    if (subcategCursor != null) {
                        subcategCursor.close();
                    }
                }
            }

            // For example, if only subcategories with parents 5 and 7 are mapped, in that cursor
            // order, category becomes the name of row 7. When no subcategory was seen,
            // lastParentId is still 0 and that id is queried.
            if (category == null) {
                // No category found -> we're going to use the parent id of the last one we looked at
                Cursor parentCatCursor = appContext.getContentResolver().query(
                        ContentUris.withAppendedId(BeepNGoProviderContract.CategoryTable.CONTENT_URI, lastParentId), null, null, null, null);
                try {
                    if (parentCatCursor != null && parentCatCursor.moveToFirst()) {
                        category = CursorUtils.getString(parentCatCursor, "default_name");
                    }
                } finally {
                    if (parentCatCursor != null) {
                        parentCatCursor.close();
                    }
                }
            }

            eventParams.put("category", category);
            // Subcategory names are joined with commas. With none, the join gives an empty string,
            // which put turns into "(Unknown)"; a null category likewise becomes "(Unknown)".
            eventParams.put("subcategories", StringUtils.join(subcategories, ","));
        } finally {
            if (categoryCursor != null) {
                categoryCursor.close();
            }
        }
    }

    /**
     * Every value written through put goes through StringUtils.defaultIfEmpty with "(Unknown)" as the fallback.
     * Only reportEventWithExtras writes to values directly.
     */
    private static class EventParams {
        /**
         * Holds the params passed to Countly as the event's segmentation.
         */
        private final Map<String, String> values = new HashMap<String, String>();

        public void put(String key, String value) {
            values.put(key,  StringUtils.defaultIfEmpty(value, "(Unknown)"));
        }
    }
}
