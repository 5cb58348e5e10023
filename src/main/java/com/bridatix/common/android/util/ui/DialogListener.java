package com.bridatix.common.android.util.ui;

import android.os.Bundle;

/**
 * Gets the pressed button and ARG_EXTRAS from a BasicDialogBuilder dialog when it is dismissed.
 */
public interface DialogListener {

	/**
	 * Called when the dialog with id == dialogId is dismissed
	 * @param dialogId - the request code used to identify which dialog
	 * @param selectedButton - dialog button that was pressed
	 */
	void onDialogResult(int dialogId, int selectedButton, Bundle extras);

}
