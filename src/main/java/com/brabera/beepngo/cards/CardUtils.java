/*
 * Static helpers for cards. They pick a front or back image URI, format expiry dates and prices in
 * the device locale, derive display names from cursor rows, trim barcode data and build the
 * checkout-screen builder. For images, a flagged custom image wins if present, then the retailer
 * card or gift image by card type, then a bundled drawable addressed by an android.resource URI.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivity;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.CurrencyHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class CardUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CardUtils.class);

    public static String resourceUri(Context context, int id) {
        return "android.resource://" + context.getPackageName() + "/" + id;
    }

    /**
     * Any type other than 1 or 2, including 0, gets default_other_card.
     */
    public static int defaultCardImage(int cardType) {
        return cardType == 1 ? R.drawable.default_membership_card : (cardType == 2 ? R.drawable.default_gift_card : R.drawable.default_other_card);
    }

    /**
     * Returns null for a type other than 1 or 2 with no usable custom image, and callers put in a
     * default. The custom URL must be non-blank, but a retailer string is returned even if it is
     * blank.
     */
    public static String chooseImageString(int cardType, boolean hasCustomImage, String imageUrl, String cardImageUrl, String giftImageUrl) {
        String chosenImage = null;
        if (hasCustomImage && StringUtils.isNotBlank(imageUrl)) {
            chosenImage = imageUrl;
        } else if (cardType == 1) {
            chosenImage = cardImageUrl;
        } else if (cardType == 2) {
            chosenImage = giftImageUrl;
        }
        return chosenImage;
    }

    /**
     * Works on Uris instead of strings, checks the gift type before the card type, and ends with
     * the type's default drawable.
     */
    public static Uri chooseFrontImageUri(Context context, int cardType, boolean hasCustomImage,
                                          Uri imageUri, Uri cardImageUri, Uri giftImageUri) {
        Uri chosenImage = null;
        if (hasCustomImage && imageUri != null) {
            chosenImage = imageUri;
        } else if (cardType == 2 && giftImageUri != null) {
            chosenImage = giftImageUri;
        } else if (cardType == 1 && cardImageUri != null) {
            chosenImage = cardImageUri;
        } else {
            chosenImage = Uri.parse(resourceUri(context, defaultCardImage(cardType)));
        }
        return chosenImage;
    }

    public static Uri chooseFrontImageUriFromString(Context context, int cardType,
                                                    boolean hasCustomImage, String imageUrl, String cardImageUrl, String giftImageUrl) {
        String image = chooseImageString(cardType, hasCustomImage, imageUrl, cardImageUrl, giftImageUrl);
        // defaultIfEmpty swaps null or "" for the default resource URI; a blank but non-empty
        // string is parsed as it is.
        return Uri.parse(StringUtils.defaultIfEmpty(image, resourceUri(context, defaultCardImage(cardType))));
    }

    /**
     * Any type other than 2, including 3, uses cardImageUri, and the default back drawable if that
     * is null.
     */
    public static Uri chooseBackImageUri(Context context, int cardType, boolean hasCustomImage,
                                         Uri imageUri, Uri cardImageUri, Uri giftImageUri) {
        Uri chosenImage = null;
        if (hasCustomImage && imageUri != null) {
            chosenImage = imageUri;
        } else if (cardType == 2) {
            chosenImage = giftImageUri != null ? giftImageUri : Uri.parse(resourceUri(context, R.drawable.default_card_back));
        } else {
            chosenImage = cardImageUri != null ? cardImageUri : Uri.parse(resourceUri(context, R.drawable.default_card_back));
        }
        return chosenImage;
    }

    public static Uri chooseBackImageUriFromString(Context context, int cardType,
                                                   boolean hasCustomImage, String imageUrl, String cardImageUrl, String giftImageUrl) {
        // Uses the front's selection rules on back columns, so a type 3 card with no custom back
        // image gets the default back drawable.
        String image = chooseImageString(cardType, hasCustomImage, imageUrl, cardImageUrl, giftImageUrl);
        return Uri.parse(StringUtils.defaultIfEmpty(image, resourceUri(context, R.drawable.default_card_back)));
    }

    /**
     * For example, "3" and "27" give "03/27". Empty input, month 0 or a non-positive year leaves
     * the text null, which clears the view; non-numeric input throws NumberFormatException.
     */
    public static void setExpiryText(TextView textView, String month, String year) {
        String expiryText = null;
        if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(year)) {
            int m = Integer.parseInt(month);
            int y = Integer.parseInt(year);
            if (m > 0 && y > 0) {
                expiryText = String.format("%02d/%d", m, y);
            }
        }
        textView.setText(expiryText);
    }

    public static Date parseExpiry(String expiryText) {
        Date result = null;
        if (!TextUtils.isEmpty(expiryText)) {
            // Expects a month and then a year, split on / or -; the year goes to Calendar
            // unchanged, so a two-digit year stays a two-digit year.
            String[] tokens = expiryText.split("(/|-)");
            int month = Integer.valueOf(tokens[0]);
            int year = Integer.valueOf(tokens[1]);
            Calendar calendar = Calendar.getInstance();
            // Calendar months count from zero, hence the -1. The day is fixed at 1, and the time
            // of day is kept from the current moment.
            calendar.set(year, month - 1, 1);
            result = calendar.getTime();
        }
        return result;
    }

    public static String currencySymbol(String currencyCode) {
        Currency currency = CurrencyHelper.getCurrencyOrDefault(currencyCode);
        // Falls back to the default currency if the helper returns null.
        if (currency == null) {
            currency = CurrencyHelper.getDefaultCurrency();
        }
        return currency.getSymbol(Locale.getDefault());
    }

    public static String formatPrice(String currencyCode, double value) {
        return formatPrice(currencyCode, value, true);
    }

    /**
     * With the symbol, the locale's currency format is used with the chosen currency. Without it,
     * a plain number is formatted with that currency's fraction digits; for example, a 2-digit
     * currency formats 3.5 as "3.50" in a US locale.
     */
    public static String formatPrice(String currencyCode, double value, boolean symbol) {
        Currency specifiedCurrency = CurrencyHelper.getCurrencyOrDefault(currencyCode);
        if (specifiedCurrency == null) {
            specifiedCurrency = CurrencyHelper.getDefaultCurrency();
        }
        NumberFormat formatter;
        if (symbol) {
            formatter = NumberFormat.getCurrencyInstance();
        } else {
            formatter = NumberFormat.getInstance(Locale.getDefault());
        }
        if (symbol) {
            formatter.setCurrency(specifiedCurrency);
        } else {
            formatter.setMaximumFractionDigits(specifiedCurrency.getDefaultFractionDigits());
            formatter.setMinimumFractionDigits(specifiedCurrency.getDefaultFractionDigits());
        }
        return formatter.format(value);
    }

    public static float parsePrice(String priceText) throws ParseException {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        char decimalSeparator = symbols.getDecimalSeparator();
        // Removes everything except digits and the locale's decimal separator, so symbols,
        // grouping marks and minus signs disappear; for example, "$1,234.50" in a US locale
        // becomes "1234.50", which parses to 1234.5.
        String unformattedStringWithDecimal = priceText.replaceAll(
                "[^\\d" + decimalSeparator + "]", "");
        unformattedStringWithDecimal = StringUtils.stripToNull(unformattedStringWithDecimal);
        float parsedFloat = 0f;
        // Input with no digits or separator gives 0.
        if (unformattedStringWithDecimal != null) {
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
            Number parsedNumber = numberFormat.parse(unformattedStringWithDecimal);
            parsedFloat = parsedNumber.floatValue();
        }
        return parsedFloat;
    }

    public static String orDefault(String maybeEmptyString, String defaultString) {
        return StringUtils.isBlank(maybeEmptyString) ? defaultString : maybeEmptyString;
    }

    public static String getCardTitle(Cursor card) {
        return orDefault(CursorUtils.getString(card, "card_name"),
                getRetailerDisplayName(card));
    }

    /**
     * When retailer_id is positive, retailer_rec_name is preferred; a missing id counts as -1,
     * which gives the plain retailer name.
     */
    public static String getRetailerDisplayName(Cursor card) {
        String retailerName = CursorUtils.getStringOrDefault(card, "retailer_name", "");
        long retailerId = CursorUtils.getLongOrDefault(card, "retailer_id", -1L);
        return retailerId > 0 ? CursorUtils.getStringOrDefault(card, "retailer_rec_name",
                retailerName) : retailerName;
    }

    public static Intent buildCheckoutIntent(Context context, Cursor card) {
        return buildCheckoutModel(context, card).build();
    }

    public static CardShowAtCheckoutActivity.CardShowAtCheckoutBuilder buildCheckoutModel(Context context, Cursor card) {
        String cardNumber = CursorUtils.getString(card, "card_number");
        String barcodeData = CursorUtils.getString(card, "barcode_data");
        CardShowAtCheckoutActivity.CardShowAtCheckoutBuilder cardShowAtCheckoutBuilder =
                new CardShowAtCheckoutActivity.CardShowAtCheckoutBuilder(context);

        Code code = new Code();
        code.setDisplayText(cardNumber);
        code.setData(barcodeData);
        String symbology = CursorUtils.getString(card, "barcode_type");
        code.setSymbology(symbology);
        // A symbology that means no barcode is shown as text instead of a barcode.
        if (BarcodeTypes.isNoBarcode(code.getSymbology())) {
            code.setType(Code.Type.text);
        } else {
            code.setType(Code.Type.barcode);
        }
        cardShowAtCheckoutBuilder.setCode(code);

        Uri imageUri = CardImageLoader.getInstance(context).frontOrBackUri(card, true);
        if (imageUri != null) {
            cardShowAtCheckoutBuilder.setImageUri(imageUri);
        } else {
            int cardType = CursorUtils.getInt(card, "card_type");
            int imageResId = defaultCardImage(cardType);
            cardShowAtCheckoutBuilder.setImageUri(Uri.parse(
                    "android.resource://" + context.getPackageName() + "/" + imageResId));
        }

        cardShowAtCheckoutBuilder.setTitle(CursorUtils.getString(card, "card_name"));
        cardShowAtCheckoutBuilder.setSubtitle(CursorUtils.getString(card, "retailer_name"));
        // The transition name comes from the same CardImageKeys key used to tag the card image,
        // which links the two images in a shared-element transition.
        cardShowAtCheckoutBuilder.setImageTransitionName(CardImageKeys.cardImageKey(card));
        // True only when card_source is exactly "manual".
        cardShowAtCheckoutBuilder.setManualScan(
                "manual".equals(CursorUtils.getString(card, "card_source")));
        cardShowAtCheckoutBuilder.setItemId(CursorUtils.getLong(card, "_id"));
        cardShowAtCheckoutBuilder.setItemServerId(CursorUtils.getString(card, "server_id"));
        cardShowAtCheckoutBuilder.setRetailerId(CursorUtils.getLong(card, "retailer_id"));
        return cardShowAtCheckoutBuilder;
    }

    /**
     * Only type 1 cards from one named retailer with at least 13 characters are trimmed, to their
     * last 13 characters; a 16-character value keeps characters 3 to 15. Null data has length 0
     * and is returned unchanged.
     */
    public static String trimBarcodeForRetailer(int cardType, String retailerName, String rawBarcodeData) {
        if (cardType != 1) {
            return rawBarcodeData;
        } else {
            int barcodeLength = StringUtils.length(rawBarcodeData);
            if ("Walgreens".equals(retailerName) && barcodeLength >= 13) {
                return rawBarcodeData.substring(barcodeLength - 13, barcodeLength);
            } else {
                return rawBarcodeData;
            }
        }
    }
}
