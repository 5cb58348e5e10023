/*
 * Turns rows of an offer cursor into RecyclerView items in one of four layouts. getViewType picks
 * a type for each row: featured when layoutMode is 0, otherwise portrait, thumbnail or standard
 * from the layout_type column. onCreateViewHolder inflates the matching layout and holder, and
 * bindViewHolder dispatches on the holder's type to a bind method that copies offer state onto the
 * holder and fills its views. These bind methods share helpers for images, reward and retailer
 * text, ratings, status and the action row, with images loaded through the shared Picasso
 * instance. Clicks on a row or its save button go to one OfferActionListener.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.image.ImageTransform;
import com.brabera.beepngo.utils.CurrencyHelper;
import com.brabera.beepngo.utils.CursorRecyclerAdapter;
import com.brabera.beepngo.utils.ImpressionTracker;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The view type numbers are 2 featured, 3 portrait, 4 thumbnail and 1 standard. getViewType,
 * onCreateViewHolder, bindViewHolder and loadHeroImage must all agree on them.
 */
public class OfferListAdapter extends CursorRecyclerAdapter<OfferListAdapter.BaseViewHolder> {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OfferListAdapter.class);
    private final Context context;
    /**
     * Receives every row click and save-button click; its methods get the clicked view, whose tag
     * holds the item's holder.
     */
    private ItemViewHolder.OfferActionListener listener;
    /**
     * 0 makes every row featured; any other value lets each row's layout_type decide.
     */
    private int layoutMode;

    public OfferListAdapter(Context context, ItemViewHolder.OfferActionListener bannerClickListener, Cursor cursor,
            boolean autoRequery, int layoutMode) {

        super(context, cursor, autoRequery);
        this.context = context;
        this.listener = bannerClickListener;
        this.layoutMode = layoutMode;
    }

    public OfferListAdapter(Context context, ItemViewHolder.OfferActionListener bannerClickListener, Cursor cursor,
            boolean autoRequery, boolean useHeader, int layoutMode) {

        super(context, cursor, autoRequery, useHeader);
        this.context = context;
        this.listener = bannerClickListener;
        this.layoutMode = layoutMode;
    }

    /**
     * Merges server and local redemption data by taking the larger count and the larger time
     * value, then asks OfferUtils.isLimitReached against max_use and redeem_time_threshold. For
     * example, user_redeemed 1 and local_user_redeemed 2 pass a count of 2, so a redemption
     * recorded only locally still counts.
     */
    private boolean isRedeemed(Cursor cursor) {
        long userRedeemed = CursorUtils.getLong(cursor, "user_redeemed");
        long localUserRedeemed = CursorUtils.getLong(cursor, "local_user_redeemed");
        long userRedeemedTime = CursorUtils.getLong(cursor, "user_redeemed_time");
        long localUserRedeemedTime = CursorUtils.getLong(cursor, "local_user_redeemed_time");
        long redeemTimeThreshold = CursorUtils.getLong(cursor, "redeem_time_threshold");
        return OfferUtils
                .isLimitReached(CursorUtils.getLong(cursor, "max_use"), Math.max(userRedeemed, localUserRedeemed),
                        Math.max(userRedeemedTime, localUserRedeemedTime), redeemTimeThreshold);
    }

    @Override
    public OfferListAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OfferListAdapter.BaseViewHolder holder;
        // The view type goes to the base adapter's header and footer checks before the item types;
        // those rows get a plain BaseViewHolder around the base adapter's header or footer view.
        if (isHeaderPosition(viewType)) {
            holder = new OfferListAdapter.BaseViewHolder(
                    createHeaderView(LayoutInflater.from(parent.getContext()), parent));

        } else if (isFooterPosition(viewType)) {
            holder = new OfferListAdapter.BaseViewHolder(
                    createFooterView(LayoutInflater.from(parent.getContext()), parent));
        } else {
            logger.trace("ViewType:onCreateViewHolder {}", viewType);
            // 2 is featured, 3 portrait, 4 thumbnail; any other type, including 1 from
            // getViewType, falls to the standard offer layout.
            if (viewType == 2) {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_offer_featured_item, parent, false);
                FeaturedItemViewHolder viewHolder = new FeaturedItemViewHolder(rootView, listener);
                viewHolder.rootView = (ViewGroup) rootView;
                // Records the inflated root's layout height so bindActionRow can restore it when
                // the row is bound again after its height was changed.
                viewHolder.originalHeight = viewHolder.rootView.getLayoutParams().height;
                // Tagging the root and the save button with the holder lets the listener, which
                // only receives a view, get back to the row's holder.
                rootView.setTag(viewHolder);
                viewHolder.saveButton.setTag(viewHolder);
                holder = viewHolder;
            } else if (viewType == 3) {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_offer_portrait_item, parent, false);
                PortraitItemViewHolder viewHolder = new PortraitItemViewHolder(rootView, listener);
                viewHolder.rootView = (ViewGroup) rootView;
                viewHolder.originalHeight = viewHolder.rootView.getLayoutParams().height;
                rootView.setTag(viewHolder);
                viewHolder.saveButton.setTag(viewHolder);
                holder = viewHolder;
            } else if (viewType == 4) {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_offer_thumbnail_item, parent, false);
                ThumbnailItemViewHolder viewHolder = new ThumbnailItemViewHolder(rootView, listener);
                viewHolder.rootView = (ViewGroup) rootView;
                viewHolder.originalHeight = viewHolder.rootView.getLayoutParams().height;
                rootView.setTag(viewHolder);
                viewHolder.saveButton.setTag(viewHolder);
                holder = viewHolder;
            } else {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_offer_item, parent, false);
                OfferItemViewHolder viewHolder = new OfferItemViewHolder(rootView, listener);
                viewHolder.rootView = (ViewGroup) rootView;
                viewHolder.originalHeight = viewHolder.rootView.getLayoutParams().height;
                rootView.setTag(viewHolder);
                viewHolder.saveButton.setTag(viewHolder);
                holder = viewHolder;
            }
        }
        return holder;
    }

    /**
     * Fills the sticker's three text views, found by ID inside the container. A reward_value of 0
     * or less shows only the free label in the small text view; a positive value shows the
     * formatted value, symbol and type label. The container background always comes from the
     * reward type's icon, whatever the value.
     */
    private void bindRewardText(View stickerContainer, Cursor cursor) {
        TextView featuredValue = (TextView) stickerContainer.findViewById(R.id.feature_text_big);
        TextView featuredSymbol = (TextView) stickerContainer.findViewById(R.id.feature_text_small);
        TextView featuredType = (TextView) stickerContainer.findViewById(R.id.feature_text_type);
        String rewardType = CursorUtils.getString(cursor, "reward_type");
        Float value = CursorUtils.getFloat(cursor, "reward_value");
        if (value <= 0) {
            featuredValue.setVisibility(View.GONE);
            featuredSymbol.setText(R.string.reward_type_free);
            featuredType.setVisibility(View.GONE);

        } else {
            String stickerVal = OfferUtils.formatRewardValue(rewardType, value);
            String symbol = OfferUtils.formatRewardSymbol(rewardType, value);
            int text = OfferUtils.getRewardTypeLabel(rewardType);
            featuredValue.setText(stickerVal);
            featuredSymbol.setText(symbol);
            featuredType.setText(text);

            featuredValue.setVisibility(View.VISIBLE);
            featuredSymbol.setVisibility(View.VISIBLE);
            featuredType.setVisibility(View.VISIBLE);
        }

        int resId = OfferUtils.getRewardIcon(rewardType);

        stickerContainer.setBackgroundResource(resId);
    }

    /**
     * Copies the row's offer data onto the holder, then fills the sticker, hero image, title,
     * source line and status. Unlike the other three bind methods, it calls neither bindRatingUp
     * nor bindActionRow.
     */
    private void bindFeaturedHolder(FeaturedItemViewHolder holder, Cursor cursor) {
        bindRewardText(holder.mStickerView, cursor);

        holder.offerType = OfferType.fromProtocolValue(CursorUtils.getString(cursor, "offer_type"));
        holder.offerId = CursorUtils.getLong(cursor, "_id");
        // An offer counts as clipped if either the local or the server flag is set; the default
        // passed for each flag is false.
        holder.clipped = CursorUtils.getBoolean(cursor, "local_user_clipped", false) || CursorUtils
                .getBoolean(cursor, "user_clipped", false);
        holder.cardCount = CursorUtils.getInt(cursor, "card_count", 0);
        holder.barcodeData = CursorUtils.getString(cursor, "barcode_data");
        holder.offerCode = CursorUtils.getString(cursor, "offer_code");
        holder.codeMethod = CursorUtils.getString(cursor, "code_method");
        holder.extUrl = CursorUtils.getString(cursor, "ext_url");
        holder.directLinkType = DirectLinkType.fromProtocolValue(CursorUtils.getString(cursor, "direct_link"));
        holder.title = CursorUtils.getString(cursor, "title");
        holder.redeemed = isRedeemed(cursor);
        // Records the cursor row this holder now shows; the holder is recycled, so every field set
        // here is overwritten on each bind.
        holder.position = cursor.getPosition();

        loadHeroImage(cursor, holder.couponImageView);

        TextView featTitle = (TextView) holder.mDescriptionLayout.findViewById(R.id.feature_title);
        TextView featFrom = (TextView) holder.mDescriptionLayout.findViewById(R.id.feature_from);

        // The source line is manufacturer_name, or brand_name when that is blank. If the result is
        // still empty (null or ""), retailer_name is used, with "" as its default. For example, a
        // blank manufacturer and brand "X" give "X".
        String fromText = org.apache.commons.lang3.StringUtils
                .defaultIfBlank(CursorUtils.getString(cursor, "manufacturer_name"),
                        CursorUtils.getString(cursor, "brand_name"));
        if (org.apache.commons.lang3.StringUtils.isEmpty(fromText)) {
            fromText = CursorUtils.getString(cursor, "retailer_name", "");
        }

        featTitle.setText(holder.title);
        featFrom.setText(fromText);

        bindSubtitle(cursor, holder.daysLeftText);
    }

    /**
     * A standard row gets the same holder state as the other bind methods, then its title, issuer
     * logo, hero image, retailer or reward summary, status, rating and action row, in that order.
     */
    private void bindOfferHolder(OfferItemViewHolder holder, Cursor cursor) {

        holder.offerType = OfferType.fromProtocolValue(CursorUtils.getString(cursor, "offer_type"));
        holder.offerId = CursorUtils.getLong(cursor, "_id");
        holder.clipped = CursorUtils.getBoolean(cursor, "local_user_clipped", false) || CursorUtils
                .getBoolean(cursor, "user_clipped", false);
        holder.cardCount = CursorUtils.getInt(cursor, "card_count", 0);
        holder.barcodeData = CursorUtils.getString(cursor, "barcode_data");
        holder.offerCode = CursorUtils.getString(cursor, "offer_code");
        holder.codeMethod = CursorUtils.getString(cursor, "code_method");
        holder.extUrl = CursorUtils.getString(cursor, "ext_url");
        holder.directLinkType = DirectLinkType.fromProtocolValue(CursorUtils.getString(cursor, "direct_link"));
        holder.title = CursorUtils.getString(cursor, "title");
        holder.redeemed = isRedeemed(cursor);
        holder.position = cursor.getPosition();

        setTextValue(holder.couponNameView, holder.title);

        loadIssuerLogo(cursor, holder.offerType, holder.brandImageWrapper, holder.brandImageView);
        loadHeroImage(cursor, holder.couponImageView);

        // The summary is written into offerReward, the view with ID text_retailer_name.
        bindOfferSummary(cursor, holder.offerType, holder.offerTypeIcon, holder.offerReward);

        bindSubtitle(cursor, holder.daysLeftText);

        bindRatingUp(cursor, holder.voteUpText, holder.voteUpIcon);
        bindActionRow(holder.actionOfferItemView, holder.redeemed, holder.contentLayout, holder.clipped,
                holder.saveButton, holder.savedView, holder.rootView, holder.originalHeight, holder.animationCallback);
    }

    /**
     * Portrait rows bind like standard rows, plus the reward sticker at the top.
     */
    private void bindPortraitHolder(PortraitItemViewHolder holder, Cursor cursor) {
        bindRewardText(holder.mStickerView, cursor);
        holder.offerType = OfferType.fromProtocolValue(CursorUtils.getString(cursor, "offer_type"));
        holder.offerId = CursorUtils.getLong(cursor, "_id");
        holder.clipped = CursorUtils.getBoolean(cursor, "local_user_clipped", false) || CursorUtils
                .getBoolean(cursor, "user_clipped", false);
        holder.cardCount = CursorUtils.getInt(cursor, "card_count", 0);
        holder.barcodeData = CursorUtils.getString(cursor, "barcode_data");
        holder.offerCode = CursorUtils.getString(cursor, "offer_code");
        holder.codeMethod = CursorUtils.getString(cursor, "code_method");
        holder.extUrl = CursorUtils.getString(cursor, "ext_url");
        holder.directLinkType = DirectLinkType.fromProtocolValue(CursorUtils.getString(cursor, "direct_link"));
        holder.title = CursorUtils.getString(cursor, "title");
        holder.redeemed = isRedeemed(cursor);
        holder.position = cursor.getPosition();

        setTextValue(holder.couponNameView, holder.title);

        loadIssuerLogo(cursor, holder.offerType, holder.brandImageWrapper, holder.brandImageView);
        loadHeroImage(cursor, holder.couponImageView);

        bindOfferSummary(cursor, holder.offerType, holder.offerTypeIcon, holder.offerReward);

        bindSubtitle(cursor, holder.daysLeftText);

        bindRatingUp(cursor, holder.voteUpText, holder.voteUpIcon);
        bindActionRow(holder.actionOfferItemView, holder.redeemed, holder.contentLayout, holder.clipped,
                holder.saveButton, holder.savedView, holder.rootView, holder.originalHeight, holder.animationCallback);
    }

    /**
     * Thumbnail rows bind like standard rows without the issuer logo, since the thumbnail holder
     * has no brand views.
     */
    private void bindThumbnailHolder(ThumbnailItemViewHolder holder, Cursor cursor) {
        holder.offerType = OfferType.fromProtocolValue(CursorUtils.getString(cursor, "offer_type"));
        holder.offerId = CursorUtils.getLong(cursor, "_id");
        holder.clipped = CursorUtils.getBoolean(cursor, "local_user_clipped", false) || CursorUtils
                .getBoolean(cursor, "user_clipped", false);
        holder.cardCount = CursorUtils.getInt(cursor, "card_count", 0);
        holder.barcodeData = CursorUtils.getString(cursor, "barcode_data");
        holder.offerCode = CursorUtils.getString(cursor, "offer_code");
        holder.codeMethod = CursorUtils.getString(cursor, "code_method");
        holder.extUrl = CursorUtils.getString(cursor, "ext_url");
        holder.directLinkType = DirectLinkType.fromProtocolValue(CursorUtils.getString(cursor, "direct_link"));
        holder.title = CursorUtils.getString(cursor, "title");
        holder.redeemed = isRedeemed(cursor);
        holder.position = cursor.getPosition();

        setTextValue(holder.couponNameView, holder.title);
        loadHeroImage(cursor, holder.couponImageView);

        bindOfferSummary(cursor, holder.offerType, holder.offerTypeIcon, holder.offerReward);

        bindSubtitle(cursor, holder.daysLeftText);

        bindRatingUp(cursor, holder.voteUpText, holder.voteUpIcon);
        bindActionRow(holder.actionOfferItemView, holder.redeemed, holder.contentLayout, holder.clipped,
                holder.saveButton, holder.savedView, holder.rootView, holder.originalHeight, holder.animationCallback);
    }

    /**
     * Builds the retailer text from retailer_list. A single entry is used as is; otherwise the
     * names are de-duplicated and sorted. One distinct name is used alone, two fill the
     * two-retailer format, and more fill the many-retailer format with the first two
     * alphabetically. For example, B, A, B gives the two-retailer format with A then B. If no name
     * results, manufacturer_name is used, or brand_name when that is blank, and the result may
     * itself be null.
     */
    private String getRetailerLabel(Cursor cursor) {
        String retailer = null;
        String retailerList = CursorUtils.getString(cursor, "retailer_list");
        if (!TextUtils.isEmpty(retailerList)) {
            // Retailer names are separated by the record separator character
            String[] names = org.apache.commons.lang3.StringUtils.split(retailerList, '\u001e');
            if (names.length == 1) {
                retailer = names[0];
            } else {
                TreeSet<String> sortedRetailers = new TreeSet<>();
                Collections.addAll(sortedRetailers, names);
                Iterator itor = sortedRetailers.iterator();
                if (sortedRetailers.size() == 1) {
                    retailer = (String) itor.next();
                } else {
                    // Both formats get the first two sorted names as their arguments; the
                    // many-retailer format gets no count of the rest.
                    retailer = context.getString(
                            sortedRetailers.size() == 2 ? R.string.offer_two_retailers_list_fmt
                                    : R.string.offer_many_retailers_list_fmt, itor.next(), itor.next());
                }
            }
        }

        if (TextUtils.isEmpty(retailer)) {
            retailer = org.apache.commons.lang3.StringUtils
                    .defaultIfBlank(CursorUtils.getString(cursor, "manufacturer_name"),
                            CursorUtils.getString(cursor, "brand_name"));
        }
        return retailer;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, Cursor cursor) {
        // Dispatches on the holder's own view type, so each cast matches the holder class that
        // onCreateViewHolder built for the same type number.
        int viewType = holder.getItemViewType();
        if (!isHeaderPosition(viewType) && !isFooterPosition(viewType)) {
            if (viewType == 2) {

                bindFeaturedHolder((FeaturedItemViewHolder) holder, cursor);
            } else if (viewType == 3) {

                bindPortraitHolder((PortraitItemViewHolder) holder, cursor);
            } else if (viewType == 4) {

                bindThumbnailHolder((ThumbnailItemViewHolder) holder, cursor);
            } else {

                bindOfferHolder((OfferItemViewHolder) holder, cursor);
            }

            // The row's impression URLs go to ImpressionTracker each time an item row is bound,
            // including when a recycled holder shows the row again.
            String impressionUrls = CursorUtils.getString(cursor, "impression_urls");
            ImpressionTracker.trackImpressions(context, impressionUrls);
        }
    }

    @Override
    public int getViewType(Cursor cursor) {
        int viewType = 0;
        if (layoutMode == 0) {
            viewType = 2;
        } else {
            String protocolValue = CursorUtils.getString(cursor, "layout_type");
            LayoutType layoutType = LayoutType.fromProtocolValue(protocolValue);
            switch (layoutType) {
                case PORTRAIT:
                    viewType = 3;
                    break;

                case THUMBNAIL:
                    viewType = 4;
                    break;

                default:
                    viewType = 1;
                    break;
            }
        }
        return viewType;
    }

    private void setTextValue(TextView textView, String value) {
        textView.setText(value);
    }

    /**
     * The logo URL comes from issuer_image_url, falling back to retailer_logo_url only for
     * non-MEMBER offers. LOCAL and VOUCHER offers never show a logo. The wrapper stays hidden
     * while Picasso loads and appears only on success, so a failed or pending load leaves no empty
     * frame.
     */
    private void loadIssuerLogo(Cursor cursor, OfferType offerType, final View brandImageWrapper,
            final ImageView brandImageView) {
        String imageUrl = CursorUtils.getString(cursor, "issuer_image_url");
        if (org.apache.commons.lang3.StringUtils.isBlank(imageUrl) && !offerType.equals(OfferType.MEMBER))
            imageUrl = CursorUtils.getString(cursor, "retailer_logo_url");

        boolean localOffer = OfferType.LOCAL.equals(offerType);
        boolean voucherOffer = OfferType.VOUCHER.equals(offerType);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(imageUrl) && !localOffer && !voucherOffer) {
            brandImageWrapper.setVisibility(View.GONE);
            ImageLoader.getInstance(context).getPicasso().load(imageUrl).transform(new ImageTransform())
                    .into(brandImageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            brandImageWrapper.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            brandImageWrapper.setVisibility(View.GONE);
                        }
                    });
        } else {
            // The view is recycled, so without this cancel a load started for the row it showed
            // before could finish and put that row's logo here.
            ImageLoader.getInstance(context).getPicasso().cancelRequest(brandImageView);
            brandImageWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the image column by view type. Featured prefers hero_image_url, then hd_image_url;
     * thumbnail prefers image_url, then hd_image_url; others prefer hd_image_url, then image_url.
     * getViewType is called again here, so the choice follows layoutMode and layout_type rather
     * than the holder.
     */
    private void loadHeroImage(Cursor cursor, ImageView couponImageView) {
        String protocolValue = CursorUtils.getString(cursor, "layout_type");
        LayoutType layoutType = LayoutType.fromProtocolValue(protocolValue);

        String imageUrl = null;
        int viewType = getViewType(cursor);
        if (viewType == 2) {
            imageUrl = org.apache.commons.lang3.StringUtils
                    .defaultIfBlank(CursorUtils.getString(cursor, "hero_image_url"),
                            CursorUtils.getString(cursor, "hd_image_url"));
        } else if (viewType == 4) {
            imageUrl = org.apache.commons.lang3.StringUtils
                    .defaultIfBlank(CursorUtils.getString(cursor, "image_url"),
                            CursorUtils.getString(cursor, "hd_image_url"));
        } else {
            imageUrl = org.apache.commons.lang3.StringUtils
                    .defaultIfBlank(CursorUtils.getString(cursor, "hd_image_url"),
                            CursorUtils.getString(cursor, "image_url"));
        }

        // A blank URL becomes null; Picasso then starts no request and shows the placeholder,
        // which also replaces any image left over from a recycled row.
        if (org.apache.commons.lang3.StringUtils.isBlank(imageUrl)) {
            imageUrl = null;
        }

        // The target width is the screen width for featured and standard rows, and the portrait or
        // thumbnail item dimension otherwise. A height of 0 in resize keeps the aspect ratio. For
        // example, on a screen 1080 pixels wide a standard row requests width 1080.
        int imageWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (viewType != 2) {
            switch (layoutType) {
                case PORTRAIT:
                    imageWidth = context.getResources().getDimensionPixelSize(R.dimen.portrait_offer_list_item_width);
                    break;

                case THUMBNAIL:
                    imageWidth = context.getResources()
                            .getDimensionPixelSize(R.dimen.thumbnail_offer_list_item_width);
                    break;
            }
        }

        ImageLoader.getInstance(context).getPicasso().load(imageUrl).resize(imageWidth, 0)
                .placeholder(R.drawable.loading_image).into(couponImageView);
    }

    /**
     * A rated_up count of zero or less hides both the count and its icon; otherwise
     * OfferUtils.formatStarCount formats the count.
     */
    private void bindRatingUp(Cursor cursor, TextView ratingUpText, View vRatingUpIcon) {
        int rateUpValue = CursorUtils.getInt(cursor, "rated_up");

        // Update views
        if (rateUpValue <= 0) {
            ratingUpText.setVisibility(View.GONE);
            vRatingUpIcon.setVisibility(View.GONE);
        } else {
            String ratingValue = OfferUtils.formatStarCount(context, rateUpValue);
            ratingUpText.setVisibility(View.VISIBLE);
            vRatingUpIcon.setVisibility(View.VISIBLE);
            ratingUpText.setText(ratingValue);
        }
    }

    /**
     * A null status from OfferUtils hides the text view; otherwise both the status text and its
     * color come from OfferUtils.
     */
    private void bindSubtitle(Cursor cursor, TextView daysLeftText) {
        String offerStatus = OfferUtils.getOfferStatusFromCursor(context, cursor);
        if (offerStatus == null) {
            daysLeftText.setVisibility(View.GONE);
        } else {
            daysLeftText.setVisibility(View.VISIBLE);
            daysLeftText.setText(offerStatus);
            daysLeftText.setTextColor(OfferUtils.getOfferTextColor(context, cursor));
        }
    }

    /**
     * Resets every view state a recycled row may carry from an earlier save. Content and root
     * alpha go back to 1, the root is visible at its recorded height, the save button is shown,
     * the saved label is hidden, and any attached fade runnable is stopped. The action row is
     * hidden for redeemed or clipped offers.
     */
    private void bindActionRow(View actionRow, boolean redeemed, View contentLayout, boolean clipped,
            ImageView saveButton, View savedView, ViewGroup rootView, int originalHeight,
            OfferUtils.FadeOutRunnable animationCallback) {
        if (redeemed || clipped) {
            actionRow.setVisibility(View.GONE);
        } else {
            actionRow.setVisibility(View.VISIBLE);
        }

        contentLayout.setAlpha(1.0F);
        // The save icon is reloaded through Picasso from a drawable resource, replacing any image
        // set on the button for a previous row.
        ImageLoader.getInstance(context).getPicasso().load(R.drawable.btn_save).into(saveButton);
        // A new listener is set on each bind; it forwards the button itself, whose tag is the
        // holder.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSaveClicked(v);
            }
        });
        saveButton.setVisibility(View.VISIBLE);
        savedView.setVisibility(View.GONE);
        rootView.setAlpha(1.0F);
        rootView.setVisibility(View.VISIBLE);
        // originalHeight is the height read at inflation, or -2 if it was never replaced.
        rootView.getLayoutParams().height = originalHeight;
        if (animationCallback != null) {
            animationCallback.stop();
        }
    }

    /**
     * Writes one summary line and picks the type icon. With no retailer label, the line starts
     * with the formatted reward, using the currency symbol from currency_code. With a label, it
     * starts with the retailer, wrapped in the member format for MEMBER offers. Online or
     * promotion offers add the online label and icon, retailer types the in-store label and icon,
     * and other types hide the icon.
     */
    private void bindOfferSummary(Cursor cursor, OfferType offerType, ImageView offerTypeIcon, TextView retailerText) {
        String rewardType = CursorUtils.getString(cursor, "reward_type");
        float rewardValue = CursorUtils.getFloat(cursor, "reward_value");
        String retailer = getRetailerLabel(cursor);
        Double distance = null;
        // Distance is shown only when setUseDistance(true) was called and the row has
        // min_distance_meters_squared. The column holds a squared value, so for example 250000
        // gives 500.
        if (useDistance && !CursorUtils.isNull(cursor, "min_distance_meters_squared")) {
            distance = Math.sqrt(CursorUtils.getDouble(cursor, "min_distance_meters_squared"));
        }
        offerTypeIcon.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(retailer)) {
            String currencyCode = CursorUtils.getString(cursor, "currency_code");
            String currencySymbol = CurrencyHelper.getCurrencyOrDefault(currencyCode).getSymbol();
            String rewardText = OfferUtils.formatReward(context, rewardType, rewardValue, currencySymbol);
            String descText = null;
            if (OfferType.isOnlineOrPromotion(offerType)) {
                descText = context.getString(R.string.text_offer_type_online);
                offerTypeIcon.setImageResource(R.drawable.online_thin);
            } else if (OfferType.RETAILER.equals(offerType)) {
                descText = context.getString(R.string.text_offer_type_instore);
                offerTypeIcon.setImageResource(R.drawable.store_thin);
            } else {
                offerTypeIcon.setVisibility(View.GONE);
            }

            // No label and no distance gives the reward alone. No distance, or an ONLINE offer,
            // gives "reward - label". Otherwise the line is "reward (distance)", ellipsized in the
            // middle so the distance at the end stays visible.
            if (descText == null && distance == null) {
                retailerText.setEllipsize(TextUtils.TruncateAt.END);
                retailerText.setText(rewardText);
            } else if (distance == null || offerType == OfferType.ONLINE) {
                retailerText.setText(String.format("%s - %s", rewardText, descText));
                retailerText.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                retailerText.setText(String.format("%s (%s)", rewardText,
                        DistanceFilterUtil.getInstance(context).formatDistance(distance)));
                retailerText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
        } else {
            retailerText.setVisibility(View.VISIBLE);
            String descText = null;
            if (OfferType.MEMBER.equals(offerType)) {
                retailer = context.getString(R.string.offer_cpg_subtext_fmt, retailer);
                offerTypeIcon.setImageResource(R.drawable.save2card_thin);
            } else if (OfferType.isOnlineOrPromotion(offerType)) {
                descText = context.getString(R.string.text_offer_type_online);
                offerTypeIcon.setImageResource(R.drawable.online_thin);
            } else if (OfferType.RETAILER.equals(offerType) ||
                    OfferType.RETAILER_CODE.equals(offerType) ||
                    OfferType.RETAILER_BEAM.equals(offerType)) {
                descText = context.getString(R.string.text_offer_type_instore);
                offerTypeIcon.setImageResource(R.drawable.store_thin);
            } else {
                offerTypeIcon.setVisibility(View.GONE);
            }

            // Same three cases as above, with the retailer in place of the reward and the label
            // joined by a space instead of a dash.
            if (descText == null && distance == null) {
                retailerText.setText(retailer);
                retailerText.setEllipsize(TextUtils.TruncateAt.END);
            } else if (distance == null || offerType == OfferType.ONLINE) {
                retailerText.setText(String.format("%s %s", retailer, descText));
                retailerText.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                retailerText.setText(String.format("%s (%s)", retailer,
                        DistanceFilterUtil.getInstance(context).formatDistance(distance)));
                retailerText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
        }
    }

    /**
     * False by default, so distances stay off until setUseDistance is called. The setter doesn't
     * notify the adapter, so rows already bound keep their text until they are bound again.
     */
    private boolean useDistance;

    public void setUseDistance(boolean use) {
        useDistance = use;
    }

    /**
     * A plain holder used directly for header and footer rows and as the base of every offer
     * holder, so the adapter works with a single holder type.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for featured rows. Besides the shared fields it keeps the description container,
     * searched by ID for the title and source text, and the sticker container for the reward
     * badge.
     */
    public static class FeaturedItemViewHolder extends ItemViewHolder {
        @Bind(R.id.feature_description_container)
        LinearLayout mDescriptionLayout;
        @Bind(R.id.sticker_container)
        LinearLayout mStickerView;

        public FeaturedItemViewHolder(View view, ItemViewHolder.OfferActionListener clickListener) {
            super(view, clickListener);
        }
    }

    /**
     * Holder for portrait rows. Its couponImageView hides the one in ItemViewHolder; the binders
     * set both to the same view, and the adapter reads this one.
     */
    public static class PortraitItemViewHolder extends ItemViewHolder {
        @Bind(R.id.image_brand)
        ImageView brandImageView;
        @Bind(R.id.image_brand_container)
        View brandImageWrapper;
        @Bind(R.id.action_offer_item)
        View actionOfferItemView;
        @Bind(R.id.sticker_container)
        LinearLayout mStickerView;
        @Bind(R.id.image_coupon)
        ImageView couponImageView;

        @Bind(R.id.text_offer_title)
        TextView couponNameView;

        @Bind(R.id.text_retailer_name)
        TextView offerReward;

        @Bind(R.id.offer_type_icon)
        ImageView offerTypeIcon;

        @Bind(R.id.layout_offer_banner)
        View bannerLayout;

        @Bind(R.id.offer_vote_up)
        TextView voteUpText;

        @Bind(R.id.offer_vote_up_icon)
        View voteUpIcon;

        public PortraitItemViewHolder(View rootView, ItemViewHolder.OfferActionListener clickListener) {
            super(rootView, clickListener);
        }
    }

    /**
     * Holder for standard rows, also used for any view type without its own layout. Its
     * couponImageView hides the inherited field, as in the portrait holder.
     */
    public static class OfferItemViewHolder extends ItemViewHolder {
        @Bind(R.id.image_brand)
        ImageView brandImageView;

        @Bind(R.id.image_brand_container)
        View brandImageWrapper;

        @Bind(R.id.image_coupon)
        ImageView couponImageView;

        @Bind(R.id.text_offer_title)
        TextView couponNameView;

        @Bind(R.id.text_retailer_name)
        TextView offerReward;

        @Bind(R.id.offer_type_icon)
        ImageView offerTypeIcon;

        @Bind(R.id.layout_offer_banner)
        View bannerLayout;

        @Bind(R.id.offer_vote_up)
        TextView voteUpText;

        @Bind(R.id.offer_vote_up_icon)
        View voteUpIcon;

        @Bind(R.id.action_offer_item)
        View actionOfferItemView;

        public OfferItemViewHolder(View view, ItemViewHolder.OfferActionListener clickListener) {
            super(view, clickListener);
        }
    }

    /**
     * Holder for thumbnail rows, with no brand logo, banner or sticker views.
     */
    public static class ThumbnailItemViewHolder extends ItemViewHolder {
        @Bind(R.id.action_offer_item)
        View actionOfferItemView;
        @Bind(R.id.image_coupon)
        ImageView couponImageView;

        @Bind(R.id.text_offer_title)
        TextView couponNameView;

        @Bind(R.id.text_retailer_name)
        TextView offerReward;

        @Bind(R.id.offer_type_icon)
        ImageView offerTypeIcon;

        @Bind(R.id.offer_vote_up)
        TextView voteUpText;

        @Bind(R.id.offer_vote_up_icon)
        View voteUpIcon;

        public ThumbnailItemViewHolder(View rootView, ItemViewHolder.OfferActionListener clickListener) {
            super(rootView, clickListener);
        }
    }

    /**
     * Shared state for every offer row: views bound by ID, plus offer data that the bind methods
     * copy from the cursor. A listener can reach this data through the holder tagged on the
     * clicked view.
     */
    public static class ItemViewHolder extends BaseViewHolder implements View.OnClickListener {
        @Bind(R.id.anchor_view)
        View anchorView;
        @Bind(R.id.layout_offer_content)
        View contentLayout;

        @Bind(R.id.image_coupon)
        ImageView couponImageView;

        @Bind(R.id.offer_days_left)
        TextView daysLeftText;
        /**
         * Not bound by ID; onCreateViewHolder sets it to the inflated root right after
         * construction.
         */
        ViewGroup rootView;
        @Bind(R.id.icon_clip)
        ImageView saveButton;
        @Bind(R.id.text_offer_clipped)
        View savedView;
        @Bind(R.id.text_offer_clipped_inner)
        TextView savedViewText;
        public String title;
        public long offerId;
        String offerCode;
        String barcodeData;
        String codeMethod;
        public String extUrl;
        public DirectLinkType directLinkType;
        OfferType offerType;
        /**
         * -2 equals ViewGroup.LayoutParams.WRAP_CONTENT; onCreateViewHolder replaces it with the
         * inflated root's height.
         */
        int originalHeight = -2;
        /**
         * bindActionRow stops it whenever it is not null.
         */
        OfferUtils.FadeOutRunnable animationCallback = null;
        boolean clipped;
        boolean redeemed;
        int cardCount;
        int position;
        ItemViewHolder.OfferActionListener clickListener;

        /**
         * ButterKnife.bind runs the binder for the holder's runtime class, which chains to this
         * class's binder, so every bound field is set before any field is read.
         */
        public ItemViewHolder(View view, ItemViewHolder.OfferActionListener clickListener) {
            super(view);
            this.clickListener = clickListener;
            ButterKnife.bind(this, view);
            // The holder is the click listener for the whole item view and passes that view on to
            // onOfferClicked.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            this.clickListener.onOfferClicked(view);
        }

        /**
         * onOfferClicked receives the item view and onSaveClicked the save button; both views
         * carry the holder as their tag.
         */
        public interface OfferActionListener {
            void onOfferClicked(View view);

            void onSaveClicked(View view);
        }
    }
}
