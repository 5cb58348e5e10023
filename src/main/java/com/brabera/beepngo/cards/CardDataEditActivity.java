/*
 * Edits a stored card that is loaded by row id from the card-retailer content view. savedCard
 * holds the stored row as a baseline and editedCard holds the working copy; both survive
 * recreation through the instance state. saveCard compares the two copies, checks for a duplicate
 * retailer and number, then either writes locally through saveToDatabase or uploads through
 * UploadCardAsyncTaskFragment, whose outcome arrives in onSupportTaskFragmentReady. Image files
 * replaced by a successful edit are deleted, and new images are deleted when an edit is abandoned.
 */
package com.brabera.beepngo.cards;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.protocol.BraberaErrorCode;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.UpdateCardUploadData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.scanner.ScanCardImageFragment;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.brabera.beepngo.widgets.WidgetProvider;
import com.brabera.beepngo.widgets.WidgetProviderGrid;
import com.brabera.beepngo.widgets.WidgetProviderShortcut;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import lombok.NonNull;

@Measured(openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out,
        closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class CardDataEditActivity extends EditCardBaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, SupportTaskWatcher {
	
	private static final Logger LOG2 = LoggerFactory.getLogger(CardDataEditActivity.class);

    /**
     * The key is built from the class name, so it matches whatever createIntent writes.
     */
    private static final String EXTRA_CARD_ROW_ID = CardDataEditActivity.class.getName() + "_EXTRA_CARD_ROW_ID";

    /**
     * Set by setImageUri; it makes isCardChanged report a change even when every text field
     * matches.
     */
    private boolean cardImageChanged = false;
    /**
     * Read from the intent extra, with 0 when the extra is absent, and appended to the view's URI
     * by onCreateLoader.
     */
    private long cardRowId;

    /**
     * The working copy that the UI changes; it is created only once, from savedCard, in loadCard.
     */
    private UpdateCardUploadData editedCard;
    /**
     * A snapshot of the stored row, used as the baseline for change detection and to decide which
     * image files are old.
     */
    private UpdateCardUploadData savedCard;

    private String retailerLogoUrl, retailerCardImageUrl;

    @Override
    public BaseCardUploadData getUploadData() {
        return getEditedCard();
    }

    public UpdateCardUploadData getEditedCard() {
        return editedCard;
    }

    @Override
    public String getRetailerLogoUrl() {
        return retailerLogoUrl;
    }

    /**
     * A null context is rejected with a NullPointerException named "context".
     */
    public static Intent createIntent(@NonNull Context context, long id) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        Intent intent = new Intent(context, CardDataEditActivity.class);
        intent.putExtra(EXTRA_CARD_ROW_ID, id);
        return intent;
    }

    @Override
    @SuppressLint("CutPasteId")
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        // Restoring both copies before the loader runs matters, because loadCard only creates
        // editedCard when it is null, so a restored edit is not overwritten by the reload.
        if (savedInstanceState != null) {
            editedCard = savedInstanceState.getParcelable("com.brabera.beepngo.cards.CardDataEditActivity.SAVE_STATE_EDIT_CARD_DATA");
            savedCard = savedInstanceState.getParcelable("com.brabera.beepngo.cards.CardDataEditActivity.SAVE_STATE_EDIT_DATABASE_CARD_DATA");
        }

        setContentView(R.layout.activity_add_card);
        ButterKnife.bind(this);

        cardRowId = getIntent().getLongExtra(EXTRA_CARD_ROW_ID, 0L);

        // The details fragment is added only on first creation; after recreation the fragment
        // manager restores whatever fragment was showing.
        if(savedInstanceState == null) {
            showFragment(EditCardDetailsFragment.class, EditCardDetailsFragment.class.getName(), null, false);
        }

        // Loader id 1 is the only id that onCreateLoader and onLoadFinished handle.
        restartLoader(1, null, this);
    }

    @Override
    protected boolean isHomeAsUpEnabled() { return true; }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(editedCard != null) {
            outState.putParcelable("com.brabera.beepngo.cards.CardDataEditActivity.SAVE_STATE_EDIT_CARD_DATA", editedCard);
        }
        if(savedCard != null) {
            outState.putParcelable("com.brabera.beepngo.cards.CardDataEditActivity.SAVE_STATE_EDIT_DATABASE_CARD_DATA", savedCard);
        }
    }


    @Override
    public void saveCard() {
        // Nothing can be compared until the loader has delivered the row, so saving before that
        // point does nothing.
        if (editedCard == null || savedCard == null) {
            return;
        }

        if (isCardChanged()) {
            final String retailerId = editedCard.getRetailerId();
            if (StringUtils.isNotEmpty(retailerId)) {
                // Looks for another card row, excluding this one by _id, that has the same
                // retailer server id and card number. The decision below runs only after this
                // query returns.
                new AsyncQueryHandler(getContentResolver()) {
                    /**
                     * Called when an asynchronous query is completed.
                     *
                     * @param token   the token to identify the query, passed in from
                     *                {@link #startQuery}.
                     * @param cookie  the cookie object passed in from {@link #startQuery}.
                     * @param cursor  The cursor holding the results from the query.
                     */
                    @Override
                    protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
                        boolean cardExists = false;
                        if (cursor != null) {
                            cardExists = (cursor.getCount() > 0);
                            cursor.close();
                        }

                        // A duplicate only shows a toast and leaves the user on the screen;
                        // otherwise the same save-or-upload choice as the branch without a
                        // retailer id is made.
                        if (cardExists) {
                            showToast(R.string.error_existing_card_name_and_number, true);
                        } else {
                            // Gift and local cards are always saved locally. An unverified card
                            // with a retailer is uploaded, and a verified card is uploaded only
                            // when its number changed. For example, a verified card whose number
                            // goes from "123" to "456" is uploaded, but one with only new notes is
                            // saved locally.
                            if (editedCard.isGiftCard() || editedCard.isLocalCard()) {
                                saveCard(false);
                            } else {
                                if ((!editedCard.isRetailerVerified()) && (editedCard.getRetailerId() != null)) {
                                    uploadCard(true);
                                } else if (editedCard.isRetailerVerified()) {
                                    if (!StringUtils.equals(editedCard.getCardNumber(), savedCard.getCardNumber())) {
                                        uploadCard(true);
                                    } else {
                                        saveCard(false);
                                    }
                                } else {
                                    saveCard(false);
                                }
                            }
                        }
                    }
                }.startQuery(0, null, BeepNGoProviderContract.CardRetailerView.CONTENT_URI, new String[] { "_id" },
                        "retailer_server_id=? AND card_number=? AND _id!=?",
                        new String[] {
                                retailerId,
                                editedCard.getCardNumber(),
                                Long.toString(editedCard.getLocalId())
                        },
                        null);
            } else if (editedCard.isGiftCard() || editedCard.isLocalCard()) {
                // Reached when the retailer id is null or empty, so no duplicate query is made.
                saveCard(false);
            } else {
                // An empty retailer id is not null, so an unverified card with an empty id still
                // takes the upload branch here.
                if ((!editedCard.isRetailerVerified()) && (editedCard.getRetailerId() != null)) {
                    uploadCard(true);
                } else if(editedCard.isRetailerVerified()) {
                    if (!StringUtils.equals(editedCard.getCardNumber(), savedCard.getCardNumber())) {
                        uploadCard(true);
                    } else {
                        saveCard(false);
                    }
                } else {
                    saveCard(false);
                }
            }
        } else {
            finish();
        }
    }

    public void uploadCard(boolean forceUpdate) {
		// The progress dialog is shown first; dismissProgressDialog later looks it up by the tag
		// "progress_dialog".
		DialogHelper.showProgressDialog(getSupportFragmentManager(), R.string.text_update_card_data_progress_msg);
        // This activity is passed as the watcher, so the task's outcome comes back through
        // onSupportTaskFragmentReady.
        UploadCardAsyncTaskFragment.newInstance(editedCard).show(getSupportFragmentManager(), this, "UploadCardAsyncTaskFragment");
    }

    private void loadCard(Cursor cursorObject) {
        // An empty or null cursor loads nothing, leaving both copies as they were, so saveCard
        // keeps doing nothing while they are null.
        if(cursorObject != null && cursorObject.moveToFirst()) {
            // savedCard is replaced on every delivery, even when an existing editedCard is kept.
            savedCard = new UpdateCardUploadData(cursorObject);

            // The retailer URLs and the fragment refresh happen only when the working copy is
            // first created from the row.
            if (editedCard == null) {
                editedCard = new UpdateCardUploadData(savedCard);

                retailerLogoUrl = CursorUtils.getString(cursorObject, "retailer_logo_url");
                retailerCardImageUrl = CursorUtils.getString(cursorObject, "retailer_card_image_url");
                Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
                // The form is filled only if the details fragment is the one currently in the
                // content container.
                if(contentFragment instanceof EditCardDetailsFragment) {
                    ((EditCardDetailsFragment)contentFragment).populateCardData();
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> cursorLoader = null;
        if (id == 1) {
            // The row id is appended to the view's URI; for example, row 42 queries that URI with
            // /42 added.
            Uri allCardsRetailers = ContentUris.withAppendedId(BeepNGoProviderContract.CardRetailerView.CONTENT_URI, cardRowId);
            cursorLoader = new TimeoutCursorLoader(this, allCardsRetailers, null, null, null, null);
        }
        // Any id other than 1 gets a null loader.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor cursorObject) {
        if(objectLoader.getId() == 1) {
            loadCard(cursorObject);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
    }

    private boolean isCardChanged() {
        if (editedCard == null || savedCard == null) {
            return false;
        }

        // Text fields are compared with null treated as empty, so notes that are null in one copy
        // and "" in the other count as equal.
        boolean equals = !cardImageChanged
            && fieldsEqual(editedCard.getRetailerName(), savedCard.getRetailerName())
            && fieldsEqual(editedCard.getCardName(), savedCard.getCardName())
            && fieldsEqual(editedCard.getNotes(), savedCard.getNotes())
            && fieldsEqual(editedCard.getCardNumber(), savedCard.getCardNumber())
            && fieldsEqual(editedCard.getBarcodeType(), savedCard.getBarcodeType())
            ;

        // Gift-card fields are checked only when all the common fields already match; the amount
        // is compared with ==.
        if (equals && editedCard.isGiftCard()) {
            equals = fieldsEqual(editedCard.getCurrency(), savedCard.getCurrency())
                && fieldsEqual(editedCard.getPinCode(), savedCard.getPinCode())
                && fieldsEqual(editedCard.getExpiryMonth(), savedCard.getExpiryMonth())
                && fieldsEqual(editedCard.getExpiryYear(), savedCard.getExpiryYear())
                && (editedCard.getAmount() == savedCard.getAmount());
        }

        return !equals;
    }

    private static boolean fieldsEqual(String field1, String field2) {
        // defaultString turns null into "" before the comparison.
        return StringUtils.equals(StringUtils.defaultString(field1), StringUtils.defaultString(field2));
    }

	public void saveCard(boolean forceSave) {
        ContentValues cv = new ContentValues();

        // The copy is taken before the write, so the old image paths used after the save are those
        // from before it, even if a reload replaces savedCard in the meantime.
        final UpdateCardUploadData finalOrigCardData = new UpdateCardUploadData(savedCard);

        editedCard.saveToDatabase(getContentResolver(), new BaseCardUploadData.OnSavedToDatabaseListener() {

            @Override
            public void onSavedToDatabase(BaseCardUploadData data, ContentValues cv) {
                // do nothing
            }

            @Override
            public void onPostSavedToDatabase(BaseCardUploadData data, ContentValues cv) {
                // The launching intent carries the card name and barcode data back with result
                // code 201.
                Intent returnIntent = getIntent();
                returnIntent.putExtra("card_name", data.getCardName());
                returnIntent.putExtra("barcode_digits", data.getBarcodeData());
                setResult(201, returnIntent);
                requestSync("com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD");
                showToast(R.string.text_card_details_updated_successfully, false);
                WidgetProvider.refreshWidgets(CardDataEditActivity.this);
                WidgetProviderGrid.refreshWidgets(CardDataEditActivity.this);

                // delete old card images
                File oldFile = finalOrigCardData.getFrontImageFileObject();
                File newFile = data.getFrontImageFileObject();
                // An old image is deleted only when it exists and differs from the saved card's
                // file, so an unchanged image path is kept.
                if((oldFile != null) && !oldFile.equals(newFile)) {
                    oldFile.delete();
                }
                oldFile = finalOrigCardData.getBackImageFileObject();
                newFile = data.getBackImageFileObject();
                if((oldFile != null) && !oldFile.equals(newFile)) {
                    oldFile.delete();
                }
                // The two widget providers are refreshed again after the image deletions, this
                // time together with the shortcut widgets.
                WidgetProvider.refreshWidgets(CardDataEditActivity.this);
                WidgetProviderGrid.refreshWidgets(CardDataEditActivity.this);
                WidgetProviderShortcut.refreshWidgets(CardDataEditActivity.this);
                
                finish();
            }
        });
    }

    /**
     * Four error codes give a dialog that offers save anyway or try again; all other codes give a
     * dialog with OK only. The tag chosen here picks the branch in onDialogResult.
     */
    private void showSaveError(int errorMsgId, String errorMsg, int errorCode) {
        BasicDialog errorDialog = new BasicDialog();
        errorDialog.setTitleAndMessage(errorMsgId, errorMsg);
        String tag;
        BraberaErrorCode errorCodeEnum = BraberaErrorCode.fromCode(errorCode);
        if ((errorCodeEnum == BraberaErrorCode.UNKNOWN) || (errorCodeEnum == BraberaErrorCode.CELLFIRE_ADD_FAILED)
                || (errorCodeEnum == BraberaErrorCode.INVALID_CARD_NUMBER)
                || (errorCodeEnum == BraberaErrorCode.CARD_ALREADY_ATTACHED)) {
            errorDialog.setButtons(R.string.save_anyway, R.string.text_try_again);
            tag = "UNABLE_TO_SAVE_CARD_DIALOG_SAVABLE";
        } else {
            errorDialog.setButtons(R.string.text_ok, 0);
            tag = "UNABLE_TO_SAVE_CARD_DIALOG_NOT_SAVABLE";
        }
        errorDialog.showInActivity(this, tag);
    }

    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment fragment) {
        if (fragment instanceof UploadCardAsyncTaskFragment) {
            UploadCardAsyncTaskFragment uploadCardAsyncTaskFragment = (UploadCardAsyncTaskFragment) fragment;
            // A null result is ignored, so the progress dialog stays until the task reports
            // success or failure.
            if (uploadCardAsyncTaskFragment.getUploadSucceeded() != null) {
            	dismissProgressDialog();
            	
                if (uploadCardAsyncTaskFragment.getUploadSucceeded()) {

                    WidgetProvider.refreshWidgets(this);
                    WidgetProviderGrid.refreshWidgets(this);

                    // delete old card images
                    File oldFile = savedCard.getBackImageFileObject();
                    File newFile = editedCard.getBackImageFileObject();
                    if((oldFile != null) && !oldFile.equals(newFile)) {
                        oldFile.delete();
                    }
                    oldFile = savedCard.getFrontImageFileObject();
                    newFile = editedCard.getFrontImageFileObject();
                    if((oldFile != null) && !oldFile.equals(newFile)) {
                        oldFile.delete();
                    }
                    
                    // A fresh intent carrying the row id is returned with RESULT_OK here, unlike
                    // the local save, which returns code 201 on the launching intent.
                    Intent intent = new Intent();
                    intent.putExtra("cardId", cardRowId);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    int errorCode;
                    String errorMsg;
                    int errorMsgId;

                    // The finished task fragment is removed before the error appears, so a retry
                    // starts with no task fragment left in the manager.
                    uploadCardAsyncTaskFragment.remove(getSupportFragmentManager());
                    if (uploadCardAsyncTaskFragment.getError() instanceof BraberaServerErrorException ) {
                        BraberaServerErrorException braberaException = (BraberaServerErrorException)uploadCardAsyncTaskFragment.getError();
                        errorCode = braberaException.errorCode;
                        // The HTML message is preferred whenever it is not empty.
                        errorMsg = (!TextUtils.isEmpty(braberaException.htmlErrorMessage))
                                ? braberaException.htmlErrorMessage
                                : braberaException.errorMessage;
                        errorMsgId = R.string.text_unable_to_add_card;
                    } else {
                        // Any other failure is shown as a network error with the UNKNOWN code,
                        // which gives the dialog the save-anyway choice.
                        errorMsg = getString(R.string.text_network_needed_to_save);
                        errorMsgId = R.string.network_error;
                        errorCode = BraberaErrorCode.UNKNOWN.code;
                    }
                    showSaveError(errorMsgId, errorMsg, errorCode);
                }
            }
        }
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int button, String dialogTag, Bundle savedInstanceState) {
        if ("UNABLE_TO_SAVE_CARD_DIALOG_SAVABLE".equals(dialogTag)) {
            // Save anyway marks the card as unverified with verification skipped and writes it
            // locally; try again runs the whole saveCard flow once more.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                editedCard.setSkipVerification(true);
                editedCard.setRetailerVerified(false);
                saveCard(true);
            } else {
                saveCard();
            }
        } else if ("com.brabera.beepngo.cards.AddCardActivity.ABANDON_CARD_DIALOG_TAG".equals(dialogTag)
                && button == DialogInterface.BUTTON_POSITIVE) {
            // The direction is the reverse of the success paths: files in editedCard that differ
            // from savedCard are new and are deleted when the edit is discarded.
            File oldFile = savedCard.getBackImageFileObject();
            File newFile = editedCard.getBackImageFileObject();
            if((newFile != null) && !newFile.equals(oldFile)) {
                newFile.delete();
            }
            oldFile = savedCard.getFrontImageFileObject();
            newFile = editedCard.getFrontImageFileObject();
            if((newFile != null) && !newFile.equals(oldFile)) {
                newFile.delete();
            }
            finish();
        } else {
            super.onDialogResult(dialog, button, dialogTag, savedInstanceState);
        }
    }

    private void dismissProgressDialog(){
    	// Only a RoundedProgressDialogFragment found under this tag is dismissed; anything else is
    	// left alone.
    	Fragment fragment = getSupportFragmentManager().findFragmentByTag("progress_dialog");
    	if (fragment instanceof RoundedProgressDialogFragment) {
			((RoundedProgressDialogFragment)fragment).dismiss();
		}
    }

    /**
     * Shows fragment in content view (detaching the current fragment if any) and optionally adding to back stack 
     * @param fragmentClass - fragment to show in content view
     * @param tag - tag of the fragment (used to find if already committed to fragment manager)
     * @param extras - fragment arguments 
     * @param addToHistory - add transaction to back stack (pop on back press)
     */
    public void showFragment(Class<?> fragmentClass, String tag, Bundle extras, boolean addToHistory) {
        showFragment(fragmentClass, tag, extras, addToHistory, 0);
    }
    
    public void showFragment(Class<?> fragmentClass, String tag, Bundle extras, boolean addToHistory, int transition) {
        // When isSafeToCommit returns false, the request is dropped and nothing is shown.
        if (!this.isSafeToCommit()) return;
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(transition);

        // The current fragment is detached rather than removed, so it stays in the manager under
        // its tag and can be reattached later.
        Fragment current = fragmentManager.findFragmentById(R.id.content);
        if (current != null) {
            current.setUserVisibleHint(false);
            transaction.detach(current);
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, fragmentClass.getName(), extras);
            transaction.add(R.id.content, fragment, tag);
        } else {
            // Merging extras into a reused fragment needs that fragment to have been created with
            // an arguments bundle.
            if(extras != null) {
                fragment.getArguments().putAll(extras);
            }
            transaction.attach(fragment);
        }
        fragment.setUserVisibleHint(true);

        // With the back stack, a back press pops this transaction and reattaches the fragment that
        // was detached.
        if (addToHistory) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    @Override
    public void updateButtons(boolean viewBackImage, View frontButton, View backButton) {
        // Opens the image viewer with a fade transition, added to the back stack, for the working
        // copy's front and back images.
        hideKeyboard();

        showFragment(
                CardImageViewerFragment.class,
                "CardImageViewerFragment",
                CardImageViewerFragment.newInstance(
                    getEditedCard().getImageFile(),
                    getEditedCard().getBackImageFile(),
                    viewBackImage,
                    getEditedCard().getCardType(),
                    frontButton,
                    backButton,
                    false
                ),
                true,
                FragmentTransaction.TRANSIT_FRAGMENT_FADE
        );
    }

    @Override
    public void onBackPressed() {
        // The image viewer gets the first chance to handle back; the edit check runs only if the
        // viewer is absent or does not handle it.
        Fragment viewer = getSupportFragmentManager().findFragmentByTag("CardImageViewerFragment");
        if(!(viewer instanceof BackPressHandler) || !((BackPressHandler) viewer).handleBackPress()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            if (fragment instanceof EditCardDetailsFragment) {
                EditCardDetailsFragment addCardFragment = (EditCardDetailsFragment) fragment;
                // Called before isCardChanged, so any edits it applies are part of the comparison.
                addCardFragment.saveCardData();
                if(isCardChanged()) {
                    BasicDialog dialog = new BasicDialog();
                    dialog.setButtons(R.string.import_legacy_card_negative, R.string.text_no);
                    dialog.setTitleAndMessage(0, R.string.abandon_new_card_prompt_msg);
                    // A changed card consumes the back press and asks first; the positive answer
                    // is handled under this tag in onDialogResult.
                    dialog.show(getSupportFragmentManager(), "com.brabera.beepngo.cards.AddCardActivity.ABANDON_CARD_DIALOG_TAG");
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Shows the scan fragment with the visibility flag as its arguments, added to the back
        // stack so back returns to the previous fragment.
        hideKeyboard();

        showFragment(
                ScanCardImageFragment.class,
                ScanCardImageFragment.class.getName(),
                ScanCardImageFragment.newArguments(visible),
                true
        );
    }

    @Override
    public boolean validateCard() {
        // Scans are accepted only for a stored card that was entered manually, and savedCard must
        // already be loaded.
        return savedCard.isManualEntry();
    }

    @Override
    public void handleScannedBarcode(String barcodeString, String barcodeImageString) {
        if(validateCard()) {
            super.handleScannedBarcode(barcodeString, barcodeImageString);
        }
    }

    @Override
    public void setImageUri(Uri uri, boolean itemsChanged) {
        super.setImageUri(uri, itemsChanged);
        // The flag is set after the base class handles the URI, and it marks the card as changed
        // for isCardChanged.
        cardImageChanged = true;
    }
}
