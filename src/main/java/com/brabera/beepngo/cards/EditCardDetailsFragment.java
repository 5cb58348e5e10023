/*
 * Runs the form for adding or editing a card and keeps its widgets in step with the
 * BaseCardUploadData held by the host EditCardBaseActivity. On start the form is filled from that
 * object through populateCardData and refreshFormFields; on pause, on state save and before a
 * save, saveCardData copies the widget contents back into it. The barcode type follows the typed
 * card number through cardNumberWatcher until barcodeFormatFixed is set, which happens through the
 * picker dialog, through restored state, or at creation inside CardDataEditActivity. Camera scans,
 * currency choices, expiry dates and card-image reloads come back through activity results, dialog
 * callbacks and bus events, and they update the shared card data and the views. The more-options
 * panel is built lazily into a MoreOptionsViewHolder, and saveCardData reads the panel's fields
 * only when the holder exists.
 */
package com.brabera.beepngo.cards;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.BarcodeFormat;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.fragments.dialogs.BarcodeFormatPickerDialogFragment;
import com.brabera.beepngo.fragments.dialogs.BaseDialogFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.protocol.NewCardUploadData;
import com.brabera.beepngo.scanner.ScanBarcodeActivity;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.CurrencyHelper;
import com.brabera.beepngo.utils.DecimalKeyListener;
import com.brabera.beepngo.utils.FieldValidator;
import com.brabera.beepngo.utils.TextViewHelper;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

/**
 * Save Card Screen layout and fragment code
 *
 */
