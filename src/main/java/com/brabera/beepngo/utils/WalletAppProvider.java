/*
 * Finds which of a fixed list of wallet apps are installed, enabled and launchable, and loads
 * their icons. One shared instance holds the application context. Each call to
 * getInstalledWalletApps queries the package manager again rather than caching.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WalletAppProvider {

  private static final String[] walletPackages = new String[] { "com.samsung.android.spay",
      "com.google.android.apps.walletnfcrel" };
  private static WalletAppProvider instance = null;

  public static synchronized WalletAppProvider getInstance(Context context) {
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
    if (instance == null) {
      instance = new WalletAppProvider(context);
    }
    return instance;
  }

  private final Context context;
  
  private WalletAppProvider(Context context) {
    // Storing the application context keeps the singleton from holding on to an activity.
    this.context = context.getApplicationContext();
  }

  public WalletApp[] getInstalledWalletApps() {
    PackageManager pm = context.getPackageManager();
    List<WalletApp> installed = new ArrayList<WalletApp>();
    for (String packageName: walletPackages) {
      try {
        ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
        // A package counts only when it is enabled, has a launch intent, and resolves to at least
        // one default activity.
        if (appInfo.enabled) {
          CharSequence labelSeq = appInfo.loadLabel(pm);
          Intent launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName);
          if (launchIntent == null) {
            continue;
          }
          // An empty label falls back to the ApplicationInfo name.
          WalletApp app = new WalletApp(appInfo.packageName,
              TextUtils.isEmpty(labelSeq) ? appInfo.name : labelSeq.toString(),
              launchIntent, appInfo.uid);
          // The intent queried here already carries CATEGORY_LAUNCHER, which the WalletApp
          // constructor adds.
          List<ResolveInfo> resolved = pm.queryIntentActivities(app.launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
          if (resolved != null && resolved.size() > 0) {
            installed.add(app);
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        // not installed, skip it
        continue;
      }
    }
    // Callers get null, not an empty array, when no wallet app qualifies.
    if (installed.size() == 0) {
      return null;
    }
    return installed.toArray(new WalletApp[installed.size()]);
  }

  public Drawable getWalletAppIcon(WalletApp app) {
    PackageManager pm = context.getPackageManager();
    Drawable icon = null;
    try {
      icon = pm.getApplicationIcon(app.packageName);
    } catch (PackageManager.NameNotFoundException ex) {
      //nothing to do
    }
    return icon;
  }

  public static class WalletApp {

    public final String packageName;
    public final String label;
    public final Intent launchIntent;
    public final long id;

    WalletApp(String packageName, String label, Intent launchIntent, int uid) {
      this.packageName = packageName;
      this.label = label;
      this.launchIntent = launchIntent;
      // The high 32 bits hold the negated uid, and the low 32 bits hold the package name's hash as
      // an unsigned value. For example, uid 10123 gives a high word of -10123, so any positive uid
      // yields a negative id.
      this.id = ((long) (uid > 0 ? uid * -1 : uid) << 32) | (packageName.hashCode() & 0xFFFFFFFFL);
      this.launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

  }
}
