// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMapOptions (play-services-maps). The
// gesture and UI switches are kept (unset = null) and carried with the fragment's arguments; nothing draws them.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions implements Parcelable {
    private CameraPosition camera;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * These switches can be set but not read back here, unlike Play services, which has a getter
     * for each; only parceling carries them.
     */
    private Boolean zOrderOnTop;
    private Boolean scrollGesturesEnabled;
    private Boolean zoomGesturesEnabled;
    private Boolean tiltGesturesEnabled;
    private Boolean rotateGesturesEnabled;
    private Boolean mapToolbarEnabled;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        this.zOrderOnTop = zOrderOnTop;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        this.zoomGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(camera, flags);
        dest.writeInt(mapType);
        dest.writeValue(zOrderOnTop);
        dest.writeValue(scrollGesturesEnabled);
        dest.writeValue(zoomGesturesEnabled);
        dest.writeValue(tiltGesturesEnabled);
        dest.writeValue(rotateGesturesEnabled);
        dest.writeValue(mapToolbarEnabled);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel source) {
            ClassLoader loader = GoogleMapOptions.class.getClassLoader();
            GoogleMapOptions options = new GoogleMapOptions();
            options.camera = source.readParcelable(loader);
            options.mapType = source.readInt();
            options.zOrderOnTop = (Boolean) source.readValue(loader);
            options.scrollGesturesEnabled = (Boolean) source.readValue(loader);
            options.zoomGesturesEnabled = (Boolean) source.readValue(loader);
            options.tiltGesturesEnabled = (Boolean) source.readValue(loader);
            options.rotateGesturesEnabled = (Boolean) source.readValue(loader);
            options.mapToolbarEnabled = (Boolean) source.readValue(loader);
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
