/*
 * Progress states of a card sync, with UNKNOWN as neutral state.
 */
package com.brabera.beepngo.user;

public enum SyncStatus {
    UNKNOWN,
    SYNC_STARTED,
    SYNC_FAILED,
    SYNC_DONE
}
