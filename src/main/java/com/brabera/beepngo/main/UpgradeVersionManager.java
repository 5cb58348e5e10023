/*
 * Keeps one shared instance that, when first created, reads the previous run's version code and
 * name and stores the current ones from PackageManager. It then decides once whether the upgrade
 * dialog should be shown. The decision, and a flag saying it has been made, are kept in
 * SharedPreferences, so later launches only read them. Callers ask shouldShowUpgradeDialog and can
 * change the answer with setShouldShowUpgradeDialog.
 */
package com.brabera.beepngo.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.PersistedPreference;
import com.bridatix.common.android.util.prefs.StringPreference;
import com.brabera.beepngo.user.UserManager;

public class UpgradeVersionManager {

    /**
     * Created lazily in getInstance, which is synchronized on the class so only one instance is
     * built.
     */
    private static UpgradeVersionManager instance = null;

    private final Context appContext;
    private final BooleanPreference shouldShowUpgradeDialogPref;
    private final BooleanPreference upgradeDialogCalculatedPref;
    private final PersistedPreference lastRunVersionCodePref;
    private final StringPreference lastRunVersionPref;
    /**
     * These hold the values from before this launch, read before the constructor stores the
     * current version.
     */
    private final String lastRunVersion;
    private final int lastRunVersionCode;

    public static synchronized UpgradeVersionManager getInstance(Context context){
        if (instance == null) {
            instance = new UpgradeVersionManager(context);
        }
        return instance;
    }

    private UpgradeVersionManager(Context context) {
        // The application context keeps the static instance from holding on to the Activity that
        // first asked for it.
        appContext = context.getApplicationContext();

        SharedPreferences sharedPreferences = appContext.getSharedPreferences("UpgradeVersionManager", Context.MODE_PRIVATE);
        // A default of 0 means no version code was ever stored, which
        // calculateUpgradeDialogVisibility treats as never run.
        lastRunVersionCodePref = new PersistedPreference(sharedPreferences, "last_run_version_code", 0);
        lastRunVersionPref = new StringPreference(sharedPreferences, "last_run_version", null);

        shouldShowUpgradeDialogPref = new BooleanPreference(sharedPreferences, "need_to_show_upgrade_dialog_40", false);
        upgradeDialogCalculatedPref = new BooleanPreference(sharedPreferences, "need_to_show_upgrade_dialog_calculated_40", false);

        this.lastRunVersion = lastRunVersionPref.get();
        this.lastRunVersionCode = lastRunVersionCodePref.get();

        try {
            PackageInfo  packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, the stored version is left as it was.
            lastRunVersionCodePref.set(packageInfo.versionCode);
            lastRunVersionPref.set(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignored: the stored version stays unchanged
        }

        // Runs after lastRunVersionCode has been read, so it sees the previous value and not the
        // one just stored.
        calculateUpgradeDialogVisibility();
    }

    private void calculateUpgradeDialogVisibility() {
        // We have not done the version upgrade calculation.
        if (upgradeDialogCalculatedPref.get() == false) {
            {
                Boolean shouldShow = false;
                // For example, a stored code of 0 with an auth token gives true, and any stored
                // non-zero code gives false.
                if (lastRunVersionCode == 0) {
                    // it was never run
                    UserManager userManager = UserManager.getInstance(appContext);
                    shouldShow = userManager.hasAuthToken() ||
                            userManager.hasEverRegistered();
                }
                shouldShowUpgradeDialogPref.set(shouldShow);
                upgradeDialogCalculatedPref.set(true);
            }
        }
    }

    public boolean shouldShowUpgradeDialog() {
        return shouldShowUpgradeDialogPref.get();
    }

    public void setShouldShowUpgradeDialog(boolean show) {
        shouldShowUpgradeDialogPref.set(show);
    }
}
