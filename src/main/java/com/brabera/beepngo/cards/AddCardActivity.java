/*
 * Drives adding a card. onCreate seeds a NewCardUploadData from the intent's card type and
 * optional retailer id, then either launches the barcode scanner or shows the loyalty program
 * picker in the content frame. A scan result moves on to the details fragment. saveCard then
 * either uploads through UploadCardAsyncTaskFragment, whose outcome arrives in
 * onSupportTaskFragmentReady, or writes the card locally and requests a sync. cardData and
 * retailerFixed survive recreation through saved state. Both finish paths record a history row,
 * log analytics, return the card's server id and refresh the widgets.
 */
package com.brabera.beepngo.cards;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.favorites.FavoriteUpdater;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.fragments.dialogs.RoundedProgressDialogFragment;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.protocol.BraberaErrorCode;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.NewCardUploadData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.scanner.ScanBarcodeActivity;
import com.brabera.beepngo.scanner.ScanCardImageFragment;
import com.brabera.beepngo.utils.CurrencyHelper;
import com.brabera.beepngo.utils.DialogHelper;
import com.brabera.beepngo.utils.countly.OfferAnalytics;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.brabera.beepngo.widgets.WidgetProvider;
import com.brabera.beepngo.widgets.WidgetProviderGrid;
import com.brabera.beepngo.widgets.WidgetProviderShortcut;

import java.io.File;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user add a new card to their wallet.
 *
 */
