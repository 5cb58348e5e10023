/*
 * Process-wide singleton that launches the tutorial and records a view_tutorial analytics event
 * through FlurryHelper each time. It also keeps a "shown" flag in private preferences, which reset
 * clears.
 */
package com.brabera.beepngo.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import lombok.NonNull;

public class TutorialManager {

    private static final Object lock = new Object[0];
    private static TutorialManager instance;

    public static TutorialManager getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new TutorialManager(context);
            }
            return instance;
        }
    }

    private final Context context;
    private final BooleanPreference shownPreference;

    private TutorialManager(@NonNull Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();

        SharedPreferences prefs = this.context.getSharedPreferences("TutorialManager", Context.MODE_PRIVATE);

        shownPreference = new BooleanPreference(prefs, "shown", false);
    }

    public void prepareActivity(Activity activity) {

    }

    public void showTutorial(Activity activity) {
        // The intent is built from the application context but started from the given activity, so
        // the tutorial opens on top of that activity's task.
        activity.startActivity(new Intent(context, TutorialActivity.class));

        FlurryHelper flurryHelper = FlurryHelper.getInstance(context);
        flurryHelper.logSimpleEvent("view_tutorial");
    }

    public void reset() {
        // Removing the key makes the flag read back as its default, false.
        shownPreference.remove();
    }

}
