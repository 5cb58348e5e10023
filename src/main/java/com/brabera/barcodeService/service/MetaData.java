package com.brabera.barcodeService.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Meta Data represented by this class contains information relevant to a customer product
 * including a product name, and campaign Id and a product type.
 *
 */

public class MetaData implements Parcelable {
    public String campaignId;
    public String productName;
    public ProductType productType;

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<MetaData> CREATOR =
            new Parcelable.Creator<MetaData>() {
                @Override
                public MetaData createFromParcel(Parcel source) {
                    return new MetaData(source);
                }

                @Override
                public MetaData[] newArray(int size) {
                    return new MetaData[size];
                }
            };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in MetaData(Parcel) must be exactly this write order.
        dest.writeString(campaignId);
        dest.writeString(productName);
        // ProductType is sent as its string code, for example "coupon" for OFFER. Null is written
        // as a null string.
        dest.writeString(productType == null ? null : productType.code);
    }

    /**
     * A simple constructor for MetaData
     * @param campaignId         campaign id of the product
     * @param productName        name of the product
     * @param productType        type of the product
     */
    public MetaData(String campaignId, String productName, ProductType productType) {
        this.campaignId = campaignId;
        this.productName = productName;
        this.productType = productType;
    }

    /**
     * A constructor for MetaData that is used to restore the object from a parcel.
     * @param source source object used to back this MetaData object.
     */
    public MetaData(Parcel source) {
        this.campaignId = source.readString();
        this.productName = source.readString();
        // A null or unknown code is restored as OTHER, so a null productType does not survive a
        // round trip.
        this.productType = ProductType.fromCode(source.readString());
    }


    @Override
    public String toString() {
        // productType prints its code, for example "gift", not the constant name.
        return "Campaign Id = " + campaignId + ", " + "Product Name = " + productName + ", "
                + "Product Type = " + productType;
    }

}
