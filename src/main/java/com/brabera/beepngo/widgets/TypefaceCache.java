/*
 * Keeps one Typeface per asset path for the life of the process and creates it on the first
 * request.
 */
package com.brabera.beepngo.widgets;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

public class TypefaceCache {
  private static final ConcurrentHashMap<String, Typeface> cache =
      new ConcurrentHashMap<String, Typeface>();

  public static Typeface loadTypeface(AssetManager assets, String typefaceName) {
    // The lock makes the check-then-create step atomic, so two threads asking for the same path
    // never create it twice.
    synchronized (cache) {
      if (!cache.containsKey(typefaceName)) {
        Typeface t = Typeface.createFromAsset(assets, typefaceName);
        cache.put(typefaceName, t);
      }

      return cache.get(typefaceName);
    }
  }
}
