package com.brabera.beepngo.protocol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit.mime.TypedFile;

/**
 * Container for card data and card image files, for member and gift cards.
 */
public abstract class BaseCardUploadData implements Parcelable {

    /**
     * The custom-image and editable flags are derived from these Uris and the card type. The
     * setters below keep them in step, so assign the Uris only through those setters.
     */
    private Uri imageFile;
    private Uri backImageFile;
    private String cardName;
    private String cardNumber;
    private int cardColor;
    private int cardType;
    private String retailerName;
    private String retailerId;
    private String currency;
    private String pinCode;
    private String expiryMonth;
    private String expiryYear;
    private String notes;
    private String barcodeType;
    private String barcodeData;
    private String cardSource;
    private String imageAttrs;
    private double amount;
    private boolean giftCard;
    private boolean customFrontImage;
    private boolean customBackImage;
    private boolean skipVerification;
    /**
     * Null until set or loaded from a row. The two Long IDs stay nullable through parcels by way
     * of a presence byte.
     */
    private Long localId;
    private Long localRetailerId;
    private Uri retailerCardImageFile;
    private Uri retailerCardBackImageFile;
    private Uri retailerGiftCardImageFile;
    private Uri retailerGiftCardBackImageFile;
    private boolean frontImageEditable;
    private boolean backImageEditable;

    /**
     * Get local Uri pointing to the front card image.
     *
     * @return Local Uri pointing to the front card image.
     */
    public Uri getImageFile() {
        return imageFile;
    }

    /**
     * Get local Uri pointing to the back card image.
     *
     * @return Local Uri pointing to the back card image.
     */
    public Uri getBackImageFile() {
        return backImageFile;
    }

    /**
     * Set the card name that is displayed for this card.
     *
     * @param cardName Local name of the card.
     */
    public void setCardName(final String cardName) {
        this.cardName = cardName;
    }

    /**
     * Returns the card name that is displayed for this card.
     *
     * @return Local name of the card.
     */
    public String getCardName() {
        return cardName;
    }

    /**
     * Returns the card number.
     *
     * @return String containing the card number. Null if not provided.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Set gift-card mode.
     *
     * @param giftCard true if this is a gift card, false otherwise.
     */
    public void setGiftCard(final boolean giftCard) {
        this.giftCard = giftCard;
    }

    /**
     * Gift card mode enabled?
     *
     * @return true if this is a gift-card, false otherwise.
     */
    public boolean isGiftCard() {
        return this.giftCard;
    }

    /**
     * Set user friendly name of retailer.
     *
     * @param retailerName user friendly name of retailer
     */
    public void setRetailerName(final String retailerName) {
        this.retailerName = retailerName;
    }

    /**
     * Get user friendly name of retailer.
     *
     * @return user friendly name of retailer
     */
    public String getRetailerName() {
        return this.retailerName;
    }

    /**
     * Set server ID of retailer.
     *
     * @param retailerId server ID of retailer
     */
    public void setRetailerId(final String retailerId) {
        this.retailerId = retailerId;
    }

    /**
     * Get server ID of retailer.
     *
     * @return server ID of retailer
     */
    public String getRetailerId() {
        return this.retailerId;
    }

    /**
     * Set PIN code of Gift Card.
     *
     * @param pinCode PIN code text.
     */
    public void setPinCode(final String pinCode) {
        this.pinCode = pinCode;
    }

    /**
     * Get PIN code of Gift Card.
     *
     * @return PIN code text.
     */
    public String getPinCode() { return this.pinCode; }

