/*
 * Keeps device-level state in a private "DeviceManager" preferences file and derives the values
 * the backend asks for from it. The device token is made lazily and then reused, and
 * getDeviceInfoJson and getCapabilities both read the beaming flags that other code stores through
 * the setters here. Until those setters run, the flags read false and the version reads null. The
 * GCM id is held twice, the latest local one and the one last sent, and isGcmRegistrationSynced
 * compares them to tell whether a send is still due. There is one instance per process, built on
 * the application context.
 */
package com.brabera.beepngo.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.brabera.beepngo.sync.GsonHolder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the app knows about this device: its token for the backend, the device-info JSON sent in
 * the DEVICEINFO header, the GCM registration id (local and last sent to the server) and the
 * barcode beaming service flags, all kept in preferences.
 */
public class DeviceManager {

    private static final String KEY_DEVICE_TOKEN = "deviceToken";
    private static final String KEY_GCM_ID = "gcmRegistrationId";
    private static final String KEY_SERVER_GCM_ID = "serverGcmRegistrationId";
    private static final String KEY_BSA_INITIALIZED = "bsaInitialized";
    private static final String KEY_BSA_REGISTERED = "bsaRegistered";
    private static final String KEY_HARDWARE_BSA_CAPABLE = "hardwareBsaCapable";
    private static final String KEY_BSA_SERVICE_INSTALLED = "bsaServiceInstalled";
    private static final String KEY_BSA_VERSION = "bsaVersionInstalled";

    private static DeviceManager instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    private DeviceManager(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences("DeviceManager", Context.MODE_PRIVATE);
    }

    /** A random id made on first use and kept for the life of the installation. */
    public synchronized String getDeviceToken() {
        // Runs under the instance lock, so two threads asking on first use cannot each make and
        // store a different UUID. An empty stored token is replaced just like a missing one.
        String token = prefs.getString(KEY_DEVICE_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply();
        }
        return token;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Single-line JSON, sent as a header value. */
    public String getDeviceInfoJson() {
        Map<String, Object> info = new LinkedHashMap<>();
        // getDeviceToken creates the token if it is absent, so the JSON always carries one.
        info.put("deviceToken", getDeviceToken());
        info.put("platform", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("locale", Locale.getDefault().toString());
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            info.put("appVersion", pi.versionName);
            info.put("appVersionCode", pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // left out
        }
        // These three come from the stored flags, not from probing the device, so they reflect
        // only what the setters last wrote.
        info.put("bsaCapable", isHardwareBsaCapable());
        info.put("bsaInstalled", isBsaServiceInstalled());
        info.put("bsaVersion", getBsaVersionInstalled());
        // LinkedHashMap keeps insertion order, so the keys appear in the JSON in the order they
        // are put above.
        return GsonHolder.getGson().toJson(info);
    }

    /** "latitude,longitude (accuracy m)" of the last known location, or "unknown". */
    @SuppressLint("MissingPermission")
    public String getLocationString() {
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked. The newest fix by getTime wins, not the most
            // accurate: a GPS fix 10 minutes old loses to a network fix 1 minute old.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // no location permission
        }
        // Locale.US keeps the decimal point a '.' on any device locale; for example 52.370221,
        // 4.895168 with accuracy 12.4 gives "52.37022,4.89517 (12 m)".
        return best == null ? "unknown" : String.format(Locale.US, "%.5f,%.5f (%.0f m)",
                best.getLatitude(), best.getLongitude(), best.getAccuracy());
    }

    /** Capabilities a push message may require: "beaming" with a capable device and service. */
    public Set<String> getCapabilities() {
        // "notifications" is always present. "beaming" needs both the hardware flag and the
        // installed flag, and "beamingHardware" needs only the first.
        Set<String> capabilities = new LinkedHashSet<>();
        capabilities.add("notifications");
        if (hasBeamingHardware()) {
            capabilities.add("beamingHardware");
            if (isBsaServiceInstalled()) {
                capabilities.add("beaming");
            }
        }
        return capabilities;
    }

    public String getGcmRegistrationId() {
        return prefs.getString(KEY_GCM_ID, "");
    }

    public void setGcmRegistrationId(String id) {
        prefs.edit().putString(KEY_GCM_ID, id).apply();
    }

    /** Records the id last sent to the server. */
    public void setServerGcmRegistrationId(String id) {
        prefs.edit().putString(KEY_SERVER_GCM_ID, id).apply();
    }

    public boolean isGcmRegistrationSynced() {
        String id = getGcmRegistrationId();
        // An empty local id never counts as synced. When nothing has been sent yet, the server
        // value is null, which never equals a non-empty id, so the result is false.
        return !TextUtils.isEmpty(id) && id.equals(prefs.getString(KEY_SERVER_GCM_ID, null));
    }

    public boolean hasBeamingHardware() {
        // Nothing is probed here; this is the stored capable flag under another name.
        return isHardwareBsaCapable();
    }

    public boolean isBsaInitialized() {
        return prefs.getBoolean(KEY_BSA_INITIALIZED, false);
    }

    public void setBsaInitialized(boolean value) {
        // Each setter here uses apply, so readers in the same process see the new value at once
        // while the disk write completes in the background.
        prefs.edit().putBoolean(KEY_BSA_INITIALIZED, value).apply();
    }

    public boolean isBsaRegistered() {
        return prefs.getBoolean(KEY_BSA_REGISTERED, false);
    }

    public void setBsaRegistered(boolean value) {
        prefs.edit().putBoolean(KEY_BSA_REGISTERED, value).apply();
    }

    public boolean isHardwareBsaCapable() {
        return prefs.getBoolean(KEY_HARDWARE_BSA_CAPABLE, false);
    }

    public void setHardwareBsaCapable(boolean value) {
        prefs.edit().putBoolean(KEY_HARDWARE_BSA_CAPABLE, value).apply();
    }

    public boolean isBsaServiceInstalled() {
        return prefs.getBoolean(KEY_BSA_SERVICE_INSTALLED, false);
    }

    public void setBsaServiceInstalled(boolean value) {
        prefs.edit().putBoolean(KEY_BSA_SERVICE_INSTALLED, value).apply();
    }

    public String getBsaVersionInstalled() {
        return prefs.getString(KEY_BSA_VERSION, null);
    }

    public void setBsaVersionInstalled(String version) {
        prefs.edit().putString(KEY_BSA_VERSION, version).apply();
    }
}
