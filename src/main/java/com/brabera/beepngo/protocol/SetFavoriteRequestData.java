/*
 * Request to mark or unmark an item as a favorite: the caller sets the item type, item id and
 * action, and the SerializedName values on the enums make Gson write them as lowercase strings
 * such as "retailer" or "set".
 */
package com.brabera.beepngo.protocol;

import com.google.gson.annotations.SerializedName;

public class SetFavoriteRequestData {
    @KeepGson
    public static enum Action {
        @SerializedName("set")
        SET,
        @SerializedName("unset")
        UNSET;
    }

    @KeepGson
    public static enum ItemType {
        @SerializedName("retailer")
        RETAILER,
        @SerializedName("category")
        CATEGORY,
        @SerializedName("brand")
        BRAND;
    }

    /**
     * A field the caller never sets stays null; no default type or action is chosen, and toString
     * prints null for it.
     */
    @KeepGson
    private ItemType itemType;
    @KeepGson
    private String itemId;
    @KeepGson
    private Action action;

    public void setAction(Action action) {
        this.action = action;
    }

    public void setItemId(String id) {
        this.itemId = id;
    }

    public void setItemType(ItemType type) {
        this.itemType = type;
    }

    @Override
    public String toString() {
        return "SetFavoriteRequestData(itemType=" + this.getItemType() + ", itemId=" + this
                .getItemId() + ", action=" + this.getAction() + ")";
    }

    public ItemType getItemType() {
        return this.itemType;
    }

    public String getItemId() {
        return this.itemId;
    }

    public Action getAction() {
        return this.action;
    }
}
