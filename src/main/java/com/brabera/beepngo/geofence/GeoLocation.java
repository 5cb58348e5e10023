/*
 * Holds one geofence location: its card and retailer ids, position, radius, dwell time,
 * registration flag and an optional reverse-geocoded address. It turns that data into a Google
 * Play services Geofence, a Parcel, or ContentValues for the provider. Instances come from a
 * cursor row through fromCursor, using a ColumnIndexes built once for that cursor, or from the
 * public constructors or a parcel. The Geofence is rebuilt when a constructor finishes and
 * whenever the radius changes. When no request id is stored, one comes from buildRequestId, which
 * joins the card or retailer id with latitude and longitude by tabs.
 */
package com.brabera.beepngo.geofence;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.brabera.beepngo.protocol.RetailerLocationData;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoLocation implements Parcelable {

    private static final Logger logger = LoggerFactory.getLogger(GeoLocation.class);

    /**
     * Delegates to the parcel constructor, which reads fields in the order writeToParcel writes
     * them.
     */
    public static final Parcelable.Creator<GeoLocation> CREATOR = new Parcelable.Creator<GeoLocation>() {
        @Override
        public GeoLocation createFromParcel(Parcel parcel) {
            return new GeoLocation(parcel);
        }

        @Override
        public GeoLocation[] newArray(int size) {
            return new GeoLocation[size];
        }
    };


    /**
     * fromCursor fills this from the row's _id column. It is parceled but not written by
     * toContentValues.
     */
    private long timestamp;
    private final String name;
    private final String cardServerId;
    private final String retailerServerId;
    private final Long retailerId;
    private final LatLng latLng;
    /**
     * These defaults apply until setRadius or setDwellDuration runs. The dwell value is in
     * milliseconds, as passed to setLoiteringDelay.
     */
    private float radius = 200; // meters
    private int dwellDuration = 120000;
    /**
     * fenced and dirty are not written to a parcel, so an unparceled copy has both set to false.
     */
    private boolean fenced;
    private boolean dirty;
    /**
     * Derived from latLng, radius, dwellDuration and requestId, and rebuilt by the constructors
     * and by setRadius.
     */
    private Geofence geofence;
    private final String requestId;
    private boolean fenceRegistered;
    private Address address;
    /**
     * Meters per degree at this latitude, computed in advance and passed to the GeoUtils range
     * checks.
     */
    private final GeoUtils.GeoScale geoCircle;
    private String serverId;

    /**
     * Retailer locations have no card id, so the request id is built with a null card id and takes
     * the retailer_ prefix.
     */
    public static String buildRetailerRequestId(String retailerServerId, RetailerLocationData loc) {
        return buildRequestId(null, retailerServerId, loc.getLatitude(), loc.getLongitude());
    }

    /**
     * The name falls back from the retailer name to the card's retailer name, then to the card
     * name, when each is null or empty.
     */
    public static GeoLocation fromCursor(Cursor cursor, ColumnIndexes colIx) {
        String name = cursor.getString(colIx.retailerNameColumn);
        if (StringUtils.isEmpty(name)) {
            name = cursor.getString(colIx.cardRetailerNameColumn);
            if (StringUtils.isEmpty(name)) {
                name = cursor.getString(colIx.cardNameColumn);
            }
        }

        // retailer_id may be null in the row; isNull keeps it null instead of reading a number.
        final Long retailerId = cursor.isNull(colIx.retailerIdColumn) ? null : cursor.getLong(colIx.retailerIdColumn);
        final String retailerSId = cursor.getString(colIx.retailerServerIdColumn);
        final String cardSId = cursor.getString(colIx.cardServerIdColumn);

        double lat = cursor.getDouble(colIx.latitudeColumn);
        double lng = cursor.getDouble(colIx.longitudeColumn);
        float radius = cursor.getFloat(colIx.fenceRadiusColumn);
        int dwell = cursor.getInt(colIx.dwellDurationColumn);
        // The _id read here is stored as the timestamp below.
        long id = cursor.getInt(colIx.idColumn);
        boolean fenceReg = cursor.getInt(colIx.fenceRegisteredColumn) != 0;
        boolean locSet = cursor.getInt(colIx.revGeoSetColumn) != 0;
        String requestId = cursor.getString(colIx.fenceRequestIdColumn);

        // Rows without a stored request id get one built from the same ids and position, so the
        // geofence always has an id.
        if (StringUtils.isEmpty(requestId)) {
            requestId = buildRequestId(cardSId, retailerSId, lat, lng);
        }

        final GeoLocation location = new GeoLocation(name, cardSId, retailerSId, retailerId,
                new LatLng(lat, lng), requestId);
        // serverId has no constructor parameter, so it is set directly.
        location.serverId = cursor.getString(colIx.serverIdColumn);
        location.setTimestamp(id);
        location.setFenceRegistered(fenceReg);
        // setRadius rebuilds the geofence, so it comes after setDwellDuration and the rebuilt
        // fence carries both the row's dwell and its radius.
        location.setDwellDuration(dwell);
        location.setRadius(radius);
        // An address is attached only when the row says reverse geocoding was done. Its
        // coordinates are the fence's own.
        if (locSet) {
            final Address loc = new Address(Locale.getDefault());
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setAdminArea(cursor.getString(colIx.stateColumn));
            loc.setLocality(cursor.getString(colIx.cityColumn));
            loc.setThoroughfare(cursor.getString(colIx.addressColumn));
            loc.setPostalCode(cursor.getString(colIx.zipColumn));
            location.address = loc;
        }
        return location;
    }

    /**
     * Copies a location to a new position but keeps its request id rather than building one from
     * the new coordinates. serverId, address, fenced and dirty are not copied.
     */
    public GeoLocation(GeoLocation geoLocation, LatLng latLng) {
        this(geoLocation.name, geoLocation.cardServerId, geoLocation.retailerServerId, geoLocation.retailerId, latLng, geoLocation.requestId);
        this.setDwellDuration(geoLocation.getDwellDuration());
        this.setRadius(geoLocation.getRadius());
        this.setTimestamp(geoLocation.getTimestamp());
        this.setFenceRegistered(geoLocation.isFenceRegistered());
    }

    /**
     * Builds the request id from the given ids and position. For example, card "c1" at 1.5, 2.25
     * gives c1, 1.500000 and 2.250000 joined by tabs.
     */
    public GeoLocation(String name, String cardServerId, String retailerServerId, Long retailerId, LatLng latLng) {
        this(name, cardServerId, retailerServerId, retailerId, latLng, buildRequestId(cardServerId, retailerServerId, latLng.latitude, latLng.longitude));
    }

    /**
     * The geofence built here uses the default radius and dwell. Later changes to the radius go
     * through setRadius, which rebuilds it.
     */
    private GeoLocation(String name, String cardServerId, String retailerServerId, Long retailerId, LatLng latLng, String requestId) {
        this.name = name;
        this.retailerServerId = retailerServerId;
        this.retailerId = retailerId;
        this.cardServerId = cardServerId;
        this.latLng = latLng;
        this.fenced = false;
        this.requestId = requestId;
        this.geofence = buildGeofence();
        this.geoCircle = GeoUtils.createScale(latLng.latitude);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * made to the other. retailerId is read only when the presence byte before it is non-zero.
     */
    private GeoLocation(Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.serverId = parcel.readString();

        this.name = parcel.readString();
        this.retailerServerId = parcel.readString();
        this.cardServerId = parcel.readString();
        this.requestId = parcel.readString();
        boolean idNotNull = parcel.readByte() != 0;
        if (idNotNull) {
            this.retailerId = parcel.readLong();
        } else {
            this.retailerId = null;
        }
        this.latLng = parcel.readParcelable(getClass().getClassLoader());
        this.radius = parcel.readFloat();
        this.dwellDuration = parcel.readInt();
        this.fenceRegistered = parcel.readByte() != 0;
        this.address = parcel.readParcelable(getClass().getClassLoader());
        // The scale is restored from the parcel's two doubles instead of being recomputed from the
        // latitude.
        this.geoCircle = new GeoUtils.GeoScale();
        this.geoCircle.latitude = this.latLng.latitude;
        this.geoCircle.metersPerLatitudeDegree = parcel.readDouble();
        this.geoCircle.metersPerLongitudeDegree = parcel.readDouble();

        // Built last, after the radius, dwell and request id are read, so the fence matches the
        // parceled values.
        this.geofence = buildGeofence();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.serverId);

        parcel.writeString(this.name);
        parcel.writeString(this.retailerServerId);
        parcel.writeString(this.cardServerId);
        parcel.writeString(this.requestId);
        // A presence byte lets a null retailerId make the round trip, since writeLong can't hold
        // null.
        parcel.writeByte((byte)(this.retailerId == null ? 0 : 1));
        if (this.retailerId != null) {
            parcel.writeLong(this.retailerId);
        }
        parcel.writeParcelable(this.latLng, flags);
        parcel.writeFloat(this.radius);
        parcel.writeInt(this.dwellDuration);
        parcel.writeByte((byte)(this.fenceRegistered ? 1 : 0));
        parcel.writeParcelable(this.address, flags);
        parcel.writeDouble(this.geoCircle.metersPerLatitudeDegree);
        parcel.writeDouble(this.geoCircle.metersPerLongitudeDegree);
    }

    /**
     * Uses whatever radius, dwell duration and request id the fields hold at call time, and fires on
     * enter, dwell and exit, with no expiry.
     */
    private Geofence buildGeofence() {
        return new Geofence.Builder()
                .setCircularRegion(latLng.latitude, latLng.longitude, radius)
                .setRequestId(requestId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(dwellDuration)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Joins the card id, or "retailer_" plus the retailer id when the card id is null or empty,
     * with latitude and longitude at six decimals, separated by tabs. Locale.US keeps a dot as the
     * decimal separator whatever the device locale is. For example, an empty card id with retailer
     * "r9" at 1.5, 2.25 gives retailer_r9, 1.500000 and 2.250000 tab-separated.
     */
    public static String buildRequestId(String cardServerId, String retailerServerId,
            double latitude, double longitude) {
        if (StringUtils.isEmpty(cardServerId)) {
            cardServerId = "retailer_" + retailerServerId;
        }
        return String.format(Locale.US, "%s\t%f\t%f",
                cardServerId, latitude, longitude);
    }

    /**
     * Hashes the text before the first tab, which is the card part of a built id. It returns 0
     * when there is no tab or the tab comes first. For example, "c1\t1.500000\t2.250000" hashes
     * "c1".
     */
    public static int requestHash(String requestId) {
        int tab = requestId.indexOf('\t');
        return tab > 0 ? requestId.substring(0, tab).hashCode() : 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getCardServerId() {
        return cardServerId;
    }

    public String getRequestId() {
        return requestId;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Rebuilds the geofence so it reflects the new radius.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        this.geofence = buildGeofence();
    }

    public int getDwellDuration() {
        return dwellDuration;
    }

    public void setDwellDuration(int dwellDuration) {
        this.dwellDuration = dwellDuration;
    }

    public boolean isFenced() {
        return fenced;
    }

    public void setFenced(boolean fenced) {
        this.fenced = fenced;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public Geofence getGeofence() {
        return geofence;
    }

    public boolean isFenceRegistered() {
        return fenceRegistered;
    }

    public void setFenceRegistered(boolean fenceRegistered) {
        this.fenceRegistered = fenceRegistered;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Long getRetailerId() {
        return retailerId;
    }

    public String getRetailerServerId() {
        return retailerServerId;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Tests against the caller's radius; a null point gives false.
     */
    public boolean isWithin(LatLng latLng, double radius) {
        if (latLng == null) {
            return false;
        }
        return GeoUtils.isWithinRange(geoCircle, this.latLng, latLng, radius);
    }

    /**
     * Tests against this fence's own radius; a null location gives false.
     */
    public boolean isWithinLocation(Location loc) {
        if (loc == null) {
            return false;
        }
        return GeoUtils.isWithinRange(geoCircle, this.latLng, new LatLng(loc.getLatitude(), loc.getLongitude()), radius);
    }

    /**
     * Writes the provider row's columns; retailer_server_id and server_id are not included. When
     * an address is present, its parts also go into a combined "thoroughfare, locality, adminArea
     * postalCode" string, with missing parts as empty text. Without an address, all five address
     * columns are set to null.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("fence_request_id", getRequestId());
        values.put("card_server_id", getCardServerId());
        values.put("retailer_id", getRetailerId());
        values.put("latitude", getLatLng().latitude);
        values.put("longitude", getLatLng().longitude);
        values.put("fence_radius", getRadius());
        values.put("dwell_duration", getDwellDuration());
        values.put("is_fence_registered", isFenceRegistered());
        values.put("is_rev_geo_set", address != null);
        if (address != null) {
            values.put("addr", address.getThoroughfare());
            values.put("city", address.getLocality());
            values.put("state", address.getAdminArea());
            values.put("zip", address.getPostalCode());

            final StringBuilder sb = new StringBuilder(60);
            sb.append(StringUtils.defaultString(address.getThoroughfare())).append(", ")
                    .append(StringUtils.defaultString(address.getLocality())).append(", ")
                    .append(StringUtils.defaultString(address.getAdminArea())).append(' ')
                    .append(StringUtils.defaultString(address.getPostalCode()));
            values.put("address", sb.toString());
        } else {
            values.putNull("addr");
            values.putNull("city");
            values.putNull("state");
            values.putNull("zip");
            values.putNull("address");
        }
        return values;
    }

    @Override
    public String toString() {
        return "GeoLocation: " + name
                + " cardId:" + cardServerId + " retailerId:" + retailerId
                + " refId:" + requestId
                + " radius:" + radius + " fenced:" + fenced;
    }

    /**
     * Resolves every column index once per cursor, so fromCursor can read many rows without
     * looking up names. getColumnIndexOrThrow throws IllegalArgumentException for any missing
     * column, so the cursor must come from a query that returns all nineteen.
     */
    public static class ColumnIndexes {

        public final int cardNameColumn;
        public final int retailerNameColumn;
        public final int cardRetailerNameColumn;
        public final int retailerIdColumn;
        public final int retailerServerIdColumn;
        public final int cardServerIdColumn;
        public final int longitudeColumn;
        public final int latitudeColumn;
        public final int fenceRadiusColumn;
        public final int dwellDurationColumn;
        public final int idColumn;
        public final int serverIdColumn;
        public final int fenceRegisteredColumn;
        public final int revGeoSetColumn;
        public final int fenceRequestIdColumn;
        public final int stateColumn;
        public final int addressColumn;
        public final int cityColumn;
        public final int zipColumn;

        public ColumnIndexes(Cursor cursor) {
            this.cardNameColumn = cursor.getColumnIndexOrThrow("card_name");
            this.retailerNameColumn = cursor.getColumnIndexOrThrow("retailer_name");
            this.cardRetailerNameColumn = cursor.getColumnIndexOrThrow("card_retailer_name");

            this.retailerIdColumn = cursor.getColumnIndexOrThrow("retailer_id");
            this.retailerServerIdColumn = cursor.getColumnIndexOrThrow("retailer_server_id");
            this.cardServerIdColumn = cursor.getColumnIndexOrThrow("card_server_id");
            this.longitudeColumn = cursor.getColumnIndexOrThrow("longitude");
            this.latitudeColumn = cursor.getColumnIndexOrThrow("latitude");
            this.fenceRadiusColumn = cursor.getColumnIndexOrThrow("fence_radius");
            this.dwellDurationColumn = cursor.getColumnIndexOrThrow("dwell_duration");
            this.idColumn = cursor.getColumnIndexOrThrow("_id");
            this.serverIdColumn = cursor.getColumnIndexOrThrow("server_id");
            this.fenceRegisteredColumn = cursor.getColumnIndexOrThrow("is_fence_registered");
            this.revGeoSetColumn = cursor.getColumnIndexOrThrow("is_rev_geo_set");
            this.fenceRequestIdColumn = cursor.getColumnIndexOrThrow("fence_request_id");
            this.stateColumn = cursor.getColumnIndexOrThrow("state");
            this.addressColumn = cursor.getColumnIndexOrThrow("addr");
            this.cityColumn = cursor.getColumnIndexOrThrow("city");
            this.zipColumn = cursor.getColumnIndexOrThrow("zip");
        }
    }
}
