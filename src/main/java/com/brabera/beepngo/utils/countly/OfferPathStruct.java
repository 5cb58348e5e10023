/*
 * Describes how the user reached an offer: a view path and, for BROWSE, a browse path with the
 * search term, category or retailer that belongs to it. Analytics copies it and turns it into
 * event params. Each set method stores its values and then calls applyBrowsePath. On a BROWSE
 * struct, applyBrowsePath switches the browse path and clears the fields of other browse paths, so
 * at most one group of detail fields stays set. The struct can travel in a Parcel; writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.brabera.beepngo.utils.countly;

import android.os.Parcel;
import android.os.Parcelable;

public class OfferPathStruct implements Parcelable {

    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OfferPathStruct> CREATOR
            = new Parcelable.Creator<OfferPathStruct>() {
        public OfferPathStruct createFromParcel(Parcel in) {
            return new OfferPathStruct(in);
        }

        public OfferPathStruct[] newArray(int size) {
            return new OfferPathStruct[size];
        }
    };
    private final OfferViewPath viewPath;
    /**
     * Starts as NONE and stays NONE for any view path other than BROWSE, because applyBrowsePath
     * changes nothing there.
     */
    private OfferBrowsePath browsePath = OfferBrowsePath.NONE;
    private String categoryName;
    private String categoryServerId;
    private String retailerName;
    private String retailerServerId;
    private String searchTerm;

    public OfferViewPath getViewPath() {
        return viewPath;
    }

    // Parcelable Constructor
    private OfferPathStruct(Parcel in) {
        // Reads in exactly the order writeToParcel writes, and restores the enums from their
        // stored names with valueOf.
        this.viewPath = OfferViewPath.valueOf(in.readString());
        this.browsePath = OfferBrowsePath.valueOf(in.readString());
        this.categoryName = in.readString();
        this.categoryServerId = in.readString();
        this.retailerName = in.readString();
        this.retailerServerId = in.readString();
        this.searchTerm = in.readString();
    }

    /**
     * Always a BROWSE struct. For example, new OfferPathStruct(OfferBrowsePath.SEARCH) gives
     * BROWSE/SEARCH with a null term until setSearch is called.
     */
    public OfferPathStruct(OfferBrowsePath path) {
        this.viewPath = OfferViewPath.BROWSE;
        applyBrowsePath(path);
    }

    /**
     * Field-by-field copy. Enums and strings are immutable, so later setter calls on the source do
     * not change the copy.
     */
    public OfferPathStruct(OfferPathStruct offerPathStruct) {
        this.viewPath = offerPathStruct.viewPath;
        this.browsePath = offerPathStruct.browsePath;
        this.categoryName = offerPathStruct.categoryName;
        this.categoryServerId = offerPathStruct.categoryServerId;
        this.retailerName = offerPathStruct.retailerName;
        this.retailerServerId = offerPathStruct.retailerServerId;
        this.searchTerm = offerPathStruct.searchTerm;
    }

    /**
     * For a non-BROWSE path the applyBrowsePath call has no effect, so browsePath keeps its NONE
     * default. For BROWSE it also stays NONE until a setter runs.
     */
    public OfferPathStruct(OfferViewPath viewPath) {
        this.viewPath = viewPath;
        if (this.viewPath != OfferViewPath.BROWSE) {
            applyBrowsePath(OfferBrowsePath.NONE);
        }
    }

    /**
     *
     * @return {@link OfferBrowsePath#NONE} if view path not BROWSE
     */
    public OfferBrowsePath getBrowsePath() {
        return browsePath;
    }

    /**
     *
     * @return if the offer path is CATEGORIES
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     *
     * @return if the offer path is CATEGORIES
     */
    public String getCategoryServerId() {
        return categoryServerId;
    }

    /**
     *
     * @return if the offer path is RETAILER_OFFERS or RETAILER_SAVED
     */
    public String getRetailerName() {
        return retailerName;
    }

    /**
     *
     * @return if the offer path is RETAILER_OFFERS or RETAILER_SAVED
     */
    public String getRetailerServerId() {
        return retailerServerId;
    }

    /**
     *
     * @return if the offer path is SEARCH
     */
    public String getSearchTerm() {
        return searchTerm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Enums are written by name so the Parcel constructor can restore them with valueOf.
        out.writeString(viewPath.toString());
        out.writeString(browsePath.toString());
        out.writeString(categoryName);
        out.writeString(categoryServerId);
        out.writeString(retailerName);
        out.writeString(retailerServerId);
        out.writeString(searchTerm);
    }

    /**
     * For example, after setCategory("Dairy", "12"), calling setSearch("milk") stores the term,
     * switches to SEARCH and clears categoryName and categoryServerId. RETAILER_OFFERS and
     * RETAILER_SAVED share the retailer fields, so switching between them keeps those fields.
     */
    private void applyBrowsePath(OfferBrowsePath browsePath) {
        if (this.viewPath == OfferViewPath.BROWSE) {
            this.browsePath = browsePath;
            if (this.browsePath != OfferBrowsePath.SEARCH) {
                this.searchTerm = null;
            }

            if (this.browsePath != OfferBrowsePath.CATEGORIES) {
                this.categoryName = null;
                this.categoryServerId = null;
            }

            if (this.browsePath != OfferBrowsePath.RETAILER_OFFERS
                    && this.browsePath != OfferBrowsePath.RETAILER_SAVED) {
                this.retailerName = null;
                this.retailerServerId = null;
            }
        }
    }

    /**
     * On a non-BROWSE struct the values are stored but browsePath stays NONE, so addPathParams
     * reports none of these details.
     */
    public void setCategory(String categoryName, String categoryServerId) {
        this.categoryName = categoryName;
        this.categoryServerId = categoryServerId;
        applyBrowsePath(OfferBrowsePath.CATEGORIES);
    }

    public void setSavedRetailer(String retailerName, String retailerServerId) {
        this.retailerName = retailerName;
        this.retailerServerId = retailerServerId;
        applyBrowsePath(OfferBrowsePath.RETAILER_SAVED);
    }

    public void setRetailerOffers(String retailerName, String retailerServerId) {
        this.retailerName = retailerName;
        this.retailerServerId = retailerServerId;
        applyBrowsePath(OfferBrowsePath.RETAILER_OFFERS);
    }

    public void setSearch(String searchTerm) {
        this.searchTerm = searchTerm;
        applyBrowsePath(OfferBrowsePath.SEARCH);
    }

    /**
     * Switching to ALL clears every detail field, since ALL owns none of them.
     */
    public void setBrowseAll() {
        applyBrowsePath(OfferBrowsePath.ALL);
    }

    /**
     * Fields that are null are left out, so a struct from the OfferBrowsePath constructor prints
     * only the view and browse paths.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OfferPathStruct:{");

        if (viewPath != null) {
            sb.append(" offerViewPath:").append(viewPath.name());
        }

        if (browsePath != null) {
            sb.append(" offerBrowsePath:").append(browsePath.name());
        }

        if (categoryName != null) {
            sb.append(" categoryName:").append(categoryName);
        }

        if (categoryServerId != null) {
            sb.append(" categoryServerId:").append(categoryServerId);
        }

        if (retailerName != null) {
            sb.append(" retailerName:").append(retailerName);
        }

        if (retailerServerId != null) {
            sb.append(" retailerServerId:").append(retailerServerId);
        }

        if (searchTerm != null) {
            sb.append(" search:").append(searchTerm);
        }

        sb.append('}');

        return sb.toString();
    }
}
