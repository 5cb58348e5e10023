/*
 * Carries an edited card between the local card table, the server and other Android components. An
 * instance is built from a Cursor row or copied from another one, travels as a Parcelable, becomes
 * multipart form fields through getMultiPartParams, and is written back through getContentValues
 * and performDatabaseSave. Fields shared by all card uploads come from BaseCardUploadData; this
 * class adds the server id, verification state, timestamp and image flags.
 */
package com.brabera.beepngo.protocol;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted to server when card is altered.
 */
public class UpdateCardUploadData extends BaseCardUploadData {
    /**
     * Server-side id from the server_id column; getMultiPartParams calls toString on it, so it
     * must be non-null before the params are built.
     */
    private String id;

    private boolean retailerVerified;

    /**
     * Must hold a value before getMultiPartParams or writeToParcel run, since both unbox it.
     */
    private Long updatedAt;

    /**
     * True when the row's card_sync_status is 1; getContentValues then writes a created time,
     * while any other card gets its status set to 2.
     */
    private boolean isLocalCard;

    private boolean isManualEntry;

    private boolean hasCustomFrontImage;

    private boolean hasCustomBackImage;

    public void setRetailerVerified(boolean retailerVerified) {
        this.retailerVerified = retailerVerified;
    }

    public boolean isRetailerVerified() {
        return this.retailerVerified;
    }

    public boolean isLocalCard() {
        return isLocalCard;
    }

    public boolean isManualEntry() {
        return isManualEntry;
    }

    /**
     * The base class reads its columns first, then this class reads its own by name; only a
     * card_source of exactly "manual" marks a manual entry.
     */
    public UpdateCardUploadData(Cursor cursor) {
        super(cursor);
        id = CursorUtils.getString(cursor, "server_id");
        retailerVerified = CursorUtils.getBoolean(cursor, "retailer_verified");
        updatedAt = CursorUtils.getLong(cursor, "updated");
        isLocalCard = CursorUtils.getInt(cursor, "card_sync_status") == 1;
        isManualEntry = "manual".equals(CursorUtils.getString(cursor, "card_source"));
        hasCustomFrontImage = CursorUtils.getBoolean(cursor, "has_custom_front_image");
        hasCustomBackImage = CursorUtils.getBoolean(cursor, "has_custom_back_image");
    }

    public UpdateCardUploadData(UpdateCardUploadData from) {
        super(from);
        id = from.id;
        updatedAt = from.updatedAt;
        retailerVerified = from.retailerVerified;
        isLocalCard = from.isLocalCard;
        isManualEntry = from.isManualEntry;
        hasCustomBackImage = from.hasCustomBackImage;
        hasCustomFrontImage = from.hasCustomFrontImage;
    }

    @Override
    public Map<String, String> getMultiPartParams() {
        Map<String, String> result = new HashMap<String, String>(20);
        addCommonFieldsToMultiPartMap(result);

        // A missing image file sends a reset flag for that side; for example, a card with only a
        // back file sends resetFrontImage=true.
        result.put("id", this.id.toString());
        if (this.getImageFile() == null) {
            result.put("resetFrontImage", Boolean.TRUE.toString());
        }
        if (this.getBackImageFile() == null) {
            result.put("resetBackImage", Boolean.TRUE.toString());
        }

        result.put("updateAt", Long.toString(this.updatedAt));
        // Verification is requested only for an unverified member card that has a retailer id and
        // is not set to skip it; for example, unverified, retailer id "r1", member card, no skip
        // gives "true", and any failing term gives "false".
        result.put("verifyRetailer",
                Boolean.toString(!retailerVerified && !TextUtils.isEmpty(getRetailerId())
                        && isMemberCard() && !isSkipVerification()));

        return result;
    }

    // Parcelable support
    // -------------------------------------------------------------------------------------------------

    private UpdateCardUploadData(Parcel in) {
        // Reads the base fields first, then this class's values in exactly the order writeToParcel
        // writes them; changing one side alone misreads every later value.
        super(in);
        this.id = in.readString();
        this.retailerVerified = in.readByte() != 0;
        this.updatedAt = in.readLong();
        this.isLocalCard = in.readByte() != 0;
        this.isManualEntry = in.readByte() != 0;
        this.hasCustomFrontImage = in.readByte() != 0;
        this.hasCustomBackImage = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.id);
        out.writeByte((byte) (this.retailerVerified ? 1 : 0));
        out.writeLong(this.updatedAt);
        out.writeByte((byte) (this.isLocalCard ? 1 : 0));
        out.writeByte((byte) (this.isManualEntry ? 1 : 0));
        out.writeByte((byte) (this.hasCustomFrontImage ? 1 : 0));
        out.writeByte((byte) (this.hasCustomBackImage ? 1 : 0));
    }

    public static final Parcelable.Creator<UpdateCardUploadData> CREATOR =
            new Parcelable.Creator<UpdateCardUploadData>() {
                public UpdateCardUploadData createFromParcel(Parcel in) {
                    return new UpdateCardUploadData(in);
                }

                public UpdateCardUploadData[] newArray(int size) {
                    return new UpdateCardUploadData[size];
                }
            };

    @Override
    protected ContentValues getContentValues(final ContentResolver contentResolver) {
        ContentValues values = super.getContentValues(contentResolver);

        values.put("updated", updatedAt);
        values.put("server_id", id);
        if (isLocalCard) {
            values.put("created", updatedAt);
        } else {
            values.put("card_sync_status", 2);
        }

        return values;
    }

    @Override
    protected void performDatabaseSave(final ContentResolver cr, final ContentValues values) {
        // With no local row id the values go through an insert-or-update URI and the new row id is
        // parsed from the returned URI; otherwise the existing row is updated by id.
        if (getLocalId() == null) {
            Uri resultUri =
                    cr.insert(BeepNGoProviderContract.withInsertOrUpdate(CardTable.CONTENT_URI), values);
            if (resultUri != null) {
                setLocalId(ContentUris.parseId(resultUri));
            }
        } else {
            cr.update(ContentUris.withAppendedId(CardTable.CONTENT_URI, getLocalId()), values, null, null);
        }
    }
}
