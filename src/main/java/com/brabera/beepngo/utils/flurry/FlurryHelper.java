/*
 * Sends app analytics events to Flurry through one process-wide instance, created on first use
 * under LOCK. The constructor configures the agent and registers a session listener before calling
 * init. Events sent through logEventInternal are queued in pendingTasks until the listener sets
 * sessionStarted, then replayed; both sides hold this instance's monitor. reportVideoView reads
 * offer and video rows on a background worker before it logs through that queue. The other report
 * methods build small string maps and call FlurryAgent.logEvent directly, so their events are not
 * queued.
 */
package com.brabera.beepngo.utils.flurry;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.Gender;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.security.CryptoManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlurryHelper {
    private static final Logger log = LoggerFactory.getLogger(FlurryHelper.class);
    /**
     * Guards the lazy creation and read of instance in getInstance.
     */
    private static final Object LOCK = new Object[0];
    private static FlurryHelper instance;

    /**
     * With no core threads, at most one thread and an unbounded queue, tasks run one at a time in
     * submission order; the thread ends after 60 seconds idle and a new one starts for the next
     * task.
     */
    private final Executor executor =
            new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Not thread-safe on its own; it is touched only while holding this instance's monitor, in
     * logEventInternal and in the session listener.
     */
    private final Queue<Runnable> pendingTasks = new LinkedList<Runnable>();
    private final Context appContext;
    /**
     * Set once by the session listener; no shown code resets it.
     */
    private boolean sessionStarted;

    /**
     * The first caller's context builds the instance, and later contexts are ignored; a null
     * context throws NullPointerException even when the instance already exists.
     */
    public static FlurryHelper getInstance(@NonNull Context context) {
        synchronized(LOCK) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            if (instance == null) {
                instance = new FlurryHelper(context);
            }
            return instance;
        }
    }

    private FlurryHelper(Context context) {
        // Holding the application context keeps the long-lived singleton from pinning whatever
        // Activity or Service was passed in.
        appContext = context.getApplicationContext();
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogLevel(6);
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setPulseEnabled(false);
        // If the package lookup fails, the exception is dropped and no version name is set.
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            FlurryAgent.setVersionName(packageInfo.versionName);
        } catch (Exception e) {
        }
        FlurryAgent.setFlurryAgentListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                // Replay the events that were queued before the session started
                synchronized (FlurryHelper.this) {
                    // The flag must be set before the replay: each queued runnable calls
                    // logEventInternal again, which re-enters this monitor and would otherwise
                    // re-queue itself into the list being iterated.
                    sessionStarted = true;
                    for (Runnable runnable : pendingTasks) {
                        runnable.run();
                    }
                    pendingTasks.clear();
                }
            }
        });
        FlurryAgent.init(appContext, "YOUR_FLURRY_API_KEY");

    }

    /**
     * The user id is sent only as its SHA-256 hex digest, and only when it is not blank.
     * Gender is mapped as MALE=1, FEMALE=0, UNKNOWN=-1. A null gender makes the switch throw
     * NullPointerException.
     */
    public void reportUserDetails() {
        UserManager userManager = UserManager.getInstance(appContext);
        String userId = userManager.getUserId();
        // A null or blank id leaves Flurry's user id untouched rather than sending an empty value.
        if (StringUtils.isNotBlank(userId)) {
            userId = CryptoManager.sha256Hex(userId);
            FlurryAgent.setUserId(userId);
        }

        Gender gender = userManager.getGender();

        int flurryGender;
        switch (gender) {
            case MALE:
                flurryGender = 1;
                break;
            case FEMALE:
                flurryGender = 0;
                break;
            case UNKNOWN:
                flurryGender = -1;
                break;
            default:
                throw new RuntimeException("Unhandled gender " + gender);
        }
        // The byte cast keeps -1 as -1, so UNKNOWN is sent as a negative byte.
        FlurryAgent.setGender((byte) flurryGender);

    }

    /**
     * Returns at once; both lookups run on the executor thread. If the offer row is missing, the
     * video is never queried; if either row is missing, only a warning is logged.
     */
    public void reportVideoView(final long offerId, final long videoId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor c = appContext.getContentResolver().query(ContentUris.withAppendedId(BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI, offerId), null, null, null, null);
                try {
                    if (c != null && c.moveToFirst()) {
                        String offerIdStr = CursorUtils.getString(c, "offer_id");

                        // This cursor is closed in its own finally, before the outer offer cursor
                        // is closed.
                        Cursor videoCursor = appContext.getContentResolver().query(ContentUris.withAppendedId(BeepNGoProviderContract.OfferVideoTable.CONTENT_URI, videoId), null, null, null, null);
                        try {
                            if (videoCursor != null && videoCursor.moveToFirst()) {
                                String videoIdStr = CursorUtils.getString(videoCursor, "server_id");
                                String videoTitle = CursorUtils.getString(videoCursor, "title");

                                // Goes through logEventWithPairs, so the event is queued if the
                                // session has not started. Example: server_id "77", title "Intro",
                                // offer_id "12" give {video_id=77, video_title=Intro,
                                // offer_id=12}.
                                logEventWithPairs("video_view", "video_id", videoIdStr, "video_title", videoTitle, "offer_id", offerIdStr);
                            } else {
                                log.warn("Ignoring reportVideoView event because no video found with id {}", videoId);
                            }

                        } finally {
                            if (videoCursor != null) {
                                videoCursor.close();
                            }
                        }
                    } else {
                        log.warn("Ignoring reportVideoView event because no offer found with id {}", offerId);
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
     * Unlike the log* helpers below, this and the following report methods call FlurryAgent
     * directly and skip the pending queue.
     */
    public void reportSmartAutoBeam(String retailer, String action) {
        Map<String, String> commnets = new HashMap<String, String>(2);
        commnets.put("retailer_name", retailer);
        commnets.put("action", action);
        FlurryAgent.logEvent("smart_auto_beam_invocation", commnets, false);
    }

    public void reportBsaMissing(boolean install) {
        Map<String, String> comments = new HashMap<String, String>(1);
        comments.put("action", install ? "install" : "later");
        FlurryAgent.logEvent("bsa_missing", comments, false);
    }

    public void reportSearchOffer(String brandName, boolean isDismiss) {
        Map<String, String> comments = new HashMap<String, String>(1);
        comments.put("keyword", brandName);
        FlurryAgent.logEvent(isDismiss ? "search_offer_dismiss" : "search_offer", comments, false);
    }

    public void logQuickScanChanged(boolean enabled) {
        Map<String, String> comments = new HashMap<String, String>(1);
        comments.put("value", enabled ? "on" : "off");
        FlurryAgent.logEvent("enable_auto_beam", comments, false);
    }

    public void logVibrateOnBeamChanged(boolean enabled) {
        Map<String, String> comments = new HashMap<String, String>(1);
        comments.put("value", enabled ? "on" : "off");
        FlurryAgent.logEvent("enable_vibrate", comments, false);
    }

    public void logAppShared() {
        FlurryAgent.logEvent("click_share_beepngo", Collections.EMPTY_MAP, false);
    }

    public void reportScanFailure(boolean card, FailedScanReason scanReason, FailedScanBarcodeType type) {
        Map<String, String> comments = new HashMap<String, String>(3);
        DeviceManager deviceManager = DeviceManager.getInstance(appContext);
        // A device without BSA hardware is "non-beaming"; a capable device with the service absent
        // is "missing_bsa"; only capable devices with the service installed are "beaming".
        String deviceType = !deviceManager.isHardwareBsaCapable() ? "non-beaming" : (!deviceManager.isBsaServiceInstalled() ? "missing_bsa" : "beaming");
        comments.put("device_type", deviceType);
        // A null type or scanReason throws NullPointerException here, before anything is logged.
        comments.put("barcode_type", type.mFlurryValue);
        comments.put("reason", scanReason.mFlurryValue);

        FlurryAgent.logEvent(card ? "card_scan_fail_report" : "offer_scan_fail_report", comments, false);
    }



    /**
     * Example: logAction("scan") logs the event "action_scan" with no parameters.
     */
    public void logAction(String action) {
        logSimpleEvent("action_" + action);
    }

    public void logView(String view) {
        logSimpleEvent("view_" + view);
    }

    public void logSimpleEvent(String eventName) {
        logEventInternal(eventName, null, false);
    }

    public void logEvent(String eventName, Map<String, String> pairs) {
        logEventInternal(eventName, pairs, false);
    }

    public void logEventWithPairs(String eventName, String... pairs) {
        logEventInternal(eventName, toParamMap(pairs), false);
    }

    /**
     * Synchronized so that the sessionStarted check and the enqueue cannot interleave with the
     * listener's replay. The queued runnable calls this method again; by then sessionStarted is
     * true, so it logs. Every caller shown passes timed as false.
     */
    private synchronized void logEventInternal(final String name, final Map<String, String> params, final boolean timed) {
        if (!sessionStarted) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    logEventInternal(name, params, timed);
                }
            });
        } else {
            // A null map comes from logSimpleEvent, or from toParamMap when it gets no pairs, and
            // picks the overload without parameters.
            if (params == null) {
                FlurryAgent.logEvent(name, timed);
            } else {
                FlurryAgent.logEvent(name, params, timed);
            }
        }
    }

    /**
     * mFlurryValue is the text sent as the "reason" parameter of scan failure events.
     */
    public enum FailedScanReason {
        SCAN_RETAILER_REFUSES("Retailer refuses to scan"), SCAN_BARCODE_INVALID("Barcode is invalid"), SCAN_SCANNER_UNABLE_TO_SCAN("Scanner is unable to scan"), CODE_RETAILER_REFUSES("Retailer refuses to accept"), CODE_INVALID_CODE("Code is invalid");

        public final String mFlurryValue;

        private FailedScanReason(String flurryValue) {
            mFlurryValue = flurryValue;
        }
    }

    /**
     * mFlurryValue is the text sent as the "barcode_type" parameter of scan failure events.
     */
    public enum FailedScanBarcodeType {
        TYPE_1D("1D"), TYPE_2D("2D"), TYPE_CODE("Code");

        public final String mFlurryValue;

        private FailedScanBarcodeType(String flurryValue) {
            mFlurryValue = flurryValue;
        }
    }

    /**
     * Null or empty input returns null, so the event is sent without parameters; an odd count
     * throws IllegalArgumentException. Repeated keys keep the later value. Example:
     * ("a","1","b","2","a","3") gives {a=3, b=2}.
     */
    private Map<String, String> toParamMap(String... pairs) {
        Map<String, String> params = null;
        if (pairs != null && pairs.length != 0) {
            if ((pairs.length % 2) != 0) {
                throw new IllegalArgumentException("Must supply an even number of parameters");
            }

            params = new HashMap<String, String>();
            for (int i = 0; i < pairs.length; i += 2) {
                params.put(pairs[i], pairs[i + 1]);
            }
        }
        return params;
    }
}
