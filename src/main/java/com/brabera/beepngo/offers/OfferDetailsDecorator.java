/*
 * Static helpers fill an offer-details screen from plain values and a location cursor. Each one
 * finds child views by id under the root it is given and sets their text, images, colours and
 * visibility, keeping no state between calls. Brand images load asynchronously through the shared
 * Picasso instance, and their container stays hidden until a load succeeds. Address and phone
 * entries are built as small HTML fragments, parsed with Html.fromHtml, and then passed through
 * replaceUrlSpans, which keeps the links clickable but drops the underline. Since every method
 * touches views directly, callers must be on the UI thread.
 */
package com.brabera.beepngo.offers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.image.ImageTransform;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.protocol.OfferData;

import org.apache.commons.lang3.StringUtils;

import java.util.Currency;

public class OfferDetailsDecorator {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OfferDetailsDecorator.class);

    /**
     * Joins two optional lines into HTML, putting a blank line between them only when both are
     * present and always ending with one break. For example, ("Main St", "Open daily") gives "Main
     * St<br><br>Open daily<br>", ("Main St", null) gives "Main St<br>", and two blank inputs give
     * just "<br>".
     */
    private static String joinHtmlLines(final String line1, final String line2) {

        final boolean hasLine1 = !StringUtils.isBlank(line1);
        // The second line also counts as absent when it holds the literal text "null", in any
        // letter case, and not only when it is blank.
        final boolean hasLine2 = !StringUtils.isBlank(line2) && !line2.equalsIgnoreCase("null");

        if (hasLine2) {
            if (hasLine1) {
                return line1 + "<br><br>" + line2 + "<br>";
            }
            else {
                return line2 + "<br>";
            }
        }
        else {
            return (hasLine1 ? line1 : "") + "<br>";
        }
    }

    /**
     * Shows the brand logo for an offer and returns the same root view. The logo container becomes
     * visible only once Picasso reports a successful load.
     */
    public static View bindBrandImage(View viewFragmentOfferDetails, OfferType offerType,
            String brandImageUrl, String thumbImageUrl) {

        final Context context = viewFragmentOfferDetails.getContext();
        context.getResources();

        // When the brand URL is blank, the thumbnail URL is used instead, except for MEMBER
        // offers, which keep the blank URL and so show no logo.
        if (StringUtils.isBlank(brandImageUrl) && !offerType.equals(OfferType.MEMBER)) {
            brandImageUrl = thumbImageUrl;
        }

        final boolean isLocalOffer = OfferType.LOCAL.equals(offerType);
        final boolean isLocalOfferOrVoucher = isLocalOffer || OfferType.VOUCHER.equals(offerType);

        final View brandContainer = viewFragmentOfferDetails.findViewById(R.id.image_brand_container);
        final ImageView brandImageView = (ImageView) viewFragmentOfferDetails.findViewById(R.id.image_brand);
        // A logo is requested only for a non-blank URL and an offer type other than LOCAL or
        // VOUCHER. Every other case takes the else branch and hides the container.
        if (StringUtils.isNotBlank(brandImageUrl) && !isLocalOffer && !isLocalOfferOrVoucher) {
            // The container is hidden before the request starts, so a reused view never shows an
            // old logo while the new one loads or after that load fails.
            brandContainer.setVisibility(View.GONE);
            ImageLoader
                    .getInstance(viewFragmentOfferDetails.getContext())
                    .getPicasso()
                    .load(brandImageUrl)
                    .transform(new ImageTransform())
                    .into(brandImageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            brandContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            brandContainer.setVisibility(View.GONE);
                        }
                    });
        }
        else {
            brandContainer.setVisibility(View.GONE);
        }

        return viewFragmentOfferDetails;
    }
    
    /**
     * Does the same logo handling as bindBrandImage and then writes the from text into
     * offer_details_from. That view must exist under this root, or the cast and setText will fail.
     */
    public static View bindBrandImageAndFrom(View viewFragmentOffersDetails, OfferType offerType,
            String brandImageUrl, String thumbImageUrl, String from) {

        final Context context = viewFragmentOffersDetails.getContext();
        context.getResources();

        if (StringUtils.isBlank(brandImageUrl) && !offerType.equals(OfferType.MEMBER)) {
            brandImageUrl = thumbImageUrl;
        }

        final boolean isLocalOffer = OfferType.LOCAL.equals(offerType);
        final boolean isLocalOfferOrVoucher = isLocalOffer || OfferType.VOUCHER.equals(offerType);
        
        final View brandContainer = viewFragmentOffersDetails.findViewById(R.id.image_brand_container);
        final ImageView brandImageView = (ImageView) viewFragmentOffersDetails.findViewById(R.id.image_brand);
        if (StringUtils.isNotBlank(brandImageUrl) && !isLocalOffer && !isLocalOfferOrVoucher) {
            brandContainer.setVisibility(View.GONE);
            ImageLoader
                    .getInstance(viewFragmentOffersDetails.getContext())
                    .getPicasso()
                    .load(brandImageUrl)
                    .transform(new ImageTransform())
                    .into(brandImageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            brandContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            brandContainer.setVisibility(View.GONE);
                        }
                    });
        }
        else {
            brandContainer.setVisibility(View.GONE);
        }

        final TextView textViewFrom = (TextView) viewFragmentOffersDetails.findViewById(R.id.offer_details_from);
        textViewFrom.setText(from);
        return viewFragmentOffersDetails;
    }

    /**
     * Sets the value text and colours it by the new and used flags through
     * OfferUtils.getTextColor.
     */
    public static View bindValueText(View viewRoot, String value, boolean isNew, boolean isUsed) {
        ((TextView) viewRoot.findViewById(R.id.text_value)).setText(value);

        int textColor = OfferUtils.getTextColor(viewRoot.getContext(), isNew, isUsed);
        ((TextView) viewRoot.findViewById(R.id.text_value)).setTextColor(textColor);
        return viewRoot;
    }

    public static View bindOfferTypeIcon(View viewRoot, int offerTypeIconId, String offerTypeName, boolean isNew,
            boolean isUsed) {
        ((ImageView) viewRoot.findViewById(R.id.icon_offer_type)).setImageResource(offerTypeIconId);
        ((TextView) viewRoot.findViewById(R.id.text_offer_type)).setText(offerTypeName);
        // The liked label follows isNew and the saved label follows isUsed. Each is shown or
        // removed on its own, so both can be visible at once.
        viewRoot.findViewById(R.id.label_offer_liked).setVisibility(isNew ? View.VISIBLE : View.GONE);
        viewRoot.findViewById(R.id.label_offer_saved).setVisibility(isUsed ? View.VISIBLE : View.GONE);
        return viewRoot;
    }
    
    /**
     * Writes the title into viewRoot1 and everything else into viewRoot2, which is the view
     * returned. The sticker background is set from the reward type whatever the amount is.
     */
    public static View bindOfferFeatures(View viewRoot1, View viewRoot2,
            String name, String from, Currency currencyCode, String rewardType, float rewardAmount) {

        ((TextView) viewRoot1.findViewById(R.id.text_offer_title)).setText(name);
        ((TextView) viewRoot2.findViewById(R.id.text_offer_from)).setText(from);
        
        // A zero or negative amount is shown as the free label in the small text, and the big and
        // type texts are removed. Any positive amount, such as 0.5f, instead gets the formatted
        // value, symbol and type label from OfferUtils.
        if (rewardAmount <= 0f) {
            ((TextView) viewRoot2.findViewById(R.id.feature_text_small)).setText(R.string.reward_type_free);
            viewRoot2.findViewById(R.id.feature_text_big).setVisibility(View.GONE);
            viewRoot2.findViewById(R.id.feature_text_type).setVisibility(View.GONE);
        }
        else {
            ((TextView) viewRoot2.findViewById(R.id.feature_text_big)).setText(
                    OfferUtils.formatRewardValue(rewardType, rewardAmount));
            ((TextView) viewRoot2.findViewById(R.id.feature_text_small)).setText(
                    OfferUtils.formatRewardSymbol(rewardType, rewardAmount));
            ((TextView) viewRoot2.findViewById(R.id.feature_text_type)).setText(
                    OfferUtils.getRewardTypeLabel(rewardType));
        }

        final View stickerContainer = viewRoot2.findViewById(R.id.sticker_container);
        stickerContainer.setBackgroundResource(OfferUtils.getRewardIcon(rewardType));


        return viewRoot2;
    }

    /**
     * Works like bindOfferFeatures but puts the title and all reward fields into a single root
     * view and has no from text.
     */
    public static View bindSingleOfferFeatures(View viewRoot,
            String name, Currency currencyCode, final String rewardType, float rewardAmount) {

        ((TextView) viewRoot.findViewById(R.id.text_offer_title)).setText(name);

        if (rewardAmount <= 0f) {
            ((TextView) viewRoot.findViewById(R.id.feature_text_small)).setText(R.string.reward_type_free);
            viewRoot.findViewById(R.id.feature_text_big).setVisibility(View.GONE);
            viewRoot.findViewById(R.id.feature_text_type).setVisibility(View.GONE);
        }
        else {
            ((TextView) viewRoot.findViewById(R.id.feature_text_big)).setText(
                    OfferUtils.formatRewardValue(rewardType, rewardAmount));
            ((TextView) viewRoot.findViewById(R.id.feature_text_small)).setText(
                    OfferUtils.formatRewardSymbol(rewardType, rewardAmount));
            ((TextView) viewRoot.findViewById(R.id.feature_text_type)).setText(
                    OfferUtils.getRewardTypeLabel(rewardType));
        }


        final View stickerContainer = viewRoot.findViewById(R.id.sticker_container);
        stickerContainer.setBackgroundResource(OfferUtils.getRewardIcon(rewardType));

        return viewRoot;
    }

    public static void bindLabeledHtml(View viewContainer, String label, String line1, String line2) {

        ((TextView) viewContainer.findViewById(R.id.text_label)).setText(label);
        final TextView textView = (TextView) viewContainer.findViewById(R.id.text_value);
        // Html.fromHtml turns the joined lines into styled text, and the LinkMovementMethod on the
        // next line is what makes any anchors in it respond to taps.
        textView.setText(Html.fromHtml(joinHtmlLines(line1, line2)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void bindLabeledText(View viewContainer, String label, String value) {

        ((TextView) viewContainer.findViewById(R.id.text_label)).setText(label);
        final TextView textView = (TextView) viewContainer.findViewById(R.id.text_value);
        textView.setText(value);
        // Adds no extra spacing but uses a line-height multiplier of 1.3.
        textView.setLineSpacing(0f, 1.3f);
    }

    /**
     * Shows the online redeem block only for a text code with data and an openURLWithCode action.
     * In every other case, including a null action or code, the block is hidden.
     */
    public static void bindOnlineCode(final View viewOnlineRedeem,
            final OfferData.RedeemAction onlineRedeemAction, final Code code) {

        if (onlineRedeemAction != null && code != null
                && onlineRedeemAction.getAction().equals(OfferData.RedeemAction.Action.openURLWithCode)
                && code.getType().equals(Code.Type.text) && StringUtils.isNotBlank(code.getData())) {
            final TextView textShowCode = (TextView) viewOnlineRedeem.findViewById(R.id.show_code_button);
            final TextView textOnlineCode = (TextView) viewOnlineRedeem.findViewById(R.id.text_online_code);
            textOnlineCode.setText(code.getData());
            viewOnlineRedeem.setVisibility(View.VISIBLE);
            // Tapping the button copies the code text to the clipboard and shows a short toast
            // reporting whether the copy worked.
            textShowCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (copyToClipboard(viewOnlineRedeem.getContext(), code.getData())) {
                        Toast.makeText(viewOnlineRedeem.getContext(), R.string.text_copy_to_clipboard, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(viewOnlineRedeem.getContext(), R.string.text_copy_to_clipboard_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else {
            viewOnlineRedeem.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the store-location list in parent from the cursor rows. It adds one label header,
     * followed by one item per row that has an address or a phone number. The cursor is read
     * onward from its current position with moveToNext, so a cursor already past its end adds
     * nothing.
     */
    public static void bindStoreLocations(Activity activity, LinearLayout parent, String mainLabel, Cursor retailerLocation) {
        // Clears items left from an earlier binding, so calling this again replaces the list
        // instead of adding to it.
        parent.removeAllViewsInLayout();

        String lastRetailerName = "";
        StringBuilder addressHtml = new StringBuilder();
        String addressUrl;
        String addressText = "";
        String phoneNumberHtml = "";
        String phoneUrl;

        DistanceFilterUtil distanceFilterUtil = DistanceFilterUtil.getInstance(parent.getContext());

        LayoutInflater inflater = activity.getLayoutInflater();
        // The header is inflated once, before the loop, and is added only while the first row is
        // handled.
        View headerView = inflater.inflate(R.layout.layout_offer_details_store_location_label, null);

        while (retailerLocation.moveToNext()) {
            if (retailerLocation.isFirst()) {

                // The offer type is read only from the first row. If it maps to ONLINE, the method
                // returns before anything is added, leaving parent empty.
                if (OfferType.fromProtocolValue(CursorUtils.getString(retailerLocation, "offer_type"))
                        .equals(OfferType.ONLINE)) {
                    return;
                }

                final TextView textLabel = (TextView) headerView.findViewById(R.id.text_label);
                textLabel.setText(mainLabel);

                parent.addView(headerView);
            }

            // start a new buffer
            if (addressHtml.length() > 0) {
                addressHtml = new StringBuilder();
            }

            // Both fragments are cleared for each row, so a row with no address or phone cannot
            // reuse the previous row's text.
            addressText = "";
            phoneNumberHtml = "";
            addressUrl = CursorUtils.getString(retailerLocation, "retailer_location_address");

            // Missing columns become empty strings, so the two address format strings never see
            // null values.
            Object[] args = {
                    StringUtils.defaultString(CursorUtils.getString(retailerLocation, "retailer_location_addr")),
                    StringUtils.defaultString(CursorUtils.getString(retailerLocation, "retailer_location_city")),
                    StringUtils.defaultString(CursorUtils.getString(retailerLocation, "retailer_location_state")),
                    StringUtils.defaultString(CursorUtils.getString(retailerLocation, "retailer_location_zip"))
            };

            final String addrLine1 = parent.getContext().getString(R.string.addr_format_line_1, args);
            final String addrLine2 = parent.getContext().getString(R.string.addr_format_line_2, args);
            // Despite its name, this value is read from the phone column and is used only to build
            // the tel: link below.
            final String rawAddrLine2 = CursorUtils.getString(retailerLocation, "retailer_location_phone");

            // Address HTML is built only when at least one formatted address line is non-empty.
            if (!TextUtils.isEmpty(addrLine1) || !TextUtils.isEmpty(addrLine2)) {
                if (!TextUtils.isEmpty(addressUrl)) {
                    // When a full address is present, the visible lines are wrapped in a geo: link
                    // whose query is that address, URI-encoded.
                    addressHtml.append("<A HREF='geo:0,0?q=");
                    addressHtml.append(Uri.encode(addressUrl));
                    addressHtml.append("'>");
                }
                addressHtml.append(addrLine1);
                if (!TextUtils.isEmpty(addrLine1)) {
                    addressHtml.append("<br>");
                }

                addressHtml.append(addrLine2);
                if (!TextUtils.isEmpty(addressUrl)) {
                    addressHtml.append("</A>");
                }

                // The column holds a squared distance, so the square root gives metres. For
                // example, 2500 becomes 50 before formatDistance turns it into display text. A
                // null column adds no distance line.
                Double meters = null;
                if (!CursorUtils.isNull(retailerLocation, "distance_meters_squared")) {
                    meters = CursorUtils.getDouble(retailerLocation, "distance_meters_squared");
                }

                if (meters != null) {
                    addressHtml.append("<br>").append('(');
                    addressHtml.append(distanceFilterUtil.formatDistance(Math.sqrt(meters)));
                    addressHtml.append(')');
                }

                addressText = addressHtml.toString();
            }

            // A non-empty phone value becomes a tel: anchor that uses the value both as the link
            // target and as the visible text.
            if (!TextUtils.isEmpty(rawAddrLine2)) {
                phoneUrl = rawAddrLine2;
                phoneNumberHtml = String.format("<A HREF='tel:%s'>%s</A>", phoneUrl, rawAddrLine2);
            }

            if (!TextUtils.isEmpty(addressText) || !TextUtils.isEmpty(phoneNumberHtml)) {
                View view = inflater.inflate(R.layout.layout_offer_details_store_location_item, null);
                TextView storeName = (TextView) view.findViewById(R.id.text_store_name);
                final String currentRetailerName = CursorUtils.getString(retailerLocation, "retailer_name");
                // The store name is shown only when it differs from the previous item's name, so
                // consecutive rows for one retailer appear under a single name.
                if (currentRetailerName != null && !currentRetailerName.equals(lastRetailerName)) {
                    lastRetailerName = currentRetailerName;
                    storeName.setText(currentRetailerName);
                    storeName.setVisibility(View.VISIBLE);
                }
                else {
                    storeName.setVisibility(View.GONE);
                }

                if (TextUtils.isEmpty(addressText)) {
                    view.findViewById(R.id.item_address).setVisibility(View.GONE);
                } else {
                    final TextView txtAddress = (TextView) view.findViewById(R.id.text_value_address);
                    // The parsed HTML is copied into a Spannable so that its URL spans can be
                    // swapped in place by replaceUrlSpans.
                    Spannable spannable = (Spannable) Spannable.Factory.getInstance().newSpannable(Html.fromHtml(addressText));
                    spannable = replaceUrlSpans(spannable);
                    txtAddress.setText(spannable);
                    txtAddress.setMovementMethod(LinkMovementMethod.getInstance());
                }

                if (TextUtils.isEmpty(phoneNumberHtml)) {
                    view.findViewById(R.id.item_phone).setVisibility(View.GONE);
                } else {
                    final TextView txtPhone = (TextView) view.findViewById(R.id.text_value_phone);
                    Spannable spannable = (Spannable) Spannable.Factory.getInstance().newSpannable(Html.fromHtml(phoneNumberHtml));
                    spannable = replaceUrlSpans(spannable);
                    txtPhone.setText(spannable);
                    txtPhone.setMovementMethod(LinkMovementMethod.getInstance());
                }

                parent.addView(view);
            }
            else {
                // A row with neither an address nor a phone number adds no item and hides the
                // header label.
                headerView.findViewById(R.id.text_label).setVisibility(View.GONE);
                logger.error("No address or tel number associated with this offer!");
            }
        }
    }

    /**
     * Replaces the URL spans of the given text with spans that are drawn without underline.
     */
    public static Spannable replaceUrlSpans(Spannable s) {
        // Each URLSpan is removed and replaced by a URLSpanNoUnderline with the same URL over the
        // same range. The spannable passed in is changed in place and then returned.
        for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        return s;
    }

    /**
     * Behaves like URLSpan for clicks and colour but switches the underline off after the parent
     * class has set up the paint.
     */
    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Puts the text on the clipboard as plain text, labelled with the app name, and returns true.
     * It returns false only when no clipboard service is available.
     */
    public static boolean copyToClipboard(final Context context, final String text) {
        boolean result = false;
        // The application context is used so the lookup does not depend on the calling view's
        // context.
        final Context applicationCtx = context.getApplicationContext();
        final ClipboardManager clipboardManager =
                (ClipboardManager) applicationCtx.getSystemService(Context.CLIPBOARD_SERVICE);

        if(null != clipboardManager) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(
                    applicationCtx.getResources().getString(R.string.app_name_beepngo), text));
            result = true;
        }
        return result;
    }
}