    /**
     * Set expiry month.
     *
     * @param expiryMonth the expiry month
     */
    public void setExpiryMonth(final String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    /**
     * Get expiry month.
     *
     * @return the expiry month
     */
    public String getExpiryMonth() { return this.expiryMonth; }

    /**
     * Set expiry year.
     *
     * @param expiryYear the expiry year
     */
    public void setExpiryYear(final String expiryYear) {
        this.expiryYear = expiryYear;
    }

    /**
     * Get expiry year.
     *
     * @return the expiry year
     */
    public String getExpiryYear() { return this.expiryYear; }

    /**
     * Set currency code the gift card is denominated in.
     *
     * @param currency Currency identification string.
     */
    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    /**
     * Get currency code the gift card is denominated in.
     *
     * @return Currency identification string.
     */
    public String getCurrency() {
        return this.currency;
    }

    /**
     * Set amount the gift card is worth.
     *
     * @param amount amount in local currency that this gift card is worth.
     */
    public void setAmount(final double amount) {
        this.amount = amount;
    }

    /**
     * Get amount the gift card is worth.
     *
     * @return amount in local currency that this gift card is worth.
     */
    public double getAmount() {
        return this.amount;
    }

    /**
     * Set user notes about card.
     *
     * <p/>
     * Optional field.
     *
     * @param notes user notes about card.
     */
    public void setNotes(final String notes) {
        this.notes = notes;
    }

    /**
     * Return user notes about card.
     *
     * <p/>
     * Optional field.
     *
     * @return user notes about card.
     */
    public String getNotes() {
        return this.notes;
    }

    /**
     * Returns the barcode data.
     *
     * @return String containing barcode data. May be empty or null.
     */
    public String getBarcodeData() {
        return this.barcodeData;
    }

    /**
     * Set type of barcode that this card uses.
     *
     * <p/>
     * May be empty or null.
     *
     * @param barcodeType type of barcode this card uses
     */
    public void setBarcodeType(final String barcodeType) {
        this.barcodeType = barcodeType;
    }

    /**
     * Return type of barcode that this card uses.
     *
     * <p/>
     * May be empty or null.
     *
     * @return type of barcode this card uses.
     */
    public String getBarcodeType() {
        return this.barcodeType;
    }

    /**
     * Set card source of card.
     *
     * <p/>
     * If not set, "manual" is sent when uploading.
     *
     * @param cardSource source of card
     */
    public void setCardSource(final String cardSource) {
        this.cardSource = cardSource;
    }

    /**
     * Obtain source of card.
     *
     * @return source of card
     */
    public String getCardSource() {
        return this.cardSource;
    }

    /**
     * Get type of card this card was created as.
     *
     * @return type of card this card was created as.
     */
    public int getCardType() {
        return cardType;
    }

    /**
     * Card has a custom front image.
     *
     * @return Has custom front image
     */
    public boolean isCustomFrontImage() {
        return customFrontImage;
    }

    /**
     * Card has a custom back image.
     *
     * @return Has custom back image
     */
    public boolean isCustomBackImage() {
        return customBackImage;
    }

    /**
     * Check if the front image is known to be editable.
     *
     * <p/>
     * The front image is editable if it is set and is not the retailer's image.
     *
     * @return {@code true} if front image is known to be editable
     */
    public boolean isFrontImageEditable() {
        return frontImageEditable;
    }

    /**
     * Check if the back image is known to be editable.
     *
     * <p/>
     * The back image is editable if it is set and is not the retailer's image.
     *
     * @return {@code true} if the back image is known to be editable
     */
    public boolean isBackImageEditable() {
        return backImageEditable;
    }

    /**
     * Special condition for the case when a card is saved without verification.
     *
     * <p/>
     * Changing the card number or barcode data resets this flag.
     *
     * @return Whether verification for this card should be skipped
     */
    public boolean isSkipVerification() {
        return skipVerification;
    }

    /**
     * Set if we should skip server-side verification of card.
     *
     * @param skipVerification True if the card should not be verified.
     */
    public void setSkipVerification(final boolean skipVerification) {
        this.skipVerification = skipVerification;
    }

    /**
     * Associate this upload data with a corresponding local database Row.
     *
     * @param localId Local database row Id for the card.
     */
    public void setLocalId(final Long localId) {
        this.localId = localId;
    }

    /**
     * The local database row Id for this card.
     *
     * @return The local database row Id for this card.
     */
    public Long getLocalId() {
        return localId;
    }

    /**
     * @param localRetailerId Local row id for the retailer.
     */
    public void setLocalRetailerId(final Long localRetailerId) {
        this.localRetailerId = localRetailerId;
    }

    /**
     * @return Local row id for the retailer.
     */
    public Long getLocalRetailerId() {
        return localRetailerId;
    }

    /**
     * Uri of downloaded front card image for member card.
     *
     * @return Uri of downloaded front card image for member card.
     */
    public Uri getRetailerCardImageFile() {
        return retailerCardImageFile;
    }

    /**
     * Uri of downloaded back card image for member card.
     *
     * @return Uri of downloaded back card image for member card.
     */
    public Uri getRetailerCardBackImageFile() {
        return retailerCardBackImageFile;
    }

    /**
     * Uri of downloaded front card image for a gift card.
     *
     * @return Uri of downloaded front card image for a gift card.
     */
    public Uri getRetailerGiftCardImageFile() {
        return retailerGiftCardImageFile;
    }

    /**
     * Uri of downloaded back card image for a gift card.
     *
     * @return Uri of downloaded back card image for a gift card.
     */
    public Uri getRetailerGiftCardBackImageFile() {
        return retailerGiftCardBackImageFile;
    }

    /**
     * Creates empty card upload data.
     */
    protected BaseCardUploadData() {
    }

    /**
     * Sets values from the supplied card upload data on the new object.
     *
     * @param copy the card upload data to copy from
     */
    protected BaseCardUploadData(BaseCardUploadData copy) {
        this.imageFile = copy.imageFile;
        this.backImageFile = copy.backImageFile;
        this.cardName = copy.cardName;
        this.cardNumber = copy.cardNumber;
        this.cardColor = copy.cardColor;
        this.giftCard = copy.giftCard;
        this.retailerName = copy.retailerName;
        this.retailerId = copy.retailerId;
        this.pinCode = copy.pinCode;
        this.expiryMonth = copy.expiryMonth;
        this.expiryYear = copy.expiryYear;
        this.currency = copy.currency;
        this.amount = copy.amount;
        this.imageAttrs = copy.imageAttrs;
        this.notes = copy.notes;
        this.barcodeData = copy.barcodeData;
        this.barcodeType = copy.barcodeType;
        this.cardSource = copy.cardSource;
        this.cardType = copy.cardType;
        this.localId = copy.localId;
        this.localRetailerId = copy.localRetailerId;
        this.customFrontImage = copy.customFrontImage;
        this.customBackImage = copy.customBackImage;
        this.retailerCardImageFile = copy.retailerCardImageFile;
        this.retailerCardBackImageFile = copy.retailerCardBackImageFile;
        this.retailerGiftCardImageFile = copy.retailerGiftCardImageFile;
        this.retailerGiftCardBackImageFile = copy.retailerGiftCardBackImageFile;
        this.frontImageEditable = copy.frontImageEditable;
        this.backImageEditable = copy.backImageEditable;
        this.skipVerification = copy.skipVerification;
    }

    /**
     * Load card upload data from a Parcel.
     */
    protected BaseCardUploadData(Parcel in) {
        // Read order must match writeToParcel field for field; moving, adding or dropping one read
        // shifts every later value. The class's own loader is needed to rebuild the Uri
        // parcelables.
        ClassLoader cl = getClass().getClassLoader();
        imageFile = in.readParcelable(cl);
        backImageFile = in.readParcelable(cl);
        cardName = in.readString();
        cardNumber = in.readString();
        cardColor = in.readInt();
        cardType = in.readInt();
        retailerName = in.readString();
        retailerId = in.readString();
        imageAttrs = in.readString();
        notes = in.readString();
        barcodeData = in.readString();
        barcodeType = in.readString();
        cardSource = in.readString();
        giftCard = (in.readByte() != 0);
        // The gift-card block is present in the parcel only when the flag byte is non-zero.
        // Otherwise these fields keep their defaults: null strings and 0.0 amount.
        if (giftCard) {
            pinCode = in.readString();
            expiryMonth = in.readString();
            expiryYear = in.readString();
            currency = in.readString();
            amount = in.readDouble();
        }
        // Each nullable Long is a presence byte followed by a long only when the byte is 1. It
        // must be read through the matching helper.
        localId = readConditionalLong(in);
        localRetailerId = readConditionalLong(in);
        customFrontImage = in.readByte() != 0;
        customBackImage = in.readByte() != 0;
        retailerCardImageFile = in.readParcelable(cl);
        retailerCardBackImageFile = in.readParcelable(cl);
        retailerGiftCardImageFile = in.readParcelable(cl);
        retailerGiftCardBackImageFile = in.readParcelable(cl);
        frontImageEditable = in.readByte() != 0;
        backImageEditable = in.readByte() != 0;
        skipVerification = in.readByte() != 0;
    }

    // Card type 1 is a member card, 2 is a gift card.
    private boolean isCustomImage(boolean front) {
        // True when either the user's image or the retailer image for this side and card type
        // exists. For a card type other than 1 or 2, only the user's image counts.
        Uri imageFile;
        Uri retailerImageFile;
        if (front) {
            imageFile = this.imageFile;
            if (cardType == 1) {
                retailerImageFile = retailerCardImageFile;
            } else if (cardType == 2) {
                retailerImageFile = retailerGiftCardImageFile;
            } else {
                retailerImageFile = null;
            }
        } else {
            imageFile = backImageFile;
            if (cardType == 1) {
                retailerImageFile = retailerCardBackImageFile;
            } else if (cardType == 2) {
                retailerImageFile = retailerGiftCardBackImageFile;
            } else {
                retailerImageFile = null;
            }
        }
        return (imageFile != null) || (retailerImageFile != null);
    }

    /**
     * False when no user image is set. When a retailer image exists, the user image is editable
     * only if it differs both from that Uri and from that Uri with the query parameter
     * bngCardImage=true appended. That appended form counts as the same downloaded retailer image.
     */
    private boolean isImageEditable(boolean front) {
        Uri imageFile;
        Uri retailerImageFile;
        if (front) {
            imageFile = this.imageFile;
            if (cardType == 1) {
                retailerImageFile = retailerCardImageFile;
            } else if (cardType == 2) {
                retailerImageFile = retailerGiftCardImageFile;
            } else {
                retailerImageFile = null;
            }
        } else {
            imageFile = backImageFile;
            if (cardType == 1) {
                retailerImageFile = retailerCardBackImageFile;
            } else if (cardType == 2) {
                retailerImageFile = retailerGiftCardBackImageFile;
            } else {
                retailerImageFile = null;
            }
        }
        // With no retailer image for this side and type, any set image is editable.
        if (imageFile == null) {
            return false;
        }
        if (retailerImageFile != null) {
            Uri downloadedUri = retailerImageFile.buildUpon().
                    appendQueryParameter("bngCardImage", "true").
                    build();
            return !imageFile.equals(retailerImageFile) && !imageFile.equals(downloadedUri);
        }
        return true;
    }

    /**
     * Set Card ID for this card.
     *
     * <p/>
     * The card number is the ID given on the card to uniquely identify it.
     * Changing it resets the skip-verification flag.
     *
     * May be empty or null.
     *
     * @param cardNumber Card identification data.
     */
    public void setCardNumber(final String cardNumber) {
        // The skip-verification flag is cleared only inside this branch, so calling with a value
        // that passes the check leaves it untouched.
        if (!StringUtils.equals(cardNumber, this.cardNumber)) {
            this.cardNumber = cardNumber;
            skipVerification = false;
        }
    }

    /**
     * Set the barcode data for this card.
     *
     * <p/>
     * Changing it resets the skip-verification flag.
     * May be empty or null.
     *
     * @param barcodeData Barcode identification data.
     */
    public void setBarcodeData(final String barcodeData) {
        // The same flag-clearing rule applies here as for the card number.
        if (!StringUtils.equals(barcodeData, this.barcodeData)) {
            this.barcodeData = barcodeData;
            skipVerification = false;
        }
    }

    /**
     * Set the card type.
     *
     * @param cardType Card type to set; 1 for a member card, 2 for a gift card.
     */
    public void setCardType(final int cardType) {
        // Card type selects which retailer images apply, so all four derived flags are recomputed
        // here. Setting the type before or after the image Uris gives the same result.
        this.cardType = cardType;
        this.customFrontImage = isCustomImage(true);
        this.customBackImage = isCustomImage(false);
        this.frontImageEditable = isImageEditable(true);
        this.backImageEditable = isImageEditable(false);
    }

    protected boolean isMemberCard() {
        return cardType == 1;
    }

    /**
     * Sets the front image file for this card.
     *
     * @param imageFile Front image file for this card.
     */
    public void setImageFile(final Uri imageFile) {
        // Each image setter recomputes only the flags for its own side. The retailer member and
        // gift setters recompute even when the current card type would not use that image.
        this.imageFile = imageFile;
        this.customFrontImage = isCustomImage(true);
        this.frontImageEditable = isImageEditable(true);
    }

    /**
     * Sets the back image file for this card.
     *
     * @param imageFile Back image file for this card.
     */
    public void setBackImageFile(final Uri imageFile) {
        this.backImageFile = imageFile;
        this.customBackImage = isCustomImage(false);
        this.backImageEditable = isImageEditable(false);
    }

    /**
     * Set the Uri of the downloaded front card image.
     *
     * @param imageFile Downloaded front image file for this card.
     */
    public void setRetailerCardImageFile(final Uri imageFile) {
        retailerCardImageFile = imageFile;
        this.customFrontImage = isCustomImage(true);
        this.frontImageEditable = isImageEditable(true);
    }

    /**
     * Set the Uri of the downloaded back card image.
     *
     * @param imageFile Downloaded back image file for this card.
     */
    public void setRetailerCardBackImageFile(final Uri imageFile) {
        retailerCardBackImageFile = imageFile;
        this.customBackImage = isCustomImage(false);
        this.backImageEditable = isImageEditable(false);
    }

    /**
     * Set the Uri of the downloaded front card image for a gift card.
     *
     * @param imageFile Downloaded front image file for this card.
     */
    public void setRetailerGiftCardImageFile(final Uri imageFile) {
        retailerGiftCardImageFile = imageFile;
        this.customFrontImage = isCustomImage(true);
        this.frontImageEditable = isImageEditable(true);
    }

    /**
     * Set the Uri of the downloaded back card image for a gift card.
     *
     * @param imageFile Downloaded back image file for this card.
     */
    public void setRetailerGiftCardBackImageFile(final Uri imageFile) {
        retailerGiftCardBackImageFile = imageFile;
        this.customBackImage = isCustomImage(false);
        this.backImageEditable = isImageEditable(false);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written; the images travel as Uri values only.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(imageFile, flags);
        out.writeParcelable(backImageFile, flags);
        out.writeString(cardName);
        out.writeString(cardNumber);
        out.writeInt(cardColor);
        out.writeInt(cardType);
        out.writeString(retailerName);
        out.writeString(retailerId);
        out.writeString(imageAttrs);
        out.writeString(notes);
        out.writeString(barcodeData);
        out.writeString(barcodeType);
        out.writeString(cardSource);
        out.writeByte((byte) (giftCard ? 1 : 0));
        // The gift-card fields are written only for gift cards, so values set on a non-gift card
        // are lost after a parcel round trip.
        if (giftCard) {
            out.writeString(pinCode);
            out.writeString(expiryMonth);
            out.writeString(expiryYear);
            out.writeString(currency);
            out.writeDouble(amount);
        }
        writeConditionalLong(out, localId);
        writeConditionalLong(out, localRetailerId);
        out.writeByte((byte) (customFrontImage ? 1 : 0));
        out.writeByte((byte) (customBackImage ? 1 : 0));
        out.writeParcelable(retailerCardImageFile, flags);
        out.writeParcelable(retailerCardBackImageFile, flags);
        out.writeParcelable(retailerGiftCardImageFile, flags);
        out.writeParcelable(retailerGiftCardBackImageFile, flags);
        out.writeByte((byte) (frontImageEditable ? 1 : 0));
        out.writeByte((byte) (backImageEditable ? 1 : 0));
        out.writeByte((byte) (skipVerification ? 1 : 0));
    }

    /**
     * A null value costs one 0 byte. A non-null value is a 1 byte followed by eight bytes of long.
     */
    private void writeConditionalLong(final Parcel out, final Long value) {
        out.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            out.writeLong(value);
        }
    }

