/*
 * Holds one card row read from a cursor queried with PROJECTION, working out a display title and a
 * single image URL in the constructor so later readers never touch the cursor. The constructor
 * reads the cursor's current row, and WidgetServiceGrid builds one per row when it refreshes its
 * list.
 */
package com.brabera.beepngo.widgets;

import android.database.Cursor;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.cards.CardUtils;

public class CardItem {
  /**
   * The constructor reads several of these columns by name, so each one it uses must stay listed
   * here or the query will not return it.
   */
  public static final String[] PROJECTION = new String[] {
      "_id",
      "server_id",
      "card_type",
      "card_name",
      "retailer_name",
      "image_url",
      "has_custom_front_image",
      "retailer_card_image_url",
      "retailer_gift_card_image_url"
  };


  private final long rowId;
  private final String cardId;
  private final int cardType;
  private final String cardName;
  private final String imageUrl;
  private final boolean hasCustomFrontImage;

  public long getRowId() {
    return rowId;
  }

  public String getCardId() {
    return cardId;
  }

  public String getCardName() {
    return cardName;
  }

  public int getCardType() {
    return cardType;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public boolean hasCustomFrontImage() {
    return hasCustomFrontImage;
  }

  public CardItem(final Cursor c) {
    rowId = CursorUtils.getLong(c, "_id");
    cardId = CursorUtils.getString(c, "server_id");
    cardType = CursorUtils.getInt(c, "card_type");
    cardName = CardUtils.getCardTitle(c);
    // The flag is stored as an integer, and any non-zero value counts as true.
    hasCustomFrontImage = CursorUtils.getInt(c, "has_custom_front_image") != 0;
    final String customUrl = CursorUtils.getString(c, "image_url");
    final String genericUrl = CursorUtils.getString(c, "retailer_card_image_url");
    final String giftUrl = CursorUtils.getString(c, "retailer_gift_card_image_url");
    // One URL is picked from the custom, generic retailer and gift-card URLs, using the card type
    // and the custom-image flag; CardUtils.chooseImageString makes the choice.
    imageUrl = CardUtils.chooseImageString(cardType, hasCustomFrontImage, customUrl, genericUrl,
        giftUrl);

  }

  @Override
  public String toString() {
    return "cardRowId = " + rowId + ", cardId = " + cardId + ", cardName = "
        + cardName + ", cardType = " + cardType + ", imageUrl = " + imageUrl;
  }

}