public class AddCardActivity extends EditCardBaseActivity implements
        LoaderManager.LoaderCallbacks, SupportTaskWatcher {

    @SuppressWarnings({"UnusedDeclaration"})
    private static final Logger logger = LoggerFactory.getLogger(AddCardActivity.class);

    /**
     * Intent extra keys are prefixed with the class name so they cannot collide with other extras
     * carried in the same intent.
     */
    private static final String cardTypeExtra = AddCardActivity.class.getName() + "_EXTRA_CARD_TYPE";
    private static final String retailerLocalIdExtra = AddCardActivity.class.getName() + "_EXTRA_RETAILER_LOCAL_ID";

    private Fragment currentFragment;

    /**
     * The card being built, created fresh in onCreate or restored from saved state. saveCard, the
     * loader callbacks and the dialog handlers all read it and assume it is non-null.
     */
    private NewCardUploadData cardData;
    /**
     * Set from the retailer row's can_favorite column in onLoadFinished, or through
     * setCanFavorite. finishWithResult only marks the store as a favorite when this is true and
     * the card has a retailer server id.
     */
    private boolean canFavorite = false;
    /**
     * True when the activity was opened with a positive retailer local id. In that case the
     * program picker is skipped, and cancelling the scanner closes the activity instead of
     * returning to the picker.
     */
    private boolean retailerFixed = false;
    private boolean pendingFlag = false;
    private String logoUrl;
    /**
     * Set from the retailer's card_image_url column in onLoadFinished.
     */
    private String cardImageUrl;

    @Bind(R.id.content) FrameLayout mContentView;
    @Bind(R.id.search_view) SearchView mSearchView;

    public NewCardUploadData getCardData() {
        return cardData;
    }

    @Override
    public BaseCardUploadData getUploadData() {
        return getCardData();
    }

    /**
     * Returns the retailer logo URL set in onLoadFinished.
     */
    @Override
    public String getRetailerLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setCardImageUrl(String cardImageUrl) {
        this.cardImageUrl = cardImageUrl;
    }


    /**
     * Launch intent without a retailer. onCreate then reads the retailer id as 0 and shows the
     * picker, unless the card type is 3.
     */
    public static Intent createIntent(@NonNull Context context, int cardType) {
        Intent intent = new Intent(context, AddCardActivity.class);
        intent.putExtra(cardTypeExtra, cardType);
        return intent;
    }

    /**
     * A retailerLocalId above 0 fixes the retailer: onCreate loads that retailer's row and goes
     * straight to the scanner.
     */
    public static Intent createIntent(@NonNull Context context, int cardType, long retailerLocalId) {
        Intent intent = new Intent(context, AddCardActivity.class);
        intent.putExtra(cardTypeExtra, cardType);
        intent.putExtra(retailerLocalIdExtra, retailerLocalId);
        return intent;
    }

    @Override
    protected String getScreenName() {
        return "add_card";
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lock the device to portrait view.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        // Views are bound before showCardTypeTitle runs, because it touches mSearchView.
        setContentView(R.layout.activity_add_card);
        ButterKnife.bind(this);

        // A missing card type defaults to 3, the value treated below as "other card". A missing
        // retailer id defaults to 0, which means no fixed retailer.
        int cardType = getIntent().getIntExtra(cardTypeExtra, 3);
        long retailerLocalId = getIntent().getLongExtra(retailerLocalIdExtra, 0);

        // Called before the saved-state check so the title is set both on first creation and on
        // recreation.
        showCardTypeTitle();
        // Only a first launch builds new card data and starts a flow. After recreation, the
        // fragments restored by the fragment manager and the saved card data carry on.
        if(savedInstanceState == null) {
            cardData = new NewCardUploadData();
            cardData.setCardType(cardType);
            // gift card
            if(cardType == 2) {
                cardData.setGiftCard(true);
                // Gift cards start with the currency code of CurrencyHelper's default currency.
                cardData.setCurrency(CurrencyHelper.getDefaultCurrency().getCurrencyCode());
            }
            if(retailerLocalId > 0) {
                retailerFixed = true;
                cardData.setLocalRetailerId(retailerLocalId);
                // Loader 1 loads the retailer row, and onLoadFinished copies it into cardData. A
                // CursorLoader delivers asynchronously, so the scanner below can start before
                // those fields arrive.
                getSupportLoaderManager().initLoader(1, null, this);
            }
            // other card
            if(cardType == 3) {
                startActivityForResult(ScanBarcodeActivity.createIntent(this, true), 4);
                // The early return skips the branch below, so card type 3 always goes to the
                // scanner, whether or not a retailer is fixed.
                return;
            }

            if(retailerFixed)
                startActivityForResult(ScanBarcodeActivity.createIntent(this, true), 4);
            else
                showFragment(SelectLoyaltyProgramFragment.class, "tag_select_loyalty_program", getIntent().getExtras(), false);
        } else {
            // These keys only have to match the ones written in onSaveInstanceState, even though
            // their prefix names another class.
            retailerFixed = savedInstanceState.getBoolean("com.brabera.beepngo.cards.CardDetailsEditActivity.SAVE_STATE_IS_RETAILER_FIXED");
            cardData = (NewCardUploadData) savedInstanceState.getParcelable("com.brabera.beepngo.cards.CardDetailsEditActivity.SAVE_STATE_CARD_DATA");
        }
    }

    /**
     * Reads the card type from the intent rather than from cardData, so it works before cardData
     * exists or is restored. Type 1 gets the loyalty title, 2 the gift title, and anything else
     * the others title. The search view is hidden here; getSearchView exposes it to other code.
     */
    public void showCardTypeTitle() {
        int cardType = getIntent().getIntExtra(cardTypeExtra, 3);
        mSearchView.setVisibility(View.GONE);
        if(cardType == 1) {
            setActionBarTitle(getResources().getString(R.string.text_load_loyalty_card));
        } else if(cardType == 2) {
            setActionBarTitle(getResources().getString(R.string.text_load_gift_card));
        } else {
            setActionBarTitle(getResources().getString(R.string.text_load_others));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("com.brabera.beepngo.cards.CardDetailsEditActivity.SAVE_STATE_IS_RETAILER_FIXED", retailerFixed);
        savedInstanceState.putParcelable("com.brabera.beepngo.cards.CardDetailsEditActivity.SAVE_STATE_CARD_DATA", cardData);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * Up navigation is routed through onBackPressed so it gets the same image-viewer and
     * abandon-card handling as the back key.
     */
    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * First a CardImageViewerFragment, found by tag, gets the chance to consume the press. If the
     * details form is showing, the press only opens an abandon-card confirmation, whose answer
     * arrives in onDialogResult. Any other screen falls back to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        Fragment cardImageViewerFragment = getSupportFragmentManager().findFragmentByTag("CardImageViewerFragment");
        if(cardImageViewerFragment instanceof BackPressHandler && ((BackPressHandler)cardImageViewerFragment).handleBackPress())
            return;

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if(currentFragment instanceof EditCardDetailsFragment) {
            BasicDialog basicDialog = new BasicDialog();
            basicDialog.setButtons(R.string.import_legacy_card_negative, R.string.text_no);
            basicDialog.setTitleAndMessageRes(0, R.string.abandon_new_card_prompt_msg, new String[0]);
            basicDialog.show(getSupportFragmentManager(), "com.brabera.beepngo.cards.AddCardActivity.ABANDON_CARD_DIALOG_TAG");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the one every scanner launch in this class uses.
        if(requestCode == 4) {
            if(resultCode == android.app.Activity.RESULT_OK) {
                // An OK result without data does nothing and leaves the current screen as it was.
                if(data != null) {
                    String digits = data.getStringExtra("arg_barcode_digits");
                    String symbology = data.getStringExtra("arg_barcode_symbology");
                    // The scanned digits and symbology are handed to the base class before the
                    // details form is shown with addToBackStack set.
                    this.handleScannedBarcode(digits, symbology);
                    showFragment(EditCardDetailsFragment.class, EditCardDetailsFragment.class.getName(), null, true);
                }
            } else if(resultCode == RESULT_CANCELED) {
                // Cancelling the scan ends the activity when there is no picker to go back to,
                // since type 3 cards and fixed retailers never show one. Otherwise the picker is
                // shown again.
                if(cardData.getCardType() == 3 || retailerFixed) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else
                    showFragment(SelectLoyaltyProgramFragment.class, "tag_select_loyalty_program", getIntent().getExtras(), false);
            } else if(resultCode == RESULT_FIRST_USER) {
                // card to be entered manually
                showFragment(EditCardDetailsFragment.class, EditCardDetailsFragment.class.getName(), null, true);
            }
        }
    }

    public void startBarcodeScan(){
        startActivityForResult(ScanBarcodeActivity.createIntent(this, true), 4);
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle arguments) {
        if("UNABLE_TO_SAVE_CARD_DIALOG_SAVABLE".equals(tag)) {
            // -1 is DialogInterface.BUTTON_POSITIVE, the "add anyway" choice. The card is then
            // saved locally with verification skipped, while any other answer runs saveCard again
            // from the start.
            if(which == -1) {
                cardData.setSkipVerification(true);
                saveCardToDatabase(true);
            } else {
                saveCard();
            }
        } else if("com.brabera.beepngo.cards.AddCardActivity.ABANDON_CARD_DIALOG_TAG".equals(tag) && which == -1) {
            // Confirming abandonment deletes the temporary back and front image files, when
            // present, before cancelling the activity.
            File tempFile = cardData.getBackImageFileObject();
            if(tempFile != null)
                tempFile.delete();
            tempFile = cardData.getFrontImageFileObject();
            if(tempFile != null)
                tempFile.delete();
            this.setResult(RESULT_CANCELED);
            this.finish();
        } else {
            // Other tags, including the not-savable error dialog, are left to the base class.
            super.onDialogResult(dialog, which, tag, arguments);
        }
    }

    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment task) {
        if (task instanceof UploadCardAsyncTaskFragment) {
            UploadCardAsyncTaskFragment uploadTask = (UploadCardAsyncTaskFragment) task;

            Boolean uploadSucceeded = uploadTask.getUploadSucceeded();

            // A null result means there is no outcome yet. Together with isSafeToCommit, this
            // check means nothing happens in this call until there is an outcome and fragment
            // transactions may be committed.
            if (uploadSucceeded != null && isSafeToCommit()) {
                // task completed
                dismissProgressDialog();
                uploadTask.remove(getSupportFragmentManager());
                if (uploadSucceeded) {
                    long cardLocalId = uploadTask.getLocalId();
                    String cardServerId = uploadTask.getServerId();
                    // The history entry is built from the card row the task stored under this
                    // local id, which is read on a background thread.
                    recordCardHistory(cardLocalId);

                    // cellfire_enabled is reported as "yes" on this upload path and as "no" on the
                    // local save path in saveCardToDatabase.
                    FlurryHelper.getInstance(this).logEventWithPairs("add_new_card", "card_type",
                            cardData.isGiftCard() ? "gift" : OfferType.MEMBER.getProtocolValue(), "store_name",
                            cardData.getRetailerName(), "store_type",
                            StringUtils.isEmpty(cardData.getRetailerId()) ? "regular" : "save_to_card",
                            "cellfire_enabled", "yes");
                    OfferAnalytics.getInstance(this).reportCardAdded(cardLocalId);

                    finishWithResult(cardServerId, cardData.isGiftCard(), true);
                    WidgetProvider.refreshWidgets(this);
                    WidgetProviderGrid.refreshWidgets(this);
                    WidgetProviderShortcut.refreshWidgets(this);
                } else {
                    String errorMsg;
                    int errorCode;
                    boolean canRetry;
                    int title;
                    Throwable error = uploadTask.getError();
                    // A server error supplies its own code and message, preferring the HTML
                    // message when one is present. Anything else is shown as a network error with
                    // code UNKNOWN, which showErrorDialog treats as retryable.
                    if (error instanceof BraberaServerErrorException) {
                        final BraberaServerErrorException e = (BraberaServerErrorException) error;

                        errorCode = e.errorCode;
                        canRetry = !StringUtils.isEmpty(e.htmlErrorMessage);
                        errorMsg = canRetry ? e.htmlErrorMessage : e.errorMessage;
                        title = R.string.text_unable_to_add_card;
                    } else {
                        title = R.string.network_error;
                        errorMsg = getString(R.string.text_network_needed_to_save);
                        errorCode = BraberaErrorCode.UNKNOWN.code;
                    }
                    showErrorDialog(title, errorMsg, errorCode);
                }
            }
        }
    }

    private void dismissProgressDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (fragment instanceof RoundedProgressDialogFragment) {
            RoundedProgressDialogFragment df = (RoundedProgressDialogFragment) fragment;
            df.dismiss();
        }
    }

    /**
     * The dialog tag decides what onDialogResult does. UNKNOWN, CELLFIRE_ADD_FAILED,
     * INVALID_CARD_NUMBER and CARD_ALREADY_ATTACHED get "add anyway" and "try again" buttons under
     * the savable tag. Every other code gets a single OK button, with the second button resource
     * set to 0, under the not-savable tag.
     */
    private void showErrorDialog(int title, String errorMsg, int errorCode) {
        BasicDialog dialog = new BasicDialog();
        String tag;
        dialog.setTitleAndMessage(title, errorMsg);

        boolean canRetry;
        BraberaErrorCode code = BraberaErrorCode.fromCode(errorCode);
        if (code == BraberaErrorCode.UNKNOWN || code == BraberaErrorCode.CELLFIRE_ADD_FAILED || code == BraberaErrorCode.INVALID_CARD_NUMBER || code == BraberaErrorCode.CARD_ALREADY_ATTACHED) {
            canRetry = true;
        } else {
            canRetry = false;
        }
        if (canRetry) {
            int yesRes = R.string.text_add_anyway;
            int noRes = R.string.text_try_again;
            tag = "UNABLE_TO_SAVE_CARD_DIALOG_SAVABLE";
            dialog.setButtons(yesRes, noRes);
        } else {
            int okRes = R.string.text_ok;
            int noRes = 0;
            tag = "UNABLE_TO_SAVE_CARD_DIALOG_NOT_SAVABLE";
            dialog.setButtons(okRes, noRes);
        }

        dialog.showDialog(this, tag);
    }

    /**
     * Accepts every card without any checks.
     */
    @Override
    public boolean validateCard() {
        return true;
    }

    /**
     * With a retailer server id, an async query first looks for a card with the same retailer and
     * number, and a match stops with a toast. Otherwise non-gift cards are uploaded and gift cards
     * are saved locally. Without a retailer id, gift cards are saved locally and all other cards
     * are uploaded. For example, a new gift card for a known retailer passes the duplicate check
     * and goes to saveCardToDatabase(false).
     */
    @Override
    public void saveCard() {
        final String cardNumber = cardData.getCardNumber();

        if(StringUtils.isNotEmpty(cardData.getRetailerId())) {
            AsyncQueryHandler handler = new AsyncQueryHandler(this.getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    boolean isCardExisted = false;
                    if(cursor != null) {
                        isCardExisted = cursor.getCount() > 0;
                        cursor.close();
                    }

                    if(isCardExisted) {
                        AddCardActivity.this.showToast(R.string.error_existing_card_name_and_number, true);
                    } else if(!StringUtils.isEmpty(AddCardActivity.this.cardData.getRetailerId()) && !AddCardActivity.this.cardData.isGiftCard()) {
                        AddCardActivity.this.uploadCard(true);
                    } else {
                        AddCardActivity.this.saveCardToDatabase(false);
                    }

                }
            };
            // onQueryComplete only looks at the cursor's row count, so selecting _id is enough.
            handler.startQuery(0, null, BeepNGoProviderContract.CardRetailerView.CONTENT_URI, new String[] {"_id"}, "retailer_server_id=? AND card_number=?", new String[] {this.cardData.getRetailerId(), cardNumber}, null);
        } else if(cardData.isGiftCard()) {
            saveCardToDatabase(false);
        } else {
            uploadCard(true);
        }
    }

    /**
     * Hides the keyboard and shows ScanCardImageFragment on the back stack, passing pendingFlag
     * into its arguments.
     */
    @Override
    public void setProgressVisible(boolean pendingFlag) {
        this.hideKeyboard();
        this.showFragment(ScanCardImageFragment.class, ScanCardImageFragment.class.getName(), ScanCardImageFragment.newArguments(pendingFlag), true);
    }

    /**
     * Shows a progress dialog, which onSupportTaskFragmentReady later closes through
     * dismissProgressDialog. It then hands cardData to a new UploadCardAsyncTaskFragment that
     * reports back to this activity as its task watcher.
     */
    public void uploadCard(boolean pendingFlag) {
        DialogHelper.showProgressDialog(this.getSupportFragmentManager(), R.string.text_add_new_card_progress_msg);
        UploadCardAsyncTaskFragment.newInstance(this.cardData)
                .show(this.getSupportFragmentManager(), this, "UploadNewCardAsyncTaskFragment");
    }

    /**
     * Saves the card through the content resolver. The first callback adds the "added" history row
     * from the saved values. The second logs analytics, requests an upload sync, returns the
     * stored server_id and refreshes the widgets.
     */
    public void saveCardToDatabase(boolean pendingFlag) {
        cardData.saveToDatabase(getContentResolver(), new BaseCardUploadData.OnSavedToDatabaseListener() {
            @Override
            public void onSavedToDatabase(BaseCardUploadData cardData, ContentValues cardValues) {
                insertHistoryEntry(getContentResolver(), cardValues);
            }

            @Override
            public void onPostSavedToDatabase(BaseCardUploadData cardData, ContentValues cardValues) {
                FlurryHelper.getInstance(AddCardActivity.this).logEventWithPairs("add_new_card", "card_type",
                        cardData.isGiftCard() ? "gift" : OfferType.MEMBER.getProtocolValue(), "store_name",
                        cardData.getRetailerName(), "store_type",
                        StringUtils.isEmpty(cardData.getRetailerId()) ? "regular" : "save_to_card",
                        "cellfire_enabled", "no");
                OfferAnalytics.getInstance(AddCardActivity.this).reportCardAdded(cardData.getLocalId());
                // The card was only written locally on this path, so an upload sync action is
                // requested for it.
                AddCardActivity.this.requestSync("com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD");
                finishWithResult(cardValues.getAsString("server_id"), cardData.isGiftCard(), false);
                WidgetProvider.refreshWidgets(AddCardActivity.this);
                WidgetProviderGrid.refreshWidgets(AddCardActivity.this);
                WidgetProviderShortcut.refreshWidgets(AddCardActivity.this);
            }
        });
    }

    /**
     * Before finishing, marks the retailer's store as a favorite when allowed and the card has a
     * retailer server id. The launching intent itself is reused as the result, so its original
     * extras come back along with card_id and is_gift_card.
     */
    private void finishWithResult(String cardServerId, boolean isGiftCard, Object uploadSucceeded) {
        if(this.canFavorite && !StringUtils.isEmpty(this.cardData.getRetailerId())) {
            FavoriteUpdater.setStoreFavorite(this, this.cardData.getLocalRetailerId(), true, null);
        }

        Intent data = this.getIntent();
        data.putExtra("card_id", cardServerId);
        data.putExtra("is_gift_card", isGiftCard);
        this.setResult(RESULT_OK, data);
        this.finishWithTransition(false);
    }

    /**
     * Builds an "added" card history row from a card's column values. The timestamp is the card's
     * updated value, and the title comes from CardUtils.orDefault over the card name and the
     * retailer name.
     */
    private static void insertHistoryEntry(ContentResolver resolver, ContentValues card) {
        ContentValues newHistory = new ContentValues();
        long updated = card.getAsLong("updated");
        newHistory.put("card_id", card.getAsString("server_id"));
        newHistory.put("timestamp", updated);
        newHistory.put("type", "card");
        newHistory.put("title", CardUtils.orDefault(card.getAsString("card_name"), card.getAsString("retailer_name")));
        newHistory.put("action", "added");
        newHistory.put("history_source", 1);
        newHistory.put("image_url", card.getAsString("image_url"));
        newHistory.put("short_desc", card.getAsString("notes"));
        resolver.insert(BeepNGoProviderContract.HistoryTable.CONTENT_URI, newHistory);
    }

    /**
     * Reads the card row by local id on the shared AsyncTask thread pool, off the main thread, and
     * writes its history entry. If the row is missing, nothing is inserted.
     */
    private void recordCardHistory(final long cardLocalId) {
        // record history
        final ContentResolver resolver = getContentResolver();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                final Cursor cardCursor = resolver.query(ContentUris.withAppendedId(BeepNGoProviderContract.CardTable.CONTENT_URI, cardLocalId),
                        null, null, null, null);
                if (cardCursor != null) {
                    if (cardCursor.moveToFirst()) {
                        final ContentValues cardValues = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cardCursor, cardValues);
                        insertHistoryEntry(resolver, cardValues);
                    }
                    cardCursor.close();
                }
            }
        };
        AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
    }

    /**
     * Same as the five-argument form with transition 0, which is FragmentTransaction.TRANSIT_NONE.
     */
    public void showFragment(Class<?> fragmentClass, String tag, Bundle arguments, boolean addToBackStack) {
        this.showFragment(fragmentClass, tag, arguments, addToBackStack, 0);
    }

    /**
     * Does nothing when isSafeToCommit is false, so such a call is dropped rather than queued. The
     * current content fragment is detached, not removed. A fragment already known under the tag is
     * reattached with the new arguments merged into its existing ones; otherwise a new one is
     * instantiated and added. Reopening the picker by its tag therefore brings back the same
     * instance.
     */
    public void showFragment(Class<?> fragmentClass, String tag, Bundle arguments, boolean addToBackStack, int transit) {
        if(this.isSafeToCommit()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.setTransition(transit);

            Fragment currentContent = manager.findFragmentById(R.id.content);
            if(currentContent != null) {
                // The visibility hints are flipped so that only the fragment being shown reports
                // itself as visible to the user.
                currentContent.setUserVisibleHint(false);
                ft.detach(currentContent);
            }

            Fragment fragment = manager.findFragmentByTag(tag);
            if(fragment == null) {
                fragment = Fragment.instantiate(this, fragmentClass.getName(), arguments);
                ft.add(R.id.content, fragment, tag);
            } else {
                if(arguments != null) {
                    fragment.getArguments().putAll(arguments);
                }
                ft.attach(fragment);
            }

            this.currentFragment = fragment;
            this.currentFragment.setUserVisibleHint(true);
            if(addToBackStack) {
                ft.addToBackStack(null);
            }

            ft.commit();
        }
    }

    public void setCanFavorite(boolean canFavorite) {
        this.canFavorite = canFavorite;
    }

    /**
     * Opens the card images in CardImageViewerFragment with a fade, on the back stack, under the
     * tag onBackPressed looks up, so back presses reach the viewer first.
     */
    @Override
    public void updateButtons(boolean editable, View fullscreenView, View barcodeView) {
        this.hideKeyboard();
        this.showFragment(CardImageViewerFragment.class, "CardImageViewerFragment", CardImageViewerFragment.newInstance(this.getCardData().getImageFile(), this.getCardData().getBackImageFile(), editable, this.getCardData().getCardType(), fullscreenView, barcodeView, false), true, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }

    /**
     * Loads the single retailer row by appending the local retailer id to the retailer table URI.
     * Only loader 1 is ever started, so the id is not checked.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, Uri.withAppendedPath(BeepNGoProviderContract.RetailerTable.CONTENT_URI, String.valueOf(cardData.getLocalRetailerId())), null, null, null, null);
    }

    /**
     * An empty cursor leaves cardData unchanged. Gift cards keep their own card name, while other
     * cards take the retailer's card_name. The four image URIs pass through parseUri.
     */
    @Override
    public void onLoadFinished(Loader loader, Object dataObj) {
        Cursor data = (Cursor)dataObj;
        if(data.moveToFirst()) {
            canFavorite = CursorUtils.getBoolean(data, "can_favorite");
            cardData.setLocalRetailerId(CursorUtils.getLong(data, "_id"));
            cardData.setRetailerId(CursorUtils.getString(data, "server_id"));
            cardData.setRetailerName(CursorUtils.getString(data, "name"));
            if(!cardData.isGiftCard())
                cardData.setCardName(CursorUtils.getString(data, "card_name"));
            cardData.setRetailerCardImageFile(parseUri(CursorUtils.getString(data, "card_image_url")));
            cardData.setRetailerCardBackImageFile(parseUri(CursorUtils.getString(data, "card_back_image_url")));
            cardData.setRetailerGiftCardImageFile(parseUri(CursorUtils.getString(data, "gift_card_image_url")));
            cardData.setRetailerGiftCardBackImageFile(parseUri(CursorUtils.getString(data, "gift_card_back_image_url")));
            setLogoUrl(CursorUtils.getString(data, "logo_url"));
            setCardImageUrl(CursorUtils.getString(data, "card_image_url"));
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Null or empty strings map to null instead of to an empty Uri.
     */
    private static Uri parseUri(String uri) {
        return StringUtils.isNotEmpty(uri)?Uri.parse(uri):null;
    }
}
