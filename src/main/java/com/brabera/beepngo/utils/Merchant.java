package com.brabera.beepngo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class Merchant {

  public long id;
  public String serverId;
  public String name;
  public String logoUrl;

  /**
   * Queries the merchant row but does not map it; always returns null.
   */
  public static Merchant findByServerId(Context context, String serverId) {
    ContentResolver cr = context.getContentResolver();
    // serverId is bound as a selection argument, and the cursor is closed before returning.
    Cursor cursor = cr.query(BeepNGoProviderContract.RetailerTable.CONTENT_URI,
        new String[] { "_id", "server_id", "name", "logo_url" }, "server_id=?",
        new String[] { serverId }, null);
    Merchant merchant = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
      }
      cursor.close();
    }
    return merchant;
  }
}