public class EditCardDetailsFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, BaseDialogFragment.DialogResultListener {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EditCardDetailsFragment.class);
    /**
     * Bundle key for barcodeFormatFixed. The class's simple name is used as a prefix so the key
     * does not clash with other keys in the same saved state.
     */
    private static final String saveStateBarcodeFormatFixedKey = EditCardDetailsFragment.class.getSimpleName() + ".SAVE_STATE_IS_BARCODE_FORMAT_FIXED";
    @Bind(R.id.edit_text_card_number) EditText mCardNumber;
    @Bind(R.id.text_more_options) TextView mMoreOptionsTextView;
    @Bind(R.id.layout_more) LinearLayout mLayoutMoreOptions;
    @Bind(R.id.edit_other_card_name) EditText mOtherCardNameEditText;
    @Bind(R.id.layout_other_card) View mLayoutOtherCard;
    @Bind(R.id.layout_loyalty_card) View mLayoutBrandLogo;
    @Bind(R.id.layout_gift_card) View mLayoutGiftCard;
    @Bind(R.id.layout_gift_card_balance) View mLayoutGiftCardPin;
    @Bind(R.id.layout_card_number) View mLayoutCardNumber;
    @Bind(R.id.layout_barcode_scan) View mLayoutBarcodeScan;
    @Bind(R.id.barcode_scan_label) TextView mBarcodeScanLabel;
    @Bind(R.id.scroll_view) ScrollView mScrollView;
    @Bind(R.id.image_brand) ImageView mBrandImageView;
    @Bind(R.id.image_front_card_image) ImageView mFrontCardImageView;
    @Bind(R.id.image_back_card_image) ImageView mBackCardImageView;
    @Bind(R.id.text_brand_name) TextView mBrandName;
    @Bind(R.id.text_card_name) TextView mCardNameTextView;
    @Bind(R.id.text_membership_id) TextView mMembershipIdLabel;
    @Bind(R.id.image_front_retake) View mFrontImageRetake;
    @Bind(R.id.image_back_retake) View mBackImageRetake;
    @Bind(R.id.icon_barcode) ImageView mIconBarcode;
    @Bind(R.id.gift_card_currency_text) TextView mGiftCardCurrencyText;
    @Bind(R.id.edit_gift_card_value) EditText mGiftCardValue;
    @Bind(R.id.edit_gift_card_pin) EditText mGiftCardPin;
    /**
     * The host is set in onAttach and cleared in onDetach. The methods below read the shared card
     * data through it without a null check, so they rely on the fragment being attached.
     */
    private EditCardBaseActivity editCardActivity;
    /**
     * Null until the more-options panel is first opened, and null again after onDestroyView.
     */
    private MoreOptionsViewHolder moreOptions;
    /**
     * Copied from the card in populateCardData. A value of 1 sets the membership-id label; 2 sets
     * the gift-card label, shows the gift fields and shows the expiry field in the panel; any
     * other value is handled as a generic card number.
     */
    private int cardType;
    /**
     * Keeps a strong reference to the pending Picasso Target. Picasso holds targets weakly, so
     * without this field the anonymous target could be collected before its bitmap arrives.
     */
    private Target cardImageTarget;
    /**
     * When true, the current barcodeFormat is kept while the number is typed, as long as the new
     * text can still be encoded in it.
     */
    private boolean barcodeFormatFixed = false;
    /**
     * The format last detected or picked; applyBarcodeFormat writes its symbology into the card.
     */
    private BarcodeFormat barcodeFormat;
    /**
     * True between onCreateView and onDestroyView. saveCardData returns early when it is false, so
     * it never reads views that are not bound.
     */
    private boolean viewCreated;

    /**
     * Attached only while the number is editable. refreshFormFields always removes it before it
     * may re-add it, so it is never registered twice.
     */
    private final TextWatcher cardNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Blank input leaves the format and the icon unchanged.
            if (!org.apache.commons.lang3.StringUtils.isBlank(s.toString())) {
                if (barcodeFormatFixed) {
                    // A fixed format is released when it is not among the formats detectAllFormats
                    // reports for the new text.
                    Collection<BarcodeFormat> formats = BarcodeTypes.detectAllFormats(s.toString());
                    if (!formats.contains(barcodeFormat)) {
                        barcodeFormatFixed = false;
                    }
                }
                // Also reached in the same call in which the format was just released, so a
                // fitting format is detected at once.
                if (!barcodeFormatFixed) {
                    barcodeFormat = BarcodeTypes.detectFormat(s.toString());
                    applyBarcodeFormat(barcodeFormat);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_card_details, container, false);
        // attachToRoot is false because the fragment manager adds the returned view itself. bind
        // fills the @Bind fields through the view binder.
        ButterKnife.bind(this, rootView);
        // With no transformation method the PIN is shown as plain text, even if the layout
        // declares a password input.
        mGiftCardPin.setTransformationMethod(null);
        DecimalKeyListener decimalKeyListener = new DecimalKeyListener();
        mGiftCardValue.setFilters(new InputFilter[]{decimalKeyListener});
        mGiftCardValue.setInputType(InputType.TYPE_CLASS_TEXT);
        // setInputType installs a key listener for text, and setRawInputType then switches the
        // keyboard to decimal digits without replacing that listener. The DecimalKeyListener
        // filter limits what is accepted.
        mGiftCardValue.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        // This watcher only logs each edit at debug level.
        mGiftCardValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                logger.debug("::beforeTextChange {}, {}, {}, {}", s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                logger.debug("::onTextChange {}, {}, {}, {}", s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                logger.debug("::afterTextChange {}", s);
            }
        });
        MaterialDesignToolbarActivity activity = (MaterialDesignToolbarActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title depends on the host. AddCardActivity shows its card-type title,
            // CardDataEditActivity gets the fixed edit title, and any other host keeps its current
            // title.
            if (activity instanceof AddCardActivity) {
                ((AddCardActivity) activity).showCardTypeTitle();
            } else if (activity instanceof CardDataEditActivity) {
                activity.setActionBarTitleRes(R.string.title_edit_card);
            }

        }
        // Needed so that onCreateOptionsMenu adds the save action to the toolbar.
        setHasOptionsMenu(true);
        // Restored state takes priority. A fresh edit screen starts with the format fixed, so the
        // existing card's barcode type survives typing as long as the number still fits it; a new
        // card starts with detection on.
        if (savedInstanceState != null) {
            barcodeFormatFixed = savedInstanceState.getBoolean(saveStateBarcodeFormatFixedKey);
        } else {
            barcodeFormatFixed = getActivity() instanceof CardDataEditActivity;
        }
        viewCreated = true;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the holder makes the next onClickMoreOptions build it against the new view
        // hierarchy.
        moreOptions = null;
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The card data is flushed first, because the card object lives in the activity and only
        // the barcode flag goes into this bundle.
        saveCardData();
        outState.putBoolean(saveStateBarcodeFormatFixedKey, barcodeFormatFixed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getAnalyticsName() {
        return "add_card_details";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is rethrown with a message naming the host, so a wrong host class fails on
        // attach and not in a later callback.
        try {
            editCardActivity = (EditCardBaseActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EditCardBaseActivity");
        }
    }

    @Override
    public void onDetach() {
        editCardActivity = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_card_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar save action follows the same path as the save button.
        if (item.getItemId() == R.id.action_save) {
            onClickSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The form is refilled on every start, not only after creation, so it shows whatever the
        // card data holds at that time. Bus registration lasts until onStop, so card-image events
        // are handled only while the fragment is started.
        final BaseCardUploadData card = editCardActivity.getUploadData();
        if (card != null) {
            populateCardData();
        }
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps typed input in the card object before the scanner or currency
        // screen covers this one.
        saveCardData();
    }

    /**
     * Sets labels, visibility and editability from cardType, the retailer id, the activity's
     * validateCard result and the card source. onActivityResult calls it again after a scan to
     * switch the number field to read-only.
     */
    private void refreshFormFields() {
        final BaseCardUploadData card = editCardActivity.getUploadData();

        if (cardType == 1) {
            mMembershipIdLabel.setText(R.string.text_membership_id);
        } else if (cardType == 2) {
            mMembershipIdLabel.setText(R.string.text_gift_card_id);
            mLayoutGiftCard.setVisibility(View.VISIBLE);
            mLayoutGiftCardPin.setVisibility(View.VISIBLE);
        } else {
            mMembershipIdLabel.setText(R.string.hint_card_number);
            mLayoutGiftCard.setVisibility(View.GONE);
            mLayoutGiftCardPin.setVisibility(View.GONE);
        }

        // With no retailer, the logo area gives way to a free-text name field. Focus is requested
        // through post so that it is applied after the current layout work.
        if (org.apache.commons.lang3.StringUtils.isEmpty(card.getRetailerId())) {
            mLayoutBrandLogo.setVisibility(View.GONE);
            mLayoutOtherCard.setVisibility(View.VISIBLE);
            mOtherCardNameEditText.post(new Runnable() {
                @Override
                public void run() {
                    mOtherCardNameEditText.requestFocus();
                }
            });
        }

        // The scan row and its label are shown only when the activity's validateCard returns true.
        if (editCardActivity.validateCard()) {
            mLayoutBarcodeScan.setVisibility(View.VISIBLE);
            mBarcodeScanLabel.setVisibility(View.VISIBLE);
        } else {
            mLayoutBarcodeScan.setVisibility(View.GONE);
            mBarcodeScanLabel.setVisibility(View.GONE);
        }

        // The watcher is removed before the branches, so the else branch can add it back without
        // creating a duplicate.
        mCardNumber.removeTextChangedListener(cardNumberWatcher);
        // A scanned number is read-only and the label offers a rescan. A manual number stays
        // editable, runs format detection on each change and takes focus when it is empty.
        if ("scanned".equals(card.getCardSource())) {
            mLayoutCardNumber.setEnabled(false);
            mBarcodeScanLabel.setText(R.string.rescan_barcode);
            mCardNumber.setEnabled(false);
        } else {
            mLayoutCardNumber.setEnabled(true);
            mCardNumber.setEnabled(true);
            mBarcodeScanLabel.setText(R.string.scan_use_camera);
            mCardNumber.addTextChangedListener(cardNumberWatcher);
            if (org.apache.commons.lang3.StringUtils.isEmpty(mCardNumber.getText())) {
                mCardNumber.requestFocus();
            }
        }
    }

    /**
     * Fills every form widget from the card and ends with refreshFormFields. On the first call the
     * number watcher is not yet attached, so setting the stored number does not run detection.
     */
    public void populateCardData() {
        BaseCardUploadData card = editCardActivity.getUploadData();
        cardType = card.getCardType();
        // With a fixed format, barcodeFormat is restored from the card so the watcher's
        // compatibility check compares against the stored type.
        if (barcodeFormatFixed) {
            barcodeFormat = BarcodeTypes.formatForSymbology(card.getBarcodeType());
        }
        mCardNameTextView.setText(CardUtils.orDefault(card.getCardName(), card.getRetailerName()));
        mCardNumber.setText(card.getCardNumber());
        TextViewHelper.setTextOrHide(mBrandName, card.getRetailerName(), TextUtils.equals(card.getRetailerName(), mCardNameTextView.getText()), mBrandName);
        TextViewHelper.setEditTextContent(mOtherCardNameEditText, CardUtils.orDefault(card.getCardName(), card.getRetailerName()));
        TextViewHelper.setEditTextContent(mGiftCardPin, card.getPinCode());
        TextViewHelper.setEditTextContent(mGiftCardValue, CardUtils.formatPrice(card.getCurrency(), card.getAmount(), false));
        // The icon shows the card's stored type. For non-scanned cards applyBarcodeFormat also
        // writes the matching symbology back into the card.
        applyBarcodeFormat(BarcodeTypes.formatForSymbology(card.getBarcodeType()));
        mGiftCardCurrencyText.setText(CardUtils.currencySymbol(card.getCurrency()));
        mGiftCardCurrencyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is matched in onActivityResult to handle the picked currency.
                startActivityForResult(new Intent(getActivity(), CardCurrenciesActivity.class), 2);
            }
        });

        // The logo is loaded only for types 1 and 2, and an empty URL hides the image view.
        if (cardType == 1 || cardType == 2) {
            String logoUrl = editCardActivity.getRetailerLogoUrl();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(logoUrl)) {
                ImageLoader.getInstance(getActivity())
                        .getPicasso()
                        .load(logoUrl)
                        .into(mBrandImageView);
            } else {
                mBrandImageView.setVisibility(View.GONE);
            }
        }

        loadCardImages(true, true);

        // refreshFormFields runs last because it branches on the cardType read at the top.
        refreshFormFields();
    }

    /**
     * Returns without effect when there is no activity or the image views are unbound. Otherwise
     * it loads the requested sides and shows each retake hint only while that side has no custom
     * image.
     */
    private void loadCardImages(boolean loadFront, boolean loadBack) {
        if (getActivity() == null || mBackCardImageView == null || mFrontCardImageView == null) {
            return;
        }
        final BaseCardUploadData card = editCardActivity.getUploadData();
        if (loadBack) {
            CardImageLoader.getInstance(getActivity())
                    .requestForUploadBack(card)
                    .resizeDimen(R.dimen.loader_card_image_width, R.dimen.loader_card_image_height)
                    .into(mBackCardImageView);
        }
        if (loadFront) {
            CardImageLoader.getInstance(getActivity())
                    .requestForUpload(card)
                    .resizeDimen(R.dimen.loader_card_image_width, R.dimen.loader_card_image_height)
                    .into(mFrontCardImageView);
        }

        mFrontImageRetake.setVisibility(card.isCustomFrontImage() ? View.GONE : View.VISIBLE);
        mBackImageRetake.setVisibility(card.isCustomBackImage() ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void onCardImageChangedEvent(EditCardBaseActivity.CardImageEvent event) {
        // Reloads only the side named by the event. For example, back = true gives loadFront =
        // false and loadBack = true.
        loadCardImages(!event.back, event.back);
    }

    /**
     * Copies the widget contents into the shared card. It only overwrites fields from the current
     * widgets, so calling it again on pause, on state save and on save is harmless.
     */
    public void saveCardData() {
        BaseCardUploadData card = editCardActivity.getUploadData();
        if (card == null || !viewCreated) {
            return;
        }
        if (card instanceof NewCardUploadData) {
            NewCardUploadData newCard = (NewCardUploadData)card;
            // A new card with no source yet is marked manual.
            if (newCard.getCardSource() == null) {
                newCard.setCardSource("manual");
            }
        }
        // With a retailer, the name comes from the label field in the panel, and only if the panel
        // has been built. Without one, it comes from the other-card name field shown in that case.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(card.getRetailerId())) {
            if (moreOptions != null) {
                card.setCardName(moreOptions.cardLabelEditText.getText().toString());
            }
        } else {
            card.setCardName(mOtherCardNameEditText.getText().toString());
        }

        // A blank currency falls back to CurrencyHelper's default currency code.
        if (org.apache.commons.lang3.StringUtils.isBlank(card.getCurrency())) {
            card.setCurrency(CurrencyHelper.getDefaultCurrency().getCurrencyCode());
        }

        card.setCardNumber(mCardNumber.getText().toString());
        // For manual entry the barcode data mirrors the typed number. A scanned card keeps the
        // barcode data that the scan set.
        if (!"scanned".equals(card.getCardSource())) {
            card.setBarcodeData(card.getCardNumber());
        }

        if (moreOptions != null) {
            card.setNotes(moreOptions.notesEditText.getText().toString());
        }
        // Text that parsePrice rejects with a ParseException is stored as an amount of 0.0.
        try {
            card.setAmount(CardUtils.parsePrice(mGiftCardValue.getText().toString()));
        } catch (ParseException e) {
            card.setAmount(0.0);
        }
        card.setPinCode(mGiftCardPin.getText().toString());
    }

    @OnClick(R.id.button_save)
    public void onClickSave() {
        saveCardData();
        if (validateForm()) {
            editCardActivity.saveCard();
        }
    }

    @OnClick(R.id.icon_barcode)
    void onClickBarcodeSymbol(View view) {
        BaseCardUploadData card = editCardActivity.getUploadData();
        if (card == null) return;
        FieldValidator validator = new FieldValidator(mCardNumber);
        if (!validator.requireMinLength(1, R.string.error_required, R.string.error_required, new Object[]{1}).isValid()) {
            return;
        }
        BarcodeFormat format;
        if (barcodeFormatFixed) {
            format = BarcodeTypes.formatForSymbology(card.getBarcodeType());
        } else {
            format = barcodeFormat;
        }
        // The picker's choice comes back through onDialogResult, matched by this tag.
        BarcodeFormatPickerDialogFragment.newInstance(mCardNumber.getText().toString(), format)
                .showForResult(this, "barcode_symbology_type_picker_dialog");
    }

    @OnClick({R.id.image_front_container, R.id.image_back_container})
    void onClickCardImage(View view) {
        final boolean back = view.getId() == R.id.image_back_container;
        BaseCardUploadData card = editCardActivity.getUploadData();
        if (card == null) return;

        if (back ? card.isCustomBackImage() : card.isCustomFrontImage()) {
            RequestCreator creator = back ?
                    CardImageLoader.getInstance(getActivity())
                            .requestForUploadBack(card)
                    :
                    CardImageLoader.getInstance(getActivity())
                            .requestForUpload(card);
            cardImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    refreshCardImages();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    refreshCardImages();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                private void refreshCardImages() {
                    if (editCardActivity != null)
                        editCardActivity.updateButtons(back, mFrontCardImageView, mBackCardImageView);
                    // The field is cleared only if no newer click has replaced this target, so a
                    // later pending target stays referenced.
                    if (cardImageTarget == this)
                        cardImageTarget = null;
                }
            };
            creator.resizeDimen(R.dimen.card_width, R.dimen.card_height).into(cardImageTarget);
        } else {
            editCardActivity.setProgressVisible(back);
        }
    }

    @OnClick({R.id.layout_barcode_scan})
    void onClickScanBarcode(View view) {
        // Request code 1 is matched in onActivityResult to handle the scan result.
        startActivityForResult(new Intent(getActivity(), ScanBarcodeActivity.class), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseCardUploadData card = editCardActivity.getUploadData();
        // After a successful scan, the activity stores the digits and symbology in the card. The
        // number field then shows the card's number, and refreshFormFields switches the form to
        // scanned mode.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                editCardActivity.handleScannedBarcode(
                        data.getStringExtra("arg_barcode_digits"),
                        data.getStringExtra("arg_barcode_symbology")
                );
                mCardNumber.setText(card.getCardNumber());
                refreshFormFields();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String currencyCode = data.getStringExtra("com.brabera.beepngo.cards.CardCurrenciesActivity.RESULT_CURRENCY_CODE");
                // Nothing changes when the same currency is picked again. The value is reformatted
                // in the new currency only if the field is non-empty, so an empty field stays
                // empty.
                if (!org.apache.commons.lang3.StringUtils.equals(currencyCode, card.getCurrency())) {
                    card.setCurrency(currencyCode);
                    mGiftCardCurrencyText.setText(CardUtils.currencySymbol(currencyCode));
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(mGiftCardValue.getText().toString())) {
                        mGiftCardValue.setText(CardUtils.formatPrice(currencyCode, card.getAmount(), false));
                    }
                }
            }
        }
    }

    @Override
    public void onDialogResult(DialogInterface d, int requestCode, String tag, Bundle data) {
        // The picked format becomes fixed, so typing keeps it for as long as the number still fits
        // it.
        if ("barcode_symbology_type_picker_dialog".equals(tag)) {
            barcodeFormat = BarcodeFormatPickerDialogFragment.getResultFormat(data);
            applyBarcodeFormat(barcodeFormat);
            barcodeFormatFixed = true;
        }
    }

    @Override
    public void onDialogDismiss(DialogInterface d, String tag, Bundle data) {
    }
    /**
     * i is the year, i1 the zero-based month and i2 the day. For example, month index 2 is stored
     * as "3" and shows as 03 in the MM/yyyy text. Focus then moves on to the notes field.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        Calendar c = Calendar.getInstance();
        c.set(i, i1, i2);
        BaseCardUploadData card = editCardActivity.getUploadData();
        card.setExpiryMonth(Integer.toString(i1 + 1));
        card.setExpiryYear(Integer.toString(i));
        moreOptions.expiryDateEditText.setText(new SimpleDateFormat("MM/yyyy", Locale.getDefault()).format(c.getTime()));
        moreOptions.notesEditText.requestFocus();
    }

    /**
     * A scanned card only hides the icon and keeps its barcode type. Any other card takes the
     * format's symbology and shows the matching icon.
     */
    private void applyBarcodeFormat(BarcodeFormat format) {
        BaseCardUploadData card = editCardActivity.getUploadData();
        if ("scanned".equals(card.getCardSource())) {
            mIconBarcode.setVisibility(View.GONE);
        } else {
            card.setBarcodeType(BarcodeTypes.symbologyFor(format));
            mIconBarcode.setImageResource(BarcodeTypes.iconFor(format));
            mIconBarcode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The card number is always required, and the other-card name is also required when there is
     * no retailer. The &= still runs the second check when the first fails, so both fields can
     * show their errors together.
     */
    private boolean validateForm() {
        FieldValidator validator = new FieldValidator(mCardNumber);
        boolean valid = validator.requireMinLength(1, R.string.error_required, R.string.error_required, 1)
                .isValid();
        if (org.apache.commons.lang3.StringUtils.isBlank(editCardActivity.getUploadData().getRetailerId())) {
            validator.setEditText(mOtherCardNameEditText);
            valid &= validator.requireMinLength(1, R.string.error_required, R.string.error_required, 1).isValid();
        }
        validator.release();
        return valid;
    }

    @OnClick({R.id.text_more_options})
    void onClickMoreOptions(View view) {
        if (moreOptions == null) {
            View root = mLayoutMoreOptions.findViewById(R.id.layout_more_options);
            if (root == null) {
                root = LayoutInflater.from(editCardActivity).inflate(R.layout.layout_card_more_options, null);
            }
            moreOptions = new MoreOptionsViewHolder(root);
        }
        if (moreOptions.rootView.getParent() == null) {
            mLayoutMoreOptions.addView(moreOptions.rootView, 0);
            mMoreOptionsTextView.setText(R.string.text_less_options);
        } else {
            mLayoutMoreOptions.removeView(moreOptions.rootView);
            mMoreOptionsTextView.setText(R.string.text_more_options);
        }
    }

    /**
     * An inner class, so it reads the fragment's cardType, host and container. It fills the
     * expiry, label and notes fields from the card when it is built.
     */
    class MoreOptionsViewHolder {
        @Bind(R.id.layout_label) View labelLayout;
        @Bind(R.id.layout_expiry) View expiryLayout;
        @Bind(R.id.layout_more_options) View rootView;
        @Bind(R.id.edit_text_expiry_date) EditText expiryDateEditText;
        @Bind(R.id.edit_note) EditText notesEditText;
        @Bind(R.id.edit_label) EditText cardLabelEditText;
        private LayoutTransition layoutTransition;

        MoreOptionsViewHolder(View root) {
            ButterKnife.bind(this, root);
            BaseCardUploadData card = editCardActivity.getUploadData();

            CardUtils.setExpiryText(expiryDateEditText, card.getExpiryMonth(), card.getExpiryYear());
            TextViewHelper.setEditTextContent(cardLabelEditText, card.getCardName());
            TextViewHelper.setEditTextContent(notesEditText, card.getNotes());

            // The expiry row is shown only for card type 2.
            if (cardType == 2) {
                expiryLayout.setVisibility(View.VISIBLE);
            } else {
                expiryLayout.setVisibility(View.GONE);
            }

            // The label row is shown only when there is a retailer, which matches saveCardData
            // reading the label only in that case.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(card.getRetailerId())) {
                labelLayout.setVisibility(View.VISIBLE);
            } else {
                labelLayout.setVisibility(View.GONE);
            }

            // Requires the container to have a LayoutTransition. Once the panel has finished
            // appearing, the scroll view scrolls to the bottom so the new fields are in view.
            layoutTransition = mLayoutMoreOptions.getLayoutTransition();
            layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    if (view.getId() == R.id.layout_more_options && transitionType == LayoutTransition.APPEARING) {
                        mScrollView.smoothScrollTo(0, mScrollView.getHeight());
                    }
                }
            });
        }

        @OnClick(R.id.edit_text_expiry_date)
        public void editTextExpiryDateClicked(View view) {
            if (view instanceof EditText) {
                EditText dateEditText = (EditText) view;
                ExpiryDatePickerFragment dp = new ExpiryDatePickerFragment();
                dp.setSelectedDate(CardUtils.parseExpiry(dateEditText.getText().toString()));
                dp.showDialog(EditCardDetailsFragment.this, "datePicker");
            }
        }
    }
}
