/*
 * Represents a card created on the device, overriding the content-values and save hooks of
 * BaseCardUploadData. It stores the card in the local card table through a ContentResolver and
 * builds the multipart fields for uploadCard. It also travels between Android components as a
 * Parcelable. Beyond the shared card fields, it adds a creation time in seconds and marks the row
 * with card_sync_status 1.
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

import java.util.HashMap;
import java.util.Map;

public class NewCardUploadData extends BaseCardUploadData {
  /**
   * Creation time in Unix seconds. The same value is written to the row's created and updated
   * columns and sent as createdAt.
   */
  private Long createdAt;

  public NewCardUploadData() {
    super();

    // Milliseconds are cut down to whole seconds, e.g. 1,700,000,000,999 ms becomes 1,700,000,000.
    createdAt = System.currentTimeMillis() / 1000;
  }

  public NewCardUploadData(Cursor cursor) {
    super(cursor);

    createdAt = CursorUtils.getLong(cursor, "created");
  }

  @Override
  protected ContentValues getContentValues(ContentResolver contentResolver) {
    ContentValues contentValues = super.getContentValues(contentResolver);

    contentValues.put("created", createdAt);
    contentValues.put("updated", createdAt);
    contentValues.put("card_sync_status", Integer.valueOf(1));

    // Only a card without a local id gets server_id here, set to the current time in milliseconds
    // as text.
    if (this.getLocalId() == null) {
      contentValues.put("server_id", Long.toString(System.currentTimeMillis()));
    }

    return contentValues;
  }

  @Override
  protected void performDatabaseSave(ContentResolver contentResolver, ContentValues contentValues) {
    // With no local id the row is new: it is inserted, and the local id is taken from the last
    // segment of the returned URI. If insert returns null the id stays null, so the next save
    // inserts again. Otherwise the existing row at CONTENT_URI/localId is updated.
    if (getLocalId() == null) {
      Uri newCardUri = contentResolver.insert(BeepNGoProviderContract.CardTable.CONTENT_URI, contentValues);

      if (newCardUri != null) {
        setLocalId(ContentUris.parseId(newCardUri));
      }
    } else {
      contentResolver.update(
          ContentUris.withAppendedId(BeepNGoProviderContract.CardTable.CONTENT_URI, this.getLocalId()),
          contentValues, null, null);
    }
  }

  @Override
  public Map<String, String> getMultiPartParams() {
    Map<String, String> params = new HashMap<>(20);

    this.addCommonFieldsToMultiPartMap(params);

    params.put("createdAt", this.createdAt.toString());

    // verifyRetailer is true only when a retailer id is set, the card is a member card and
    // verification is not skipped. For example, a member card with no retailer id sends false.
    params.put("verifyRetailer", Boolean.toString(!TextUtils.isEmpty(this.getRetailerId()) && isMemberCard() && !isSkipVerification()));

    return params;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    // Written after the base fields and read back in the same order by the Parcel constructor. The
    // unboxing in writeLong requires createdAt to be non-null here.
    out.writeLong(this.createdAt);
  }

  private NewCardUploadData(Parcel in) {
    super(in);

    createdAt = in.readLong();
  }

  /**
   * Required by Parcelable so the receiving side can rebuild the object from the Parcel.
   */
  public static final Parcelable.Creator<NewCardUploadData> CREATOR
      = new Parcelable.Creator<NewCardUploadData>() {
    @Override
    public NewCardUploadData createFromParcel(Parcel in) {
      return new NewCardUploadData(in);
    }

    @Override
    public NewCardUploadData[] newArray(int size) {
      return new NewCardUploadData[size];
    }
  };
}
