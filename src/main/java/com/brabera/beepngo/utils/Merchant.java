/*
 * Loads one retailer row from the app's content provider into a plain holder of its id, server id,
 * name and logo URL.
 */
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
   * The retailer row with the given server id, or null when there is none.
   */
  public static Merchant findByServerId(Context context, String serverId) {
    ContentResolver cr = context.getContentResolver();
    // The projection order fixes the indexes read below: 0 is _id through 3 is logo_url. The
    // server id goes in as a bound selection argument.
    Cursor cursor = cr.query(BeepNGoProviderContract.RetailerTable.CONTENT_URI,
        new String[] { "_id", "server_id", "name", "logo_url" }, "server_id=?",
        new String[] { serverId }, null);
    Merchant merchant = null;
    if (cursor != null) {
      // If several rows share a server id, only the first is read. The cursor is closed either
      // way.
      if (cursor.moveToFirst()) {
        merchant = new Merchant();
        merchant.id = cursor.getLong(0);
        merchant.serverId = cursor.getString(1);
        merchant.name = cursor.getString(2);
        merchant.logoUrl = cursor.getString(3);
      }
      cursor.close();
    }
    return merchant;
  }
}
