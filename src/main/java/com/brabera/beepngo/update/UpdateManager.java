/*
 * Keeps the stored state behind the update prompt: whether the server reported an update, the
 * message to show, when the last check happened, and when the dialog may show again. Creating the
 * single instance also decides whether to start UpdateCheckService, whose answer comes back
 * through storeUpdateResponse. UpdateDialog reads shouldShowDialog and getDialogMessage and calls
 * postponeDialog.
 */
package com.brabera.beepngo.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.LongPreference;
import com.bridatix.common.android.util.prefs.PersistedPreference;
import com.bridatix.common.android.util.prefs.StringPreference;
import com.brabera.beepngo.protocol.UpdateCheckResponse;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public class UpdateManager {

    private static final Object lock = new Object[0];
    private static UpdateManager instance;

    public static UpdateManager getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new UpdateManager(context);
            }
            return instance;
        }
    }

    private final Context context;

    private final PersistedPreference lastVersionCode;

    private final LongPreference lastCheckedTime;
    private final BooleanPreference updateAvailable;

    private final LongPreference nextDialogDisplayTime;
    private final StringPreference dialogMessage;

    private UpdateManager(Context context) {
        this.context = context.getApplicationContext();

        SharedPreferences prefs = this.context.getSharedPreferences("UpdateManager", Context.MODE_PRIVATE);

        long currentTime = System.currentTimeMillis();

        lastVersionCode = new PersistedPreference(prefs, "lastVersionCode", Integer.valueOf(369));

        lastCheckedTime = new LongPreference(prefs, "lastCheckedTime", 0L);
        updateAvailable = new BooleanPreference(prefs, "updateAvailable", false);

        nextDialogDisplayTime = new LongPreference(prefs, "nextDialogDisplayTime", 0L);
        dialogMessage = new StringPreference(prefs, "dialogMessage", "");

        // When the stored code differs from the built-in 369, the earlier update result and check
        // time are dropped, which also forces a new check below. 369 is then stored, so this runs
        // once per change.
        if (!lastVersionCode.get().equals(369)) {
            resetUpdateState();
            lastVersionCode.set(Integer.valueOf(369));
        }

        // In case user changes time back we don't want to be without updates FOR EVER.
        if (currentTime < lastCheckedTime.get()) {
            lastCheckedTime.remove();
            nextDialogDisplayTime.remove();
        }

        // Example: with a check stored at 10:00, a process started at 09:00 the next day (23 hours
        // later) skips the check, and one started at 10:01 starts it. A stored 0 means no check
        // has happened yet.
        if (lastCheckedTime.get() == 0 || currentTime - lastCheckedTime.get() > TimeUnit.DAYS.toMillis(1)) {
            UpdateCheckService.start(this.context);
        }
    }

    private void resetUpdateState() {
        lastCheckedTime.remove();
        updateAvailable.remove();
    }

    public void postponeDialog() {
        nextDialogDisplayTime.set(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
    }

    public boolean shouldShowDialog() {
        // With the default display time of 0, an available update shows at once; after
        // postponeDialog it waits a full day.
        return this.updateAvailable.get() && System.currentTimeMillis() > nextDialogDisplayTime.get();
    }

    public String getDialogMessage() {
        return dialogMessage.get();
    }

    public void storeUpdateResponse(UpdateCheckResponse response) {
        updateAvailable.set(response.isUpdateAvailable());
        dialogMessage.set(response.getUpdateDialogMessage());
        lastCheckedTime.set(System.currentTimeMillis());
    }

}
