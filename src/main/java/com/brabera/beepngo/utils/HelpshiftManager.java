/*
 * A lazily created singleton around the Helpshift support SDK. On creation, and whenever
 * updateUserInfo is called, it pushes the current user's id, name and email from UserManager.
 * Conversation and FAQ screens are opened with a map carrying device metadata from DeviceManager
 * and BeamingServiceManager under "hs-custom-metadata", with the resolution question turned off.
 * It also maps barcode formats to fixed code strings and has a static helper that adds barcode and
 * record details to a metadata map.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.beaming.BeamingServiceManager;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.user.UserManager;
import com.brabera.util.barcode.BarCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpshiftManager {
    private static final Logger LOG = LoggerFactory.getLogger(HelpshiftManager.class);

    /**
     * Shared by all callers; created and read only inside the synchronized getInstance.
     */
    private static HelpshiftManager instance = null;

    private final Context appContext;

    private HelpshiftManager(Context context) {
        // Keeps the application context so the singleton does not hold on to the caller's
        // activity.
        appContext = context.getApplicationContext();
        updateUserInfo();
    }

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     * A null context throws before any instance is made.
     */
    public static synchronized HelpshiftManager getInstance(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        if (instance == null) {
            instance = new HelpshiftManager(context);
        }

        return instance;
    }

    public void updateUserInfo() {
        UserManager userManager = UserManager.getInstance(appContext);
        com.helpshift.support.Support.setUserIdentifier(userManager.getUserId());
        String firstName = userManager.getFirstName();
        String lastName = userManager.getLastName();
        // E.g. "Ann" and "Lee" give "Ann Lee"; an empty or null last name gives the first name
        // alone. Locale.US keeps the format independent of the device locale.
        String name = TextUtils.isEmpty(lastName) ? firstName : String.format(Locale.US, "%s %s", firstName, lastName);
        com.helpshift.Core.setNameAndEmail(name, userManager.getEmail());
    }

    public void showConversation(BaseActivity activity, String libraryField, HashMap<String, Object> metadata) {
        // Caller metadata is merged into the device metadata after it is collected, so a caller
        // key with the same name overrides the device value.
        HashMap<String, Object> bsaMetadata = collectBsaMetadata();
        HashMap<String, Object> completeMetadata = new HashMap<String, Object>();
        // The prefill text is set only when non-empty, so an empty field opens a blank
        // conversation.
        if (!TextUtils.isEmpty(libraryField)) {
            completeMetadata.put("conversationPrefillText", libraryField);
        }
        if (metadata != null && !metadata.isEmpty()) {
            bsaMetadata.putAll(metadata);
        }
        completeMetadata.put("hs-custom-metadata", bsaMetadata);
        completeMetadata.put("showConversationResolutionQuestion", false);
        com.helpshift.support.Support.showConversation(activity, completeMetadata);
    }

    public void showFaqs(BaseActivity activity) {
        com.helpshift.support.Support.showFAQs(activity, buildConfig());
    }

    public void showSection(BaseActivity activity, String sectionId) {
        com.helpshift.support.Support.showFAQSection(activity, sectionId, buildConfig());
    }

    public String getSupportCode() {
        return "80";
    }

    /**
     * Non-linear formats always get one code; linear formats get one of two codes depending on
     * whether DeviceManager reports initialization.
     */
    public String getCodeForFormat(BarcodeFormat format) {
        if (!BarcodeTypes.isLinear(format)) {
            return "76";
        } else if (DeviceManager.getInstance(appContext).isBsaInitialized()) {
            return "74";
        } else {
            return "78";
        }
    }

    /**
     * Same three-way choice as getCodeForFormat, returning a different string in each branch.
     */
    public String getAltCodeForFormat(BarcodeFormat format) {
        if (!BarcodeTypes.isLinear(format)) {
            return "77";
        } else if (DeviceManager.getInstance(appContext).isBsaInitialized()) {
            return "79";
        } else {
            return "75";
        }
    }

    private HashMap<String, Object> buildConfig() {
        HashMap<String, Object> metadata = collectBsaMetadata();
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("hs-custom-metadata", metadata);
        config.put("showConversationResolutionQuestion", false);
        return config;
    }

    /**
     * Every value is stored as a string. The detailed keys and the BeamingServiceManager dump are
     * added only when the hardware reports capability; otherwise the map holds the single
     * capability entry.
     */
    private HashMap<String, Object> collectBsaMetadata() {
        DeviceManager mgr = DeviceManager.getInstance(appContext);
        HashMap<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("BSA Capable", String.valueOf(mgr.isHardwareBsaCapable()));
        if (mgr.isHardwareBsaCapable()) {
            metadata.put("BSA Installed", String.valueOf(mgr.isBsaServiceInstalled()));
            metadata.put("BSA Version", String.valueOf(mgr.getBsaVersionInstalled()));
            metadata.put("BSA Registered", String.valueOf(mgr.isBsaRegistered()));
            metadata.put("BSA Initialized", String.valueOf(mgr.isBsaInitialized()));
            BeamingServiceManager bsaMgr = BeamingServiceManager.getInstance(appContext);
            bsaMgr.dumpState(metadata);
        }
        return metadata;
    }

    /**
     * Records the length of the digits, not the digits. Nothing is added for a null barcode or
     * empty digits, and a missing symbology is stored as an empty string. The record id goes under
     * a card or offer key chosen by isCard, and only if non-empty.
     */
    public static void addBarcodeMetadata(Map<String, Object> metadata, BarCode barcode, String recordId, boolean isCard) {
        if (barcode != null && !TextUtils.isEmpty(barcode.digits)) {
            String symbology = barcode.symbology;
            if (TextUtils.isEmpty(symbology)) {
                symbology = "";
            }
            metadata.put("Barcode Length", Integer.toString(barcode.digits.length()));
            metadata.put("Barcode Symbology", symbology);
        }
        if (!TextUtils.isEmpty(recordId)) {
            metadata.put(isCard ? "Card ID" : "Offer ID", recordId);
        }
    }
}
