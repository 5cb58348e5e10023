/*
 * Converts between latitude/longitude degrees and meters with a flat-plane approximation around
 * one reference latitude. createScale evaluates cosine series for the length of one degree of
 * latitude and of longitude at that latitude. The distance and range methods multiply coordinate
 * differences by those factors and treat the results as the legs of a right triangle. A GeoScale
 * can be built once and passed to isWithinRange or distanceMeters for many points near the same
 * latitude.
 */
package com.brabera.beepngo.geofence;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {

  private static double toRadians(double degrees) {
    return 2.0 * Math.PI * degrees / 360.0;
  }

  public static class GeoScale {
    public double latitude;
    public double metersPerLatitudeDegree;
    public double metersPerLongitudeDegree;
  }

  public static GeoScale createScale(double lat) {
    // Clamping keeps the latitude just short of the poles, where the longitude scale would fall to
    // zero.
    if (lat > 89.9999) {
      lat = 89.9999;
    } else if (lat < -89.9999) {
      lat = -89.9999;
    }
    double latitudeRadians = toRadians(lat);

    GeoScale result = new GeoScale();
    result.latitude = lat;
    // At the equator this gives 111132.92 - 559.82 + 1.175 - 0.0023 ≈ 110574.27 m per degree, and
    // the longitude series below gives 111412.84 - 93.5 + 0.118 ≈ 111319.46 m.
    result.metersPerLatitudeDegree =
        + 111132.92
        + (-559.82 * Math.cos(2 * latitudeRadians))
        + (1.175 * Math.cos(4 * latitudeRadians))
        + (-0.0023 * Math.cos(6 * latitudeRadians));

    result.metersPerLongitudeDegree =
        + (111412.84 * Math.cos(latitudeRadians))
        + (-93.5 * Math.cos(3 * latitudeRadians))
        + (0.118 * Math.cos(5 * latitudeRadians));

    return result;
  }

  public static boolean isWithinDistance(LatLng from, LatLng to, double meters) {
    GeoScale scale = createScale((from.latitude + to.latitude)/2.0);
    return isWithinRange(scale, from, to, meters);
  }

  public static boolean isWithinRange(GeoScale scale, LatLng from, LatLng to, double meters) {
    double x = longitudeDelta(from.longitude, to.longitude) * scale.metersPerLongitudeDegree;
    double y = (from.latitude - to.latitude) * scale.metersPerLatitudeDegree;

    // Compares squared lengths, so no square root is needed.
    return (meters * meters) >= (x * x + y * y);
  }

  public static double longitudeDelta(double lon1, double lon2) {
    if ((lon1 >= 0 && lon2 >= 0) || ((lon1 < 0 && lon2 < 0)) || Math.abs(lon1 - lon2) <= 180) {
      return lon1 - lon2; //  same sign, or close enough that no wrap across 180 degrees is needed
    }
    // Example: 179 and -179 give lon2 = 181, so the result is -2 rather than 358.
    if (lon1 < 0) {
      // one is positive and one negative. Normalise them to have the same sign
      lon1 += 360;
    } else {
      lon2 += 360;
    }
    return lon1 - lon2;
  }

  public static double distanceMeters(GeoScale scale, LatLng from, LatLng to) {
    double x = longitudeDelta(from.longitude, to.longitude) * scale.metersPerLongitudeDegree;
    double y = (from.latitude - to.latitude) * scale.metersPerLatitudeDegree;
    return Math.sqrt(x * x + y * y);
  }

  public static double distanceBetween(LatLng a, LatLng b) {
    GeoScale scale = createScale((a.latitude + b.latitude)/2.0);
    return distanceMeters(scale, a, b);
  }
}