    private Long readConditionalLong(final Parcel in) {
        return in.readByte() != 0 ? in.readLong() : null;
    }

    /**
     * Listener for saving upload data to the database.
     */
    public interface OnSavedToDatabaseListener {
        void onSavedToDatabase(BaseCardUploadData data, ContentValues values);
        void onPostSavedToDatabase(BaseCardUploadData data, ContentValues values);
    }

    /**
     * Save this data object to the local wallet.
     *
     * @param cr Content resolver to use for performing save.
     * @param listener Optional listener for callback after save complete.
     */
    public void saveToDatabase(final ContentResolver cr, final OnSavedToDatabaseListener listener) {
        // The lookups and the save run off the main thread. onSavedToDatabase is called on that
        // worker thread, and onPostSavedToDatabase is called on the main thread afterwards. The
        // thread pool executor lets this run alongside other tasks rather than queue behind them.
        new AsyncTask<Void, Void, ContentValues>() {
            @Override
            protected ContentValues doInBackground(final Void... voids) {
                final ContentValues cv = getContentValues(cr);
                performDatabaseSave(cr, cv);
                if (listener != null) {
                    listener.onSavedToDatabase(BaseCardUploadData.this, cv);
                }
                return cv;
            }

            @Override
            protected void onPostExecute(final ContentValues cv) {
                if (listener != null) {
                    listener.onPostSavedToDatabase(BaseCardUploadData.this, cv);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Called on the worker thread with the values built just before.
     */
    protected abstract void performDatabaseSave(final ContentResolver cr, final ContentValues cv);

    /**
     * Create a {@link ContentValues} object used for saving card to
     * wallet database.
     *
     * @param resolver Content resolver for performing relational data lookups.
     * @return card data to save to database.
     */
    protected ContentValues getContentValues(final ContentResolver resolver) {
        // Runs a content resolver query when the retailer needs resolving, so it must not be
        // called on the main thread.
        final ContentValues cv = new ContentValues();
        cv.put("card_name", cardName);
        cv.put("card_number", cardNumber);
        cv.put("card_color", cardColor);
        cv.put("image_attrs", imageAttrs);
        cv.put("image_url", imageFile == null ? null : imageFile.toString());
        cv.put("back_image_url", backImageFile == null ? null : backImageFile.toString());
        cv.put("barcode_data", barcodeData);
        cv.put("barcode_type", barcodeType);
        cv.put("card_source", cardSource);
        cv.put("retailer_name", retailerName);
        // The resolved local retailer ID is stored back into the field. Later calls reuse it and
        // skip the query. An empty or null server ID leaves the field null.
        if (localRetailerId == null && !TextUtils.isEmpty(retailerId)) {
            localRetailerId = performRelationalIdLookup(resolver,
                    BeepNGoProviderContract.RetailerTable.CONTENT_URI,
                    "server_id=?",
                    new String[] { retailerId });
        }
        // NOTE: put value as NULL if the retailer Id is null or empty; otherwise retrieve
        // local ID from server ID in Retailer table.
        cv.put("retailer_id", localRetailerId); // NULL if localRetailerId is null
        cv.put("card_type", cardType);
        cv.put("notes", notes);
        cv.put("is_giftcard", giftCard);
        // Non-gift cards write explicit nulls so that an update clears any gift values a row had
        // before, instead of leaving them in place.
        if (giftCard) {
            cv.put("pin_text", pinCode);
            cv.put("expiry_month", expiryMonth);
            cv.put("expiry_year", expiryYear);
            cv.put("amount", amount);
            cv.put("currency_code", currency);
        } else {
            cv.putNull("pin_text");
            cv.putNull("expiry_month");
            cv.putNull("expiry_year");
            cv.putNull("amount");
            cv.putNull("currency_code");
        }
        // The stored custom-image flags are the derived ones, not read back from any column.
        cv.put("has_custom_front_image", customFrontImage);
        cv.put("has_custom_back_image", customBackImage);
        cv.put("skip_verification", skipVerification);
        return cv;
    }

    /**
     * Look up the ID of the local database row matching the selection given.
     *
     * @param resolver Content resolver for performing lookup.
     * @param lookupUri Uri for the table to perform the lookup from.
     * @param selection Conditional select statement for lookup.
     * @param selectionArgs Arguments for conditional select statement.
     * @return Id field for local database row; may be null.
     */
    protected Long performRelationalIdLookup(final ContentResolver resolver,
            final Uri lookupUri, final String selection, final String[] selectionArgs) {
        // Only the first matching row is used. A null cursor or an empty result yields null.
        Long localId = null;
        Cursor lookup = resolver.query(lookupUri, new String[] { "_id" },
                selection, selectionArgs, null);

        if (lookup != null) {
            if (lookup.moveToFirst()) {
                localId = lookup.getLong(0);
            }
            lookup.close();
        }

        return localId;
    }

    /**
     * Load card data from database cursor to create card upload data object.
     *
     * @param cursor Data to turn into CardUploadData object.
     */
    protected BaseCardUploadData(final Cursor cursor) {
        // An empty or null stored URL becomes a null Uri, never an empty Uri.
        String imageFileUrl = CursorUtils.getString(cursor, "image_url");
        imageFile = TextUtils.isEmpty(imageFileUrl) ? null : Uri.parse(imageFileUrl);
        String backImageFileUrl = CursorUtils.getString(cursor, "back_image_url");
        backImageFile = TextUtils.isEmpty(backImageFileUrl) ? null : Uri.parse(backImageFileUrl);
        cardName = CursorUtils.getString(cursor, "card_name");
        cardNumber = CursorUtils.getString(cursor, "card_number");
        // The gift-card flag comes from card_type being 2, not from the is_giftcard column written
        // by getContentValues.
        cardType = CursorUtils.getInt(cursor, "card_type");
        cardColor = CursorUtils.getInt(cursor, "card_color");
        giftCard = CursorUtils.getInt(cursor, "card_type") == 2;
        // The name from retailer_rec_name wins. The card's own retailer_name is only a fallback
        // when that one is empty or null.
        retailerName = CursorUtils.getString(cursor, "retailer_rec_name");
        if (TextUtils.isEmpty(retailerName)) {
            retailerName = CursorUtils.getString(cursor, "retailer_name");
        }
        retailerId = CursorUtils.getString(cursor, "retailer_server_id");
        pinCode = CursorUtils.getString(cursor, "pin_text");
        expiryMonth = CursorUtils.getString(cursor, "expiry_month");
        expiryYear = CursorUtils.getString(cursor, "expiry_year");
        currency = CursorUtils.getString(cursor, "currency_code");
        amount = CursorUtils.getDouble(cursor, "amount");
        imageAttrs = CursorUtils.getString(cursor, "image_attrs");
        notes = CursorUtils.getString(cursor, "notes");
        barcodeData = CursorUtils.getString(cursor, "barcode_data");
        barcodeType = CursorUtils.getString(cursor, "barcode_type");
        cardSource = CursorUtils.getString(cursor, "card_source");
        localId = CursorUtils.getLong(cursor, "_id");
        localRetailerId = CursorUtils.getLong(cursor, "retailer_id");
        // NOTE: will set filenames to null if the download path is null or empty string.
        String cardImageUrl = CursorUtils.getString(cursor, "retailer_card_image_url");
        retailerCardImageFile = TextUtils.isEmpty(cardImageUrl) ? null : Uri.parse(cardImageUrl);
        String backCardImageUrl = CursorUtils.getString(cursor, "retailer_card_back_image_url");
        retailerCardBackImageFile = TextUtils.isEmpty(backCardImageUrl) ? null : Uri.parse(backCardImageUrl);
        String giftCardImageUrl = CursorUtils.getString(cursor, "retailer_gift_card_image_url");
        retailerGiftCardImageFile = TextUtils.isEmpty(giftCardImageUrl) ? null : Uri.parse(giftCardImageUrl);
        String giftCardBackImageUrl = CursorUtils.getString(cursor, "retailer_gift_card_back_image_url");
        retailerGiftCardBackImageFile = TextUtils.isEmpty(giftCardBackImageUrl) ? null : Uri.parse(giftCardBackImageUrl);
        // The custom-image flags are taken as stored, not recomputed. The editable flags below are
        // recomputed and must stay after all image Uris and the card type are loaded.
        customFrontImage = CursorUtils.getBoolean(cursor, "has_custom_front_image");
        customBackImage = CursorUtils.getBoolean(cursor, "has_custom_back_image");
        frontImageEditable = isImageEditable(true);
        backImageEditable = isImageEditable(false);
        // Any card that is not a member card is always treated as skipping verification, whatever
        // the stored column says.
        skipVerification = !isMemberCard() || CursorUtils.getBoolean(cursor, "skip_verification");
    }

    /**
     * cardNumber, and for gift cards currency, must be non-null here. They are converted with
     * toString directly instead of going through addToMapSafe. The amount is always sent for gift
     * cards, even when it is 0.0.
     */
    protected void addCommonFieldsToMultiPartMap(final Map<String, String> paramsMap) {
        addToMapSafe(paramsMap, "cardName", cardName);
        addToMapSafe(paramsMap, "retailerName", retailerName);
        addToMapSafe(paramsMap, "retailerId", retailerId);
        addToMapSafe(paramsMap, "cardColor", cardColor);
        addToMapSafe(paramsMap, "imageAttrs", imageAttrs);
        final boolean isGiftCard = Boolean.TRUE.equals(giftCard);
        addToMapSafe(paramsMap, "giftCard", isGiftCard);
        if (isGiftCard) {
            paramsMap.put("amount", Double.toString(amount));
            paramsMap.put("currency", currency.toString());
            addToMapSafe(paramsMap, "pinCode", pinCode);
            addToMapSafe(paramsMap, "expiryMonth", expiryMonth);
            addToMapSafe(paramsMap, "expiryYear", expiryYear);
        }
        paramsMap.put("cardNumber", cardNumber.toString());
        addToMapSafe(paramsMap, "barcodeType", barcodeType);
        addToMapSafe(paramsMap, "barcodeData", barcodeData);

        addToMapSafe(paramsMap, "cardSource", StringUtils.defaultIfBlank(cardSource, "manual"));
        addToMapSafe(paramsMap, "notes", notes);
        // verifyRetailer is sent only as false. For a member card that is not skipping
        // verification, the key is left out entirely.
        if (skipVerification || !isMemberCard()) {
            addToMapSafe(paramsMap, "verifyRetailer", Boolean.FALSE);
        }
    }

    /**
     * Put the string form of a value to a map.
     *
     * Method does null check to avoid unwanted values in the map.
     *
     * @param params Map of multi-part parameters for API call.
     * @param name Key for value lookup.
     * @param value Value to save in map.
     * @return true if value added to params, false if not.
     */
    protected boolean addToMapSafe(final Map<String, String> params, final String name, final Object value) {
        // A null value leaves the key absent rather than adding the text "null". An empty string
        // is still added.
        boolean ret = false;
        if (value != null) {
            params.put(name, value.toString());
            ret = true;
        }
        return ret;
    }

    /**
     * Create a map of the multi-part parameter names and values for this entity.
     *
     * @return Map of multi-part parameter names to their values.
     */
    public abstract Map<String, String> getMultiPartParams();

    /**
     * Get front image file.
     *
     * @return File object for front image file.
     */
    public File getFrontImageFileObject() {
        return getFileObjectFromUri(imageFile);
    }

    /**
     * Get back image file.
     *
     * @return File object for back image file.
     */
    public File getBackImageFileObject() {
        return getFileObjectFromUri(backImageFile);
    }

    /**
     * Only scheme-less or file-scheme Uris with a path are turned into files. For example, a
     * content Uri returns null. A missing, empty or non-regular file also returns null, because
     * its length is 0 or it is not a file.
     */
    private File getFileObjectFromUri(final Uri fileUri) {
        File retVal = null;
        if (fileUri != null) {
            if (!TextUtils.isEmpty(fileUri.getPath())) {
                if (TextUtils.isEmpty(fileUri.getScheme()) || "file".equals(fileUri.getScheme())) {
                    final File f = new File(fileUri.getPath());
                    if (f.length() > 0 && f.isFile()) {
                        retVal = f;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Convert the {@link File} object into a {@link TypedFile} object.
     *
     * @param file file to convert into a typed file object.
     * @return typed file object representing the file.
     */
    public static TypedFile getTypedFile(final File file) {
        // The MIME type is guessed from the file name only. An unknown extension falls back to
        // application/octet-stream, and a null file gives a null result.
        TypedFile typedFile = null;
        if (file != null) {
            String mimeType;
            String guessFileType = URLConnection.guessContentTypeFromName(file.getPath());
            if (TextUtils.isEmpty(guessFileType)) {
                mimeType = "application/octet-stream";
            } else {
                mimeType = guessFileType;
            }
            typedFile = new TypedFile(mimeType, file);
        }
        return typedFile;
    }
}
