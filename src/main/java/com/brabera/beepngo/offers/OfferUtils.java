/*
 * Helpers that turn offer data into UI text, colors, icons, dialogs and intents. Reward fields
 * become display strings in two forms: a full text from formatReward, or a split value and symbol
 * from formatRewardValue and formatRewardSymbol. The cursor-based methods read redeem, clip and
 * expiry columns, merge the server and local columns by taking the larger value, and pass the
 * results to isLimitReached and getOfferStatusText. Status text is chosen in a fixed order:
 * redeemed, then save-by, then days or hours left, then a plain expiry date. All times from the
 * data are seconds read as local wall time and are converted with the device time zone.
 */
package com.brabera.beepngo.offers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.WebViewActivity;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.NetworkUtils;
import com.brabera.beepngo.utils.PausableCursorLoader;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.countly.Status;
import com.bridatix.common.android.util.database.CursorUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class OfferUtils {

    private static final Logger LOG = LoggerFactory.getLogger(OfferUtils.class);

    /**
     * One day in milliseconds, used to decide whether an expiry still lies more than 24 hours
     * ahead.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Picks one of eight messages from three inputs: network availability, open-loop type or not,
     * and clip or unclip. With no network the no-network variant is used; otherwise the failed
     * variant is used.
     */
    public static String getClipMessage(Context context, boolean isClip, OfferType offerType) {
        Resources resources = context.getResources();
        int resourceId;
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (offerType == OfferType.OPENLOOP) {
                resourceId = isClip ? R.string.text_clip_openloop_msg_no_network
                                    : R.string.text_unclip_openloop_msg_no_network;
            } else {
                resourceId = isClip ? R.string.text_clip_msg_no_network
                                    : R.string.text_unclip_msg_no_network;
            }
        } else {
            if (offerType == OfferType.OPENLOOP) {
                resourceId = isClip ? R.string.text_clip_openloop_msg_failed
                                    : R.string.text_unclip_openloop_msg_failed;
            } else {
                resourceId = isClip ? R.string.text_clip_msg_failed
                                    : R.string.text_unclip_msg_failed;
            }
        }
        return resources.getString(resourceId);
    }

    /**
     * get offer code failed message, if network is not available, need to show different message.
     *
     * @param context
     * @return error message id
     */
    public static int getOfferCodeFailedMessage(Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return R.string.text_get_offer_code_failed_no_network;
        } else {
            return R.string.text_get_offer_code_failed;
        }
    }

    /**
     * Format a star count with a potential shortening suffix (thousand/million).
     *
     * @param context
     * @param count
     * @return
     */
    public static String formatStarCount(Context context, int count) {
        int suffix = -1;
        // The bounds are strict and division truncates: 1,000 stays 1000 with the stars text,
        // 2,500 becomes 2 with the thousand suffix, and 1,500,000 becomes 1 with the million
        // suffix.
        if (count > 1000000) {
            count = count / 1000000;
            suffix = R.string.vote_count_million;
        } else if (count > 1000) {
            count = count / 1000;
            suffix = R.string.vote_count_thousand;
        }

        String star = context.getResources().getString(R.string.text_nbsp_stars);
        String count_str;
        if (suffix >= 0) {
            // The suffix string is a format that receives the shortened count; the plural stars
            // text is used even for 1 thousand.
            count_str = context.getResources().getString(suffix, count);
            return count_str + star;
        } else {
            // Only an unshortened count of exactly 1 uses the singular star text.
            if (count == 1) {
                star = context.getResources().getString(R.string.text_nbsp_star);
            }
            return Integer.toString(count) + star;
        }
    }

    /**
     * Open an online offer url in the browser and report the redeem.
     */
    public static boolean openOnlineOffer(Context context, String onlineOfferUrl, long offerId, OfferPathStruct offerPathStruct) {
        try {
            // An empty or null URL shows the same toast as a missing browser and reports no
            // redeem.
            if (!TextUtils.isEmpty(onlineOfferUrl)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(onlineOfferUrl));
                context.startActivity(browserIntent);
                // The redeem is reported only after startActivity returns. If no activity handles
                // the intent, the catch below runs and nothing is reported.
                OfferAnalytics.getInstance(context).reportOfferRedeem(offerId, Status.SUCCESS, offerPathStruct, null, null);
                return true;
            } else {
                Toast.makeText(context, R.string.text_get_no_offer_url_for_online_offer, Toast.LENGTH_LONG).show();
                return false;
            }
        }  catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.text_get_no_offer_url_for_online_offer, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public static void openDirectLink(Context context,String directLinkUrl, DirectLinkType directLinkType, long offerId,
                                      String title, OfferPathStruct offerPathStruct) {
        try {
            if (!TextUtils.isEmpty(directLinkUrl)) {
                Intent intent;
                // EXTERNAL opens the URL in another app, and INTERNAL_POPUP opens the popup web
                // view built from the offer id. Any other type, including null, opens the URL in
                // WebViewActivity with the given title.
                if (directLinkType == DirectLinkType.EXTERNAL) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(directLinkUrl));
                } else if (directLinkType == DirectLinkType.INTERNAL_POPUP) {
                    intent = InternalPopupWebViewActivity.createIntent(context, offerId, offerPathStruct);
                } else {
                    intent = WebViewActivity.createIntent(context, directLinkUrl, title, null);
                }
                context.startActivity(intent);
                // The redeem is reported as a success once the intent has started, whichever of
                // the three targets was chosen.
                OfferAnalytics.getInstance(context).reportOfferRedeem(offerId, Status.SUCCESS, offerPathStruct, null, null);
            } else {
                Toast.makeText(context, R.string.text_get_no_offer_url_for_online_offer, Toast.LENGTH_LONG).show();
            }
        }  catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.text_get_no_offer_url_for_online_offer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Format the reward text for the given reward type, amount and currency.
     *
     * @param context
     * @param type
     * @param amount
     * @param currency
     * @return string
     */
    public static String formatReward(Context context, String type, float amount, String currency) {
        // Unknown or null types return an empty string, so the switch below only sees the three
        // accepted types.
        if (!isValidRewardType(type)) {
            return "";
        }

        StringBuilder rewardString = new StringBuilder();

        // MessageFormat fills the placeholder with the digit count, which turns this into the
        // String.format pattern "%s%.2f": currency then amount with two decimals.
        String formatPrice = MessageFormat.format("%s%.{0}f", 2);
        DecimalFormat format = new DecimalFormat(); // to format the price,  such as "2,345.5"

        // A null or empty currency falls back to the dollar sign.
        if(org.apache.commons.lang3.StringUtils.isEmpty(currency)) // currency is empty
            currency = "$";

        switch (type) {
            case "percentage":
                // Percentage layout: save text, then the grouped DecimalFormat number and a
                // percent sign, such as 2345.5 giving "2,345.5%". The currency is not used here.
                rewardString.append(context.getResources().getString(R.string.save_space))
                        .append(format.format(amount))
                        .append("%");

                return rewardString.toString();

            case "cost":

                // A cost of exactly 0 shows the free text instead of a price.
                if (amount == 0) {
                    return context.getResources().getString(R.string.reward_type_free);
                }

                // The float's decimal string is split into whole and fractional digits to pick a
                // layout. For example 2.5 gives "2" and "5", 0.5 gives "0" and "5", and 3.0 gives
                // "3" and "0".
                String[] splite_cost = Float.toString(amount).split("\\.");
                if(splite_cost.length>1 && Integer.valueOf(splite_cost[1])>0)
                {
                    // A non-zero whole part with a fraction keeps two decimals, such as 2.5 giving
                    // "$2.50".
                    if(Integer.valueOf(splite_cost[0])>0) {
                        formatPrice = MessageFormat.format("%s%.{0}f", 2);
                    }
                    else
                    {
                        // Below one unit the amount is shown in cents: the fractional digits are
                        // padded to two places and become the new amount, so 0.5 becomes 50 and
                        // 0.25 becomes 25. The currency is swapped for the cent marker.
                        formatPrice = MessageFormat.format("%s%.{0}f", 0);
                        currency = "&cent;";
                        if(splite_cost[1].length() == 1) // 0.5 ---> 50
                            splite_cost[1] = splite_cost[1].concat("0");
                        amount = Float.valueOf(splite_cost[1]);
                    }
                }
                else
                {
                    // With no fractional part the decimals are dropped, such as 3.0 giving "$3".
                    formatPrice = MessageFormat.format("%s%.{0}f", 0);
                }

                // The "&cent;" marker, set only in the cents branch, switches to the cents layout.
                // That layout puts DecimalFormat digits before a literal cent sign.
                return !currency.equals("&cent;") ?
                        rewardString.append(context.getResources().getString(R.string.reward_type_only))
                                .append(String.format(formatPrice, currency, amount))
                                .toString()
                        : rewardString.append(context.getResources().getString(R.string.reward_type_only))
                                .append(format.format(amount))
                                .append(Html.fromHtml("&cent;"))
                                .toString();

            case "fixed":
                // Written as not-greater-than-zero so that zero, negative and NaN amounts all show
                // the free text.
                if (!(amount > 0)) {
                    return context.getResources().getString(R.string.reward_type_free);
                }

                // Same layout choice as the cost case, but the text is prefixed with the save text
                // instead of the only text.
                String[] splite_Fixed = Float.toString(amount).split("\\.");

                if(splite_Fixed.length>1 && Integer.valueOf(splite_Fixed[1])>0)
                {
                    if(Integer.valueOf(splite_Fixed[0])>0)
                    {
                        formatPrice = MessageFormat.format("%s%.{0}f", 2);
                    }
                    else
                    {
                        // Cents branch: for example 0.5 gives "50" followed by a cent sign after
                        // the save text.
                        formatPrice = MessageFormat.format("%s%.{0}f", 0);
                        currency = "&cent;";
                        if(splite_Fixed[1].length() == 1)
                            splite_Fixed[1] = splite_Fixed[1].concat("0");

                        amount = Float.valueOf(splite_Fixed[1]);
                    }
                }
                else
                {
                    formatPrice = MessageFormat.format("%s%.{0}f", 0);
                }

                return  !currency.equals("&cent;") ?
                            rewardString.append(context.getResources().getString(R.string.save_space))
                                    .append(String.format(formatPrice, currency, amount))
                                    .toString()
                            : rewardString.append(context.getResources().getString(R.string.save_space))
                                    .append(format.format(amount))
                                    .append(Html.fromHtml("&cent;"))
                                    .toString();
            // The default case is not reached, because unknown types were rejected above. It falls
            // through to return the empty builder.
            default:
        }

        return rewardString.toString();
    }

    /**
     * Matching is exact and case-sensitive; TextUtils.equals returns false for a null type.
     */
    private static boolean isValidRewardType(String type) {
        return TextUtils.equals("percentage", type) ||
                TextUtils.equals("fixed", type) ||
                TextUtils.equals("cost", type);
    }

    /**
     * Gives the number shown apart from its symbol. Fixed and cost amounts below 1 become whole
     * cents (0.25 gives "25"); other amounts become "$" plus the truncated whole part (2.75 gives
     * "$2"). Percentages are truncated (12.9 gives "12").
     */
    public static String formatRewardValue(String rewardType, float rewardValue) {
        if (!isValidRewardType(rewardType)) {
            return "";
        }
        StringBuilder rewardString = new StringBuilder();
        if (rewardType.equals("fixed") || rewardType.equals("cost")) {
            // An exact 1 or more takes the dollar branch, so 1.0 gives "$1".
            if (rewardValue < 1) { // cent
                rewardString.append((int) (rewardValue * 100)).toString();
            } else {
                rewardString.append("$").append((int) rewardValue).toString();
            }
        } else if (rewardType.equals("percentage")) {
            rewardString.append((int) rewardValue).toString();
        }
        return rewardString.toString();
    }

    /**
     * Gives the symbol that goes with formatRewardValue. For amounts below 1 it is the cent sign;
     * for larger fixed and cost amounts it is the two-digit fraction, such as 2.75 giving "75" and
     * 3.0 giving "00". For percentages it is "%".
     */
    public static String formatRewardSymbol(String rewardType, float rewardValue) {
        if (!isValidRewardType(rewardType)) {
            return "";
        }
        StringBuilder rewardString = new StringBuilder();
        if (rewardType.equals("fixed") || rewardType.equals("cost")) {
            if (rewardValue < 1) { // cent
                return Html.fromHtml("&cent;").toString();
            } else {
                // Multiplying by 100 and taking the remainder keeps only the cents part, and the
                // "00" pattern zero-pads single digits.
                rewardString.append(new DecimalFormat("00").format(((rewardValue * 100) % 100))).toString();
            }
        } else if (rewardType.equals("percentage")) {
            return "%";
        }
        return rewardString.toString();
    }

    /**
     * Fixed and percentage rewards get the off label, and cost rewards get the only label.
     * Anything else gets the empty string resource.
     */
    public static int getRewardTypeLabel(String rewardType) {
        if(!isValidRewardType(rewardType)) {
            return R.string.empty;
        } else if (rewardType.equals("fixed")
                || rewardType.equals("percentage")) {
            return R.string.reward_type_off;
        } else if (rewardType.equals("cost")) {
            return R.string.reward_type_only;
        }
        return R.string.empty;
    }

    /**
     * Returns 0 for no icon when the type is unknown. The percent sticker is for percentage
     * rewards and the dollar sticker for fixed and cost.
     */
    public static int getRewardIcon(String rewardType) {
        if (!isValidRewardType(rewardType)) {
            return 0;
        } else if (rewardType.equals("percentage")) {
            return R.drawable.sticker_percent;
        } else {
            return R.drawable.sticker_dollar;
        }
    }

    /**
     * Determine whether offer has hit redeem limit.
     */
    public static boolean isLimitReached(long maxReach, long userRedeemed,
                                             long userRedeemTime, long userRedeemTimeThreshold) {
        // Times are in seconds. The limit counts only when a non-zero maximum, compared by
        // magnitude, has been reached by the redeem count and a redeem time exists. Even then it
        // is reported only after the threshold has passed since that redeem. For example max 1,
        // redeemed 1, time 1000 and threshold 600 give true once the current second passes 1600.
        if (maxReach != 0l
                && Math.abs(maxReach) <= userRedeemed
                && userRedeemTime != 0l) {
            return userRedeemTime + userRedeemTimeThreshold < (System.currentTimeMillis()/1000l);
        } else {
            return false;
        }
    }

    /**
     * Determine whether an offer can be clipped locally.
     *
     * @param offerType
     * @param barcodeSym
     * @param code
     * @return
     */
    public static boolean isClippable(OfferType offerType, String barcodeSym, String code) {
        // All four conditions must hold: a barcode or voucher type, a non-blank symbology and
        // code, and a symbology that is not 2D.
        return OfferType.isBarcodeOrVoucher(offerType)
                && org.apache.commons.lang3.StringUtils.isNotBlank(barcodeSym)
                && org.apache.commons.lang3.StringUtils.isNotBlank(code)
                && !BarcodeTypes.is2DSymbology(barcodeSym);
    }

    /**
     * Determine whether to indicate user can get the offer code.
     *
     * @param offerType
     * @param barcodeSym
     * @param code
     * @param extMobileCode
     * @return
     */
    public static boolean canFetchOfferCode(OfferType offerType, String barcodeSym, String code,
                String extMobileCode) {
        // The code can be fetched only when the symbology is exactly "getcode" and neither a code
        // nor an external mobile code is present yet. Online, promotion and member offers are
        // excluded.
        return !OfferType.isOnlineOrPromotion(offerType)
                && offerType != OfferType.MEMBER
                && org.apache.commons.lang3.StringUtils.equals("getcode", barcodeSym)
                && org.apache.commons.lang3.StringUtils.isBlank(code)
                && org.apache.commons.lang3.StringUtils.isBlank(extMobileCode);
    }

    /**
     * Create out of bounds rule dialog.
     *
     * @param maxUse
     * @param distance
     * @return
     */
    public static BasicDialog createOutOfBoundsDialog(int maxUse, Double distance) {
        // maxUse 1 means one use only, and 0 means unlimited, which never gets a dialog. A null
        // distance never counts as above the 200 limit.
        boolean isOneTimeOnly = (maxUse == 1);
        boolean hasLimitedUse = (maxUse != 0);
        boolean aboveRange = (distance != null && distance > 200.0);
        // For example maxUse 1 always gets a dialog, while maxUse 3 gets one only when the
        // distance is above 200. Otherwise null is returned and the caller shows nothing.
        if (isOneTimeOnly || (hasLimitedUse && aboveRange)) {
            BasicDialog d = new BasicDialog();
            d.setButtonType(BasicDialog.DialogButtonType.OK_CANCEL);
            d.setButtonLabels(R.string.text_redeem, R.string.text_cancel);
            int message;
            // The one-time message depends on the range, for example maxUse 1 at distance 250
            // gives the one-time out-of-bounds alert. Limited uses reach this point only when
            // above range.
            if (isOneTimeOnly) {
                if (aboveRange) {
                    message = R.string.text_one_time_offer_out_of_bounds_alert;
                } else {
                    message = R.string.text_one_time_only_offer_alert;
                }
            } else {
                message = R.string.text_limited_use_offer_out_of_bounds_alert;
            }
            // Title 0 and an empty argument array leave only the chosen message.
            d.setOptions(0, message, new String[0]);
            return d;
        } else {
            return null;
        }
    }

    /**
     * Determine whether a days/hours left text is shown for the offer's expiry.
     *
     * @param context
     * @param offerCursor
     * @return
     */
    public static boolean isExpired(Context context, Cursor offerCursor) {
        // check expiry
        long expiry = CursorUtils.getLong(offerCursor, "expiry");
        // Despite the name, this is true only while the expiry is still ahead and less than four
        // whole days away, the range in which getDaysLeftText returns text. A past expiry gives
        // false.
        return hasExpiryText(context, expiry);
    }

    public static boolean hasExpiryText(Context context, long expiry) {
        String daysLeft = getDaysLeftText(context, expiry);
        return !TextUtils.isEmpty(daysLeft);
    }

    public static int getTextColor(Context context, boolean isExpired, boolean isLimitReached) {
        // The limit-reached state takes priority, so a used-up offer stays gray even when its
        // expiry is near.
        int textGrayColor = context.getResources().getColor(R.color.text_light_black);
        if(isLimitReached) {
            return textGrayColor;
        } else {
            return isExpired ? context.getResources().getColor(R.color.text_color_red) : textGrayColor;
        }

    }

    public static int getOfferTextColor(Context context, Cursor offerCursor) {
        long maxReach = CursorUtils.getLong(offerCursor, "max_use");
        // Server and local redeem columns are merged by taking the larger value, so a redeem
        // recorded only locally still counts.
        long userRedeemed = Math.max(CursorUtils.getLong(offerCursor, "user_redeemed"),
                CursorUtils.getLong(offerCursor, "local_user_redeemed"));
        long userRedeemTime = Math.max(CursorUtils.getLong(offerCursor, "user_redeemed_time"),
                CursorUtils.getLong(offerCursor, "local_user_redeemed_time"));
        long userRedeemTimeThreshold = CursorUtils.getLong(offerCursor, "redeem_time_threshold");
        boolean isExpired =  OfferUtils.isExpired(context, offerCursor);
        boolean isLimitReached = OfferUtils.isLimitReached(maxReach, userRedeemed, userRedeemTime, userRedeemTimeThreshold);
        return getTextColor(context, isExpired, isLimitReached);
    }

    public static String getOfferStatusFromCursor(Context context,
                                                   Cursor offerCursor) {
        boolean userClipped = CursorUtils.getBoolean(offerCursor, "local_user_clipped");
        boolean serverUserClipped = CursorUtils.getBooleanOrFalse(offerCursor, "user_clipped");
        long maxReach = CursorUtils.getLong(offerCursor, "max_use");
        long userRedeemed = Math.max(CursorUtils.getLong(offerCursor, "user_redeemed"),
                CursorUtils.getLong(offerCursor, "local_user_redeemed"));
        long userRedeemTime = Math.max(CursorUtils.getLong(offerCursor, "user_redeemed_time"),
                CursorUtils.getLong(offerCursor, "local_user_redeemed_time"));
        long userRedeemTimeThreshold = CursorUtils.getLong(offerCursor, "redeem_time_threshold");
        long serverExpiry = CursorUtils.getLong(offerCursor, "expiry");
        long serverSaveByTime= CursorUtils.getLong(offerCursor, "display_expiry");

        // An offer counts as clipped only when both the local and the server clip flags are set.
        boolean isClipped = userClipped && serverUserClipped;
        boolean isLimitReached = OfferUtils.isLimitReached(maxReach, userRedeemed, userRedeemTime, userRedeemTimeThreshold);

        OfferType offerType = OfferType.fromProtocolValue(CursorUtils.getString(offerCursor, "offer_type"));

        return getOfferStatusText(context, offerType,
                serverSaveByTime, serverExpiry, isClipped, isLimitReached);
    }

    public static String getOfferStatusText(Context context, OfferType offerType,
                                            long serverSaveByTime, long serverExpiry,
                                            boolean isClipped, boolean isLimitReached) {
        String status;

        // A reached limit overrides every date-based text.
        if (isLimitReached) {
            status = context.getString(R.string.offer_redeemed);

        } else {
            if (OfferType.MEMBER.equals(offerType)) {
                // members see the "save by" text unless they have clipped the perk or there
                // is no save-by time; otherwise they see the expiry messages
                if (!isClipped && serverSaveByTime > 0) {
                    // For member offers the save-by text is shown whenever a save-by time exists,
                    // even if it falls after the expiry.
                    status = getSavedByText(context, serverSaveByTime);
                } else {
                    // Clipped members, or members with no save-by time, get the days or hours left
                    // when close to expiry, otherwise the expiry date text.
                    String daysLeftText = getDaysLeftText(context, serverExpiry);

                    if (!TextUtils.isEmpty(daysLeftText)) {
                        status = daysLeftText;
                    } else {
                        // otherwise we just display the expiration
                        status = getExpiryText(context, serverSaveByTime, serverExpiry);
                    }
                }
            } else {
                // the "save by" text is only shown when it comes before the expiry
                if (!isClipped && serverSaveByTime > 0 && serverSaveByTime < serverExpiry) {
                    // Needs an unclipped offer and a save-by time that is set and earlier than the
                    // expiry. For example save-by 100 and expiry 200 show the save-by date, but
                    // save-by 300 and expiry 200 fall through to the expiry texts.
                    status = getSavedByText(context, serverSaveByTime);
                } else {
                    String daysLeftText = getDaysLeftText(context, serverExpiry);

                    if (!TextUtils.isEmpty(daysLeftText)) {
                        status = daysLeftText;
                    } else {
                        // otherwise we just display the expiration
                        status = getExpiryText(context, serverSaveByTime, serverExpiry);
                    }
                }
            }
        }

        return status;
    }

    private static String getExpiryText(Context context,
                                        long serverSaveByTime,
                                        long serverExpiry) {
        // A non-positive expiry means none is set, so there is no text. The save-by argument does
        // not change the result.
        if (serverExpiry <= 0) {
            return "";
        }
        // The local-wall-time seconds are converted to a real instant before they are compared
        // with the current time.
        long expires = toLocalMillis(serverExpiry);
        long now = System.currentTimeMillis();
        if (now < expires) {
            // not yet expired
            if (now + ONE_DAY_MILLIS < expires) {
                // more than 1 day until expiry
                return context.getString(R.string.expires,
                    DateFormat.getMediumDateFormat(context).format(new Date(expires)));
            } else {
                return context.getString(R.string.text_expires_in_24hrs);
            }
        } else {
            // A past expiry shows the expired-on text with the medium date format of the device.
            return context.getString(R.string.expired_on,
                    DateFormat.getMediumDateFormat(context).format(new Date(expires)));
        }
    }

    private static String getSavedByText(Context context, long serverSaveByTime) {
        // Converted the same way as the expiry, so both dates are formatted from comparable
        // instants.
        long saveBy = toLocalMillis(serverSaveByTime);
        return context.getString(R.string.text_save_by,
                DateFormat.getMediumDateFormat(context).format(new Date(saveBy)));
    }

    /**
     * Converts a timestamp in seconds, interpreted as local time, to UTC milliseconds.
     *
     * @param localTimeInSeconds Timestamp interpreted as local time
     * @return Equivalent UTC timestamp according to device time zone
     */
    public static long toLocalMillis(long localTimeInSeconds) {
        // For example in a zone two hours ahead of UTC the offset is 7,200,000 ms, so 12:00 local
        // becomes 10:00 UTC. The offset is looked up at the unadjusted value.
        long localTimeMillis = localTimeInSeconds * 1000L;
        return localTimeMillis - TimeZone.getDefault().getOffset(localTimeMillis);
    }

    private static String getDaysLeftText(Context context, long serverExpiryTime) {
        TimeZone tz = TimeZone.getDefault();

        long clientTimeMillis = System.currentTimeMillis();
        // Uses the zone offset at the expiry instant rather than now, so both sides are compared
        // in the expiry's local wall time.
        long clientOffset = tz.getOffset(serverExpiryTime * 1000L);
        // The current time is shifted into local-wall-time seconds to match how the server expiry
        // is stored.
        long clientTimeSeconds = (clientTimeMillis + clientOffset) / 1000; // use server time

        if (serverExpiryTime > clientTimeSeconds) {
            long secondsLeft = serverExpiryTime - clientTimeSeconds;
            // Integer division gives whole days, so 90,000 seconds left is 1 day and 7,200 seconds
            // left is 0 days.
            long days = secondsLeft / 86400; // whole days
            // Only expiries less than four whole days away produce text; farther ones fall through
            // to null.
            if (days <= 3) {
                if (days == 0) {
                    // On the last day the remaining hours are shown, truncated. For example 7,200
                    // seconds gives 2 hours and anything under an hour gives 0 hours.
                    long hours = (secondsLeft % 86400) / 3600;
                    return context.getResources().getQuantityString(R.plurals.hours_left, (int) hours, hours);
                } else {
                    return context.getResources().getQuantityString(R.plurals.days_left, (int) days, days);
                }
            }
        }
        // null, not empty, for past, equal or distant expiries; callers test it with
        // TextUtils.isEmpty.
        return null;
    }

    /**
     * Runnable that fades an item out and changes its height to 0.
     * After the animation is done, an optional pause token is released.
     */
    public static class FadeOutRunnable implements Runnable {
        private final ViewGroup view;
        private final PausableCursorLoader.PauseToken pauseToken;
        /**
         * Shared between start, stop and run. Once true, the next run releases the pause token
         * instead of reposting.
         */
        private boolean finished = false;
        private long startTime;
        private int initialHeight;

        public FadeOutRunnable(ViewGroup view, PausableCursorLoader.PauseToken pauseToken) {
            this.view = view;
            this.pauseToken = pauseToken;
        }

        /**
         * The fade begins 500 ms later, and startTime is set to match so elapsed time is about
         * zero at the first run. The height is read from the current layout bounds, so the view
         * should already be laid out.
         */
        public void start() {
            finished = false;
            startTime = SystemClock.uptimeMillis() + 500L;
            initialHeight = view.getBottom() - view.getTop();
            view.postDelayed(this, 500L);
        }

        /**
         * Only sets the flag: a run still queued then releases the pause token without further
         * animation.
         */
        public void stop() {
            finished = true;
        }

        @Override
        public void run() {
            if (!finished) {
                // Alpha falls linearly from 1 to 0 over 250 ms after startTime. For example 125 ms
                // in gives 0.5, and the height shrinks to half of initialHeight.
                double alpha = (1.0 - (SystemClock.uptimeMillis() - startTime) / 250.0);
                if (alpha < 0.0) {
                    finished = true;
                } else {
                    // This needs the view to have layout params, such as when it is attached to a
                    // parent. requestLayout applies the new height on the next pass.
                    view.getLayoutParams().height = (int) (initialHeight * alpha);
                    view.setAlpha((float) alpha);
                    view.requestLayout();
                }
            }

            if (finished) {
                // The token is optional; a null token is skipped.
                if (pauseToken != null) {
                    pauseToken.release();
                }
            } else {
                // not finished simply repeat runnable
                view.post(this);
            }
        }
    }
}
