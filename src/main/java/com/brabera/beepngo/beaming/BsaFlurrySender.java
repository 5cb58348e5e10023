/*
 * Reports beaming service errors to analytics as a "bsa_error" event tagged with the item being
 * beamed. send builds the parameters first, and describeError decides what counts. Some error
 * codes are deliberately dropped, and an empty parameter map means no event is logged.
 */
package com.brabera.beepngo.beaming;

import android.content.Context;
import android.text.TextUtils;

import com.brabera.barcodeService.client.BarcodeServiceException;
import com.brabera.barcodeService.service.BraberaErrorCode;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for handling BSA errors and sending them to Flurry.
 *
 */
public class BsaFlurrySender {
    public enum BeamItemType {
        CARD,
        OFFER
    }

    public static void send(Context context, Exception ex, BeamItemType type, String itemId) {
        Map<String, String> values = buildParams(type, itemId, ex);
        if (!values.isEmpty()) {
            FlurryHelper.getInstance(context).logEvent("bsa_error", values);
        }
    }

    /**
     * The map stays empty when the error text is null or empty; otherwise it holds error_msg,
     * item_id and type. With no type, item_id is sent as "" and type as "other" even if an itemId
     * was given.
     */
    private static Map<String, String> buildParams(BeamItemType type, String itemId, Exception ex) {
        Map<String, String> params = new HashMap<String, String>();
        String error = describeError(ex);
        if (!TextUtils.isEmpty(error)) {
            params.put("error_msg", error);
            if (itemId == null) {
                itemId = "";
            }
            if (type != null) {
                params.put("item_id", itemId);
                params.put("type", type == BeamItemType.CARD ? "card" : "offer");
            } else {
                params.put("item_id", "");
                params.put("type", "other");
            }
        }
        return params;
    }

    private static String describeError(Exception ex) {
        String error;
        if (ex instanceof BarcodeServiceException) {
            BarcodeServiceException bsex = (BarcodeServiceException) ex;
            BraberaErrorCode ec = bsex.getCode();
            if (ec == null) {
                return ex.getClass().getName();
            }
            switch (ec) {
            case OTHER_ERROR:
                error = ec.toString() + ": " + bsex.getMessage();
                break;
            // Returning null here leaves the parameter map empty, so send logs nothing for these
            // three codes.
            case DEVICE_NOT_CAPABLE:
            case SERVICE_NOT_COMPATIBLE:
            case SERVICE_NOT_INSTALLED:
                // do not report this error
                error = null;
                break;
            default:
                error = ec.toString();
                break;
            }
        } else {
            // Exceptions other than BarcodeServiceException are reported by class name only,
            // without their message.
            error = ex.getClass().getName();
        }
        return error;
    }
}
