/*
 * Presents an offer's code at checkout on top of ShowAtCheckoutActivity. Depending on intent
 * extras from the nested builder, it adds a "next offer" panel and an expiry and coupon-type
 * header. Report text depends on whether the code is a text code or a barcode. Beam results and
 * analytics carry the redeemed retailer id, and analytics also carries the offer path struct taken
 * from the intent. With quick next on, a volume key press finishes the screen with
 * RESULT_FIRST_USER through finishWithRedeemed, the same path as tapping the next-offer panel.
 */
package com.brabera.beepngo.showatcheckout;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.beaming.BeamResultService;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.offers.OfferUtils;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.countly.OfferPathStruct;
import com.brabera.beepngo.utils.countly.Status;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class OfferShowAtCheckoutActivity extends ShowAtCheckoutActivity {
    /**
     * Extra keys are prefixed with the class name so they stay distinct from other extra keys in
     * the intent; each is read only from this activity's launch intent.
     */
    private static final String EXTRA_REDEEMED_RETAILER_ID = OfferShowAtCheckoutActivity.class.getName() + "_EXTRA_REDEEMED_RETAILER_ID";

    private static final String EXTRA_OFFER_PATH_STRUCT = OfferShowAtCheckoutActivity.class.getName() + "_EXTRA_OFFER_PATH_STRUCT";

    private static final String EXTRA_ENABLE_QUICK_NEXT = OfferShowAtCheckoutActivity.class.getName() + "_EXTRA_ENABLE_QUICK_NEXT";

    private static final String EXTRA_NEXT_OFFER_TITLE = OfferShowAtCheckoutActivity.class.getName() + "_EXTRA_NEXT_OFFER_TITLE";

    private static final String EXTRA_EXPIRY = OfferShowAtCheckoutActivity.class.getName() + "_EXTRA_EXPIRY";

    private static final String EXTRA_COUPON_TYPE = OfferShowAtCheckoutActivity.class.getName() + "_EXTRA_COUPON_TYPE";

    private static final String EXTRA_HIDDEN = OfferShowAtCheckoutActivity.class.getName() + "_EXTRA_HIDDEN";

    /**
     * Each optional panel is filled only when the base layout provides its container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mItemContainer != null) {
            mItemContainer.setBackgroundResource(R.drawable.show_at_checkout_offer_bg);
        }
        if (mMoreInfoViewContainer != null) {
            showNextOfferInfo();
        }
        if (mMetadataHeaderViewContainer != null) {
            showMetadataHeader();
        }
    }

    /**
     * A null or empty next-offer title inflates nothing. Otherwise, tapping the panel finishes as
     * redeemed, exactly like the quick-next volume key.
     */
    private void showNextOfferInfo() {
        String nextOfferTitle = getIntent().getStringExtra(EXTRA_NEXT_OFFER_TITLE);
        if (!StringUtils.isEmpty(nextOfferTitle)) {
            View v = getLayoutInflater().inflate(
                    R.layout.checkout_more_info, mMoreInfoViewContainer);
            ((TextView) ButterKnife.findById(v, R.id.more_info_text)).setText(
                    getString(R.string.show_at_checkout_next_offer, nextOfferTitle));
            v.findViewById(R.id.more_info_root_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithRedeemed();
                }
            });
        }
    }

    /**
     * No header is shown when expiry is 0, the default when the extra is absent. The hidden flag
     * picks between the two header layouts. An empty coupon type hides its view rather than
     * showing blank text. The expiry passes through OfferUtils.toLocalMillis before being
     * formatted with the device's short date format.
     */
    private void showMetadataHeader() {
        long expiry = getIntent().getLongExtra(EXTRA_EXPIRY, 0);
        if (expiry > 0) {
            View v;
            boolean isHidden = getIntent().getBooleanExtra(EXTRA_HIDDEN, false);
            if (isHidden) {
                v = getLayoutInflater().inflate(
                        R.layout.checkout_mmc_offer_metadata_header, mMetadataHeaderViewContainer);
            } else {
                v = getLayoutInflater().inflate(
                        R.layout.checkout_offer_metadata_header, mMetadataHeaderViewContainer);
            }
            TextView couponType = ButterKnife.findById(v, R.id.coupon_type);
            TextView expiration = ButterKnife.findById(v, R.id.expiration);
            String couponTypeStr = getIntent().getStringExtra(EXTRA_COUPON_TYPE);
            if (TextUtils.isEmpty(couponTypeStr)) {
                couponType.setVisibility(View.GONE);
            }
            else {
                couponType.setText(couponTypeStr);
            }
            expiration.setText(getString(R.string.expires, DateFormat.getDateFormat(this).format(new Date(OfferUtils.toLocalMillis(expiry)))));
        }
    }

    /**
     * Text codes map only option1 and option2, so option3 gives no reason for them, while barcodes
     * map all three. The -1 sentinel leaves out the reason line. For example, a text code with
     * option3 yields a message that starts directly with the failure line for the title, followed
     * by optional retailer and location lines.
     */
    @Override
    protected String getReportReason(final int option) {
        final int reasonStringId;
        if (isTextCode()) {
            // text code
            switch (option) {
                case R.id.scan_failed_report_option1:
                    reasonStringId = R.string.text_submit_report_refused_accept;
                    break;

                case R.id.scan_failed_report_option2:
                    reasonStringId = R.string.text_submit_report_code_invalid;
                    break;

                default:
                    reasonStringId = -1;
                    break;
            }
        } else {
            // barcode code
            switch (option) {
                case R.id.scan_failed_report_option1:
                    reasonStringId = R.string.text_submit_report_refused_scan;
                    break;

                case R.id.scan_failed_report_option2:
                    reasonStringId = R.string.text_submit_report_barcode_invalid;
                    break;

                case R.id.scan_failed_report_option3:
                    reasonStringId = R.string.text_submit_report_scanner_failed;
                    break;

                default:
                    reasonStringId = -1;
                    break;
            }
        }

        // assemble message text
        StringBuilder builder = new StringBuilder();
        if (reasonStringId != -1) {
            builder.append(getString(reasonStringId)).append("\n");
        }

        builder.append(getString(R.string.text_checkout_failure, getTitleText()));

        // The retailer line is added only when the subtitle is not null, empty or whitespace.
        String retailerName = getSubtitleText();
        if (StringUtils.isNotBlank(retailerName)) {
            builder.append(getString(R.string.text_checkout_failure_retailer, retailerName));
        }

        builder.append(getString(R.string.text_checkout_failure_location,
                DeviceManager.getInstance(this).getLocationString()));

        return builder.toString();
    }

    @Override
    protected boolean isCard() {
        return false;
    }

    /**
     * The result is enqueued on the calling thread together with the redeemed retailer id, which
     * is 0 when the builder never set it.
     */
    @Override
    protected void logBeamResult(final int resultCode, final int option, final int attemptCount) {
        BeamResultService.enqueueResultWithRetailer(this, getItemId(), resultCode,
                attemptCount, getCodeData(), getBarcodeFormat(),
                getIntent().getLongExtra(EXTRA_REDEEMED_RETAILER_ID, 0L));
    }

    @Override
    protected void logBeamStatus(Status status, String reason) {
        OfferAnalytics.getInstance(this).reportOfferRedeem(getItemId(), status,
                (OfferPathStruct) getIntent().getParcelableExtra(EXTRA_OFFER_PATH_STRUCT),
                reason,
                getIntent().getLongExtra(EXTRA_REDEEMED_RETAILER_ID, 0L));
    }

    private boolean isQuickNextEnabled() {
        return getIntent().getBooleanExtra(EXTRA_ENABLE_QUICK_NEXT, false);
    }

    /**
     * While quick next is on, volume down is consumed so the volume doesn't change; the action
     * itself fires in onKeyUp, once per press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isQuickNextEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Finishing as redeemed on key up pairs with the key down that was swallowed. With quick
        // next off, both keys keep their normal behaviour.
        if (isQuickNextEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                finishWithRedeemed();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected String getScreenName() {
        return "offer_redeem";
    }

    private void finishWithRedeemed() {
        // RESULT_FIRST_USER marks the offer as redeemed for the caller. It is set before beaming
        // is cancelled.
        setResult(RESULT_FIRST_USER);
        cancelBeaming();
    }

    /**
     * Setters write extras read by this activity. Expiry is a long that is run through
     * OfferUtils.toLocalMillis for display, and it must be positive for the header to appear.
     */
    public static class OfferShowAtCheckoutBuilder
            extends Builder<OfferShowAtCheckoutBuilder> {

        public OfferShowAtCheckoutBuilder(final Context context) {
            super(context, OfferShowAtCheckoutActivity.class);
        }

        public OfferShowAtCheckoutBuilder setRedeemedRetailerId(final long retailerId) {
            intent.putExtra(EXTRA_REDEEMED_RETAILER_ID, retailerId);
            return this;
        }

        public OfferShowAtCheckoutBuilder setQuickNextEnabled(final boolean enabled) {
            intent.putExtra(EXTRA_ENABLE_QUICK_NEXT, enabled);
            return this;
        }

        public OfferShowAtCheckoutBuilder setNextOfferTitle(final String nextOfferTitle) {
            intent.putExtra(EXTRA_NEXT_OFFER_TITLE, nextOfferTitle);
            return this;
        }

        public OfferShowAtCheckoutBuilder setExpiry(final long expiry) {
            intent.putExtra(EXTRA_EXPIRY, expiry);
            return this;
        }

        public OfferShowAtCheckoutBuilder setCouponType(final String couponType) {
            intent.putExtra(EXTRA_COUPON_TYPE, couponType);
            return this;
        }

        public OfferShowAtCheckoutBuilder setHidden(final boolean isHidden) {
            intent.putExtra(EXTRA_HIDDEN, isHidden);
            return this;
        }
    }
}
