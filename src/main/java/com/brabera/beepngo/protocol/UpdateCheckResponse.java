/*
 * Server answer to an update check: a primitive flag, false when absent, saying whether an update
 * exists, plus the text for the update dialog; both are read-only.
 */
package com.brabera.beepngo.protocol;

public class UpdateCheckResponse {
    @KeepGson
    private boolean updateAvailable;
    @KeepGson
    private String updateDialogMessage;

    public UpdateCheckResponse() {
    }

    @Override
    public String toString() {
        return "UpdateCheckResponse(updateAvailable=" + this
                .isUpdateAvailable() + ", updateDialogMessage=" + this.getUpdateDialogMessage() +
                ")";
    }

    public boolean isUpdateAvailable() {
        return this.updateAvailable;
    }

    public String getUpdateDialogMessage() {
        return this.updateDialogMessage;
    }

}
