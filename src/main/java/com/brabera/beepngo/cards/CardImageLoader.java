/*
 * Builds Picasso requests for card images by choosing a front or back image URI and attaching
 * placeholders. The cursor paths read named columns and pass them to CardUtils, which picks a
 * custom, retailer or default image. loadUri then adds a loading placeholder and, on error, a
 * default for the card type. The upload paths choose from the upload model's Uris and add only the
 * loading placeholder. One instance per process holds the application context and is reached
 * through getInstance.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.utils.CommonUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringUtils;

import lombok.NonNull;

/** A wrapper around ImageLoader to fetch a card image based on card data. */
public class CardImageLoader {
    /**
     * Created lazily under LOCK; the context from the first call is reduced to its application
     * context, and later contexts are ignored.
     */
    private static CardImageLoader instance;
    private static final Object LOCK = new Object[0];

    private final Context context;

    public static CardImageLoader getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            // Throws a NullPointerException naming the parameter, as well as carrying the @NonNull
            // annotation.
            if (context == null) {
                throw new NullPointerException("context");
            }
            if (instance == null) {
                instance = new CardImageLoader(context);
            }
            return instance;
        }
    }

    private CardImageLoader(Context context) {
        // Keeping only the application context means a caller's activity is not held for the life
        // of the singleton.
        this.context = context.getApplicationContext();
    }

    public RequestCreator loadForCursor(Cursor cursor) {
        return buildRequest(cursor, true);
    }

    public RequestCreator requestForUpload(BaseCardUploadData cardUploadModel) {
        // Upload requests set no error drawable, unlike the cursor requests that go through
        // loadUri.
        return buildUploadRequest(cardUploadModel, true);
    }

    public RequestCreator requestForUploadBack(BaseCardUploadData cardUploadModel) {
        return buildUploadRequest(cardUploadModel, false);
    }

    private RequestCreator buildRequest(Cursor cursor, boolean front) {
        int cardType = CursorUtils.getInt(cursor, "card_type");
        return loadUri(
                frontOrBackUri(cursor, front),
                placeholderRes(front, cardType));
    }

    /**
     * Public so that checkout building makes the same choice. The front reads image_url and the
     * retailer front columns, the back reads the matching back columns, and a missing custom flag
     * counts as false.
     */
    public Uri frontOrBackUri(Cursor cursor, boolean front) {
        return front
                ? CardUtils.chooseFrontImageUriFromString(
                context,
                CursorUtils.getInt(cursor, "card_type"),
                CursorUtils.getBoolean(cursor, "has_custom_front_image", false),
                CursorUtils.getString(cursor, "image_url"),
                CursorUtils.getString(cursor, "retailer_card_image_url"),
                CursorUtils.getString(cursor, "retailer_gift_card_image_url"))
                : CardUtils.chooseBackImageUriFromString(
                context,
                CursorUtils.getInt(cursor, "card_type"),
                CursorUtils.getBoolean(cursor, "has_custom_back_image", false),
                CursorUtils.getString(cursor, "back_image_url"),
                CursorUtils.getString(cursor, "retailer_card_back_image_url"),
                CursorUtils.getString(cursor, "retailer_gift_card_back_image_url"));
    }

    /** Default drawable for the front (by card type) or the back of a card. */
    private static int placeholderRes(boolean front, int cardType) {
        // The back placeholder is the same for every card type.
        return front ? CardUtils.defaultCardImage(cardType) : R.drawable.default_card_back;
    }

    private RequestCreator buildUploadRequest(BaseCardUploadData cardUploadModel, boolean front) {
        Uri uri = front ?
                CardUtils.chooseFrontImageUri(
                        context,
                        cardUploadModel.getCardType(),
                        cardUploadModel.isCustomFrontImage(),
                        cardUploadModel.getImageFile(),
                        cardUploadModel.getRetailerCardImageFile(),
                        cardUploadModel.getRetailerGiftCardImageFile()) :
                CardUtils.chooseBackImageUri(
                        context,
                        cardUploadModel.getCardType(),
                        cardUploadModel.isCustomBackImage(),
                        cardUploadModel.getBackImageFile(),
                        cardUploadModel.getRetailerCardBackImageFile(),
                        cardUploadModel.getRetailerGiftCardBackImageFile());
        ImageLoader imageLoader = ImageLoader.getInstance(context);

        // The chosen Uri goes through CommonUtils.withFileScheme before loading.
        return imageLoader.getPicasso()
                .load(CommonUtils.withFileScheme(uri))
                .placeholder(R.drawable.loading_image);
    }

    private RequestCreator loadUri(Uri uri, int placeholderRes) {
        Picasso loader = ImageLoader.getInstance(context).getPicasso();

        RequestCreator requestCreator;
        // With no URI, the default drawable is loaded directly instead of a request that could
        // only fail.
        if (uri != null) {
            requestCreator = loader
                    .load(CommonUtils.withFileScheme(uri))
                    .placeholder(R.drawable.loading_image)
                    .error(placeholderRes);
        } else {
            requestCreator = loader
                    .load(placeholderRes);
        }
        return requestCreator;
    }

    public void load(Cursor cursor, ImageView view) {
        // Padding and background are cleared so the resized image fills the view.
        view.setPadding(0, 0, 0, 0);
        view.setBackground(null);
        // This always loads the front image, resized to the loader dimensions.
        buildRequest(cursor, true)
                .resizeDimen(R.dimen.loader_card_image_width, R.dimen.loader_card_image_height)
                .into(view);
    }

    /**
     * Reads card_-prefixed column names, unlike buildRequest, so it suits cursors with that
     * layout. A URL comes only from a custom front image: card_front_image_url first, then
     * image_url if that is empty.
     */
    public RequestCreator loadCardImage(Cursor card) {
        String imageUrl = null;
        boolean hasCustomFrontImage = CursorUtils.getBoolean(
                card,
                "card_has_custom_front_image",
                false);

        if (hasCustomFrontImage) {
            imageUrl = CursorUtils.getString(card, "card_front_image_url");
            if (StringUtils.isEmpty(imageUrl)) {
                imageUrl = CursorUtils.getString(card, "image_url");
            }
        }

        int defaultResId = placeholderRes(true, CursorUtils.getInt(card, "card_type"));
        // For example, if the custom flag is false, imageUrl stays null, loadUri gets null and the
        // default drawable for the type is loaded.
        return loadUri(StringUtils.isNotEmpty(imageUrl) ? Uri.parse(imageUrl) : null, defaultResId);
    }
}
