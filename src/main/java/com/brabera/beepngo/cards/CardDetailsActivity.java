/*
 * Shows either one saved card with its offers or a retailer's offers with no card; a nonzero card
 * id extra selects card mode. In card mode the header is shown, and bindCard fills it from a
 * cursor row and builds the checkout intent when the card has barcode data. The auto-beam extra
 * opens the checkout screen once both the card is bound with barcode data and the shared-element
 * enter transition has ended. Whichever of bindCard and the transition listener happens last opens
 * it, and the extra is removed so it fires at most once. Deleting runs from the delete dialog
 * through onDialogResult to a remove-card task fragment, and onSupportTaskFragmentReady finishes
 * the activity once the task reports a deleted result.
 */
package com.brabera.beepngo.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.showatcheckout.ShowAtCheckoutActivity;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.Measured;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Measured(openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out, closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class CardDetailsActivity extends MaterialDesignToolbarActivity implements SupportTaskWatcher {
    private static final Logger logger = LoggerFactory.getLogger(CardDetailsActivity.class);

    /**
     * The extra keys are prefixed with the class name so they cannot clash with other extras on
     * the same intent.
     */
    private static final String EXTRA_CARD_ID = CardDetailsActivity.class.getName() + "_EXTRA_CARD_ID";

    private static final String EXTRA_AUTO_BEAM = CardDetailsActivity.class.getName() + "_EXTRA_AUTO_BEAM";

    private static final String EXTRA_IMAGE_TRANSITION_NAME = CardDetailsActivity.class.getName() + "_EXTRA_IMAGE_TRANSITION_NAME";

    private static final String EXTRA_RETAILER_ID = CardDetailsActivity.class.getName() + "_EXTRA_RETAILER__ID";

    private static final String EXTRA_RETAILER_SERVER_ID = CardDetailsActivity.class.getName() + "_EXTRA_RETAILER_SERVER_ID";

    private static final String EXTRA_RETAILER_ICON = CardDetailsActivity.class.getName() + "_EXTRA_RETAILER_ICON";

    private static final String EXTRA_RETAILER_NAME = CardDetailsActivity.class.getName() + "_EXTRA_RETAILER_NAME";

    @Bind(R.id.card_image_view)
    ImageView mCardFrontImageView;

    @Bind(R.id.card_name_text_view)
    TextView mCardNameTextView;

    @Bind(R.id.card_number_text_view)
    TextView mCardNumberTextView;

    @Bind(R.id.text_pin_code)
    TextView mPinCodeTextView;

    @Bind(R.id.layout_pin_code)
    View mLayoutPinCode;

    @Bind(R.id.goto_map_button)
    ImageView mMapButtonView;

    @Bind(R.id.card_header_layout)
    View mCardHeaderView;


    /**
     * Filled by bindCard. Until then retailerId is -1, retailerServerId, the image URIs and
     * barcodeIntent are null, and cardType is 0.
     */
    private boolean isGiftCard;
    private String retailerServerId;
    private long retailerId = -1;
    private int cardType;
    private Uri frontImageUri;
    private Uri backImageUri;
    private Intent barcodeIntent;
    /**
     * True once the shared-element enter transition has ended or when there is none. bindCard
     * checks it before auto-beaming.
     */
    private boolean transitionEnded;
    /**
     * Created in onCreate, or after recreation taken from the fragment manager, so it is always
     * the fragment that is on screen.
     */
    CardOffersFragment offersFragment;
    private Target picassoTarget;

    /**
     * Builds an intent for card mode. cardId must be nonzero, because getCardId falls back to 0
     * and 0 selects retailer mode.
     */
    public static Intent createCardIntent(Context ctx, long cardId, boolean beam, String imageTransitionName) {
        Intent intent = new Intent(ctx, CardDetailsActivity.class);
        intent.putExtra(EXTRA_CARD_ID, cardId);
        intent.putExtra(EXTRA_AUTO_BEAM, beam);
        intent.putExtra(EXTRA_IMAGE_TRANSITION_NAME, imageTransitionName);
        return intent;
    }

    /**
     * Builds an intent for retailer mode. No card id extra is set, so getCardId returns 0 and the
     * retailer values are read from these extras.
     */
    public static Intent createRetailerCardIntent(Context ctx, long retailerId, String retailerServerId, String iconUrl, String retailerName) {
        Intent intent = new Intent(ctx, CardDetailsActivity.class);
        intent.putExtra(EXTRA_RETAILER_ID, retailerId);
        intent.putExtra(EXTRA_RETAILER_SERVER_ID, retailerServerId);
        intent.putExtra(EXTRA_RETAILER_ICON, iconUrl);
        intent.putExtra(EXTRA_RETAILER_NAME, retailerName);
        return intent;
    }

    /**
     * Returns 0 when the intent has no card id extra.
     */
    private long getCardId() {
        return getIntent().getLongExtra(EXTRA_CARD_ID, 0);
    }

    // For a card the retailer comes from the loaded card, otherwise from the intent extras.
    private long getRetailerId() {
        return getCardId() > 0 ? retailerId : getIntent().getLongExtra(EXTRA_RETAILER_ID, 0);
    }

    /**
     * Uses the same rule as getRetailerId. In card mode it is null until bindCard has run.
     */
    private String getRetailerServerId() {
        return getCardId() > 0 ? retailerServerId : getIntent().getStringExtra(EXTRA_RETAILER_SERVER_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_details);
        ButterKnife.bind(this);
        // Card mode shows the card header and uses a card-specific offers fragment. Retailer mode
        // hides the header and puts the retailer name and icon in the toolbar.
        boolean forCard = getCardId() != 0;
        if (forCard) {
            offersFragment = CardOffersFragment.newInstanceForCard(this, getCardId());
            mCardHeaderView.setVisibility(View.VISIBLE);
            String imageTransitionName = getIntent().getStringExtra(EXTRA_IMAGE_TRANSITION_NAME);
            // Without a transition name there is no shared-element transition to wait for, so the
            // auto-beam from bindCard can fire directly.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(imageTransitionName)) {
                ViewCompat.setTransitionName(mCardFrontImageView, imageTransitionName);
                setupSharedElementListener();
            } else {
                transitionEnded = true;
            }
        } else {
            String retailerIcon = getIntent().getStringExtra(EXTRA_RETAILER_ICON);
            String retailerName = getIntent().getStringExtra(EXTRA_RETAILER_NAME);
            // Retailer mode gets no logo resource (0), so updateToolbar loads the icon URL
            // instead.
            offersFragment = CardOffersFragment.newInstanceForRetailer(this, getRetailerId(), getRetailerServerId(), retailerIcon, retailerName);
            mCardHeaderView.setVisibility(View.GONE);
            updateToolbar(retailerName, retailerIcon, 0);
        }

        // On first creation the new fragment is added. After recreation the fragment manager has
        // already restored the earlier one, so the instance built above is dropped and the
        // restored one is used.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.card_offers_fragment, offersFragment);
            ft.commit();
        } else {
            offersFragment = (CardOffersFragment) getSupportFragmentManager().findFragmentById(R.id.card_offers_fragment);
        }
    }

    /**
     * Maps card type 1, 2 and 3 to a toolbar title and logo. Any other value, including the
     * default 0, leaves the toolbar unchanged.
     */
    private void applyCardTypeToolbar(int cardType) {
        switch (cardType) {
            case 1:
                updateToolbar(getString(R.string.text_loyalty_card), null, R.drawable.ic_star_white_36dp);
                break;
            case 2:
                updateToolbar(getString(R.string.text_gift_card), null, R.drawable.giftcard);
                break;
            case 3:
                updateToolbar(getString(R.string.title_card), null, R.drawable.other_fab_icn);
                break;
        }
    }

    /**
     * An empty title leaves the title view alone. A title goes into the custom toolbar title view,
     * and the action bar's own title is cleared.
     */
    private void updateToolbar(String title, String retailerIcon, int logoResource) {
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = ButterKnife.findById(toolbar, R.id.toolbar_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            setActionBarTitle("");
        }

        // When both are given, logoResource wins and the icon URL is ignored. The URL is loaded
        // with width 0 and a fixed height, so Picasso scales it to that height and keeps the
        // aspect ratio.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(retailerIcon) || logoResource > 0) {
            ImageView logoView = ButterKnife.findById(toolbar, R.id.toolbar_logo);
            if (logoResource > 0) {
                logoView.setImageResource(logoResource);
                logoView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.action_bar_small_icon_size);
                logoView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.action_bar_small_icon_size);
            } else {
                ImageLoader.getInstance(this).getPicasso().load(retailerIcon).resize(0, getResources().getDimensionPixelSize(R.dimen.action_bar_icon_height)).into(logoView);
            }

            logoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the transition as ended at once on API levels below 21 or when the window has no
     * shared-element enter transition. Otherwise the flag is set only when the transition
     * finishes.
     */
    @TargetApi(21)
    private void setupSharedElementListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = getWindow().getSharedElementEnterTransition();
            if (transition != null) {
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        transitionEnded = true;
                        // If bindCard ran before the transition ended, barcodeIntent is already
                        // set and the beam happens here. Removing the extra keeps a later bindCard
                        // from opening the checkout again.
                        if (barcodeIntent != null && getIntent().getBooleanExtra(EXTRA_AUTO_BEAM, false)) {
                            getIntent().removeExtra(EXTRA_AUTO_BEAM);
                            openShowAtCheckout();
                        }
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
            } else {
                transitionEnded = true;
            }
        } else {
            transitionEnded = true;
        }
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @OnClick(R.id.card_header_layout)
    void onBeamButtonClicked(View v) {
        openShowAtCheckout();
    }

    /**
     * Does nothing until bindCard has found barcode data. The card image is the shared element,
     * under the transition name stored in the checkout intent, which is the name bindCard gave the
     * image view.
     */
    public void openShowAtCheckout() {
        if (barcodeIntent != null) {
            String transitionName = ShowAtCheckoutActivity.getImageTransitionName(barcodeIntent);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, mCardFrontImageView, transitionName);
            ActivityCompat.startActivity(this, barcodeIntent, options.toBundle());
        }
    }

    public void setMapButtonVisible(boolean visible) {
        mMapButtonView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the card from the cursor's current row. It can run before or after the enter
     * transition ends.
     */
    public void bindCard(Cursor cursor) {
        final String title = CardUtils.getCardTitle(cursor);
        this.retailerId = CursorUtils.getLong(cursor, "retailer_id");
        this.retailerServerId = CursorUtils.getString(cursor, "retailer_server_id");
        this.isGiftCard = CursorUtils.getBoolean(cursor, "is_giftcard");
        this.cardType = CursorUtils.getInt(cursor, "card_type");
        // The front and back URIs are kept for openCardImageViewer.
        this.frontImageUri = CardImageLoader.getInstance(this).frontOrBackUri(cursor, true);
        this.backImageUri = CardImageLoader.getInstance(this).frontOrBackUri(cursor, false);
        applyCardTypeToolbar(cardType);

        CardImageLoader.getInstance(this).load(cursor, mCardFrontImageView);

        mCardNameTextView.setText(title);
        mCardNumberTextView.setText(CursorUtils.getString(cursor, "card_number"));

        final String pinCode = CursorUtils.getString(cursor, "pin_text");

        // The pin row appears only for gift cards with a non-empty pin. Otherwise it is hidden.
        if (isGiftCard && org.apache.commons.lang3.StringUtils.isNotEmpty(pinCode)) {
            mPinCodeTextView.setText(pinCode);
            mLayoutPinCode.setVisibility(View.VISIBLE);
        } else {
            mLayoutPinCode.setVisibility(View.GONE);
        }

        final String barcodeData = CursorUtils.getString(cursor, "barcode_data");
        // Without barcode data, barcodeIntent keeps its previous value, so on the first bind it
        // stays null and header clicks do nothing.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(barcodeData)) {
            barcodeIntent = CardUtils.buildCheckoutIntent(this, cursor);
            String transitionName = ShowAtCheckoutActivity.getImageTransitionName(barcodeIntent);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(transitionName)) {
                // Replaces the transition name set in onCreate, so the image view matches the
                // checkout screen's shared element.
                ViewCompat.setTransitionName(mCardFrontImageView, transitionName);
            }
            // This covers the case where the transition finished before the card loaded. The
            // reverse order is handled in the transition listener.
            if (transitionEnded && getIntent().getBooleanExtra(EXTRA_AUTO_BEAM, false)) {
                getIntent().removeExtra(EXTRA_AUTO_BEAM);
                openShowAtCheckout();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later reads of getIntent, such as getCardId and the auto-beam check, see the new extras.
        // onCreate does not run again, so the mode it chose stays.
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit and delete are offered only in card mode.
        if (getCardId() > 0) {
            getMenuInflater().inflate(R.menu.menu_card_detail, menu);
        }
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true. Any other item goes to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_update:
                openEditCard();
                break;
            case R.id.action_delete:
                showDeleteCardDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Preloads the image the viewer shows first: the back image when showOnlyBarcodeImage is true,
     * otherwise the front. It loads it at card size and starts the viewer whether the load
     * succeeds or fails. With no URI, for example showOnlyBarcodeImage true and backImageUri null,
     * the viewer starts at once.
     */
    public void openCardImageViewer(ImageView frontImage, ImageView backImage, boolean showOnlyBarcodeImage) {
        final Intent intent = CardImageViewerActivity.createIntent(this,
                mCardNameTextView.getText(),
                toolbar.getSubtitle(),
                frontImageUri,
                backImageUri,
                cardType,
                showOnlyBarcodeImage,
                frontImage,
                backImage);
        Uri imageUri = backImageUri;
        if (!showOnlyBarcodeImage) {
            imageUri = frontImageUri;
        }
        if (imageUri != null) {
            // Held in a field so the target stays referenced until the image has loaded.
            picassoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Skips starting the viewer when isAlive reports false.
                    if (isAlive()) {
                        startActivity(intent);
                    }
                    // Clears the field only if a later call has not already replaced it with a
                    // newer target.
                    if (picassoTarget == this) {
                        picassoTarget = null;
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (isAlive()) {
                        startActivity(intent);
                    }
                    if (picassoTarget == this) {
                        picassoTarget = null;
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            ImageLoader.getInstance(this)
                    .getPicasso()
                    .load(CommonUtils.withFileScheme(imageUri))
                    .resizeDimen(R.dimen.card_width, R.dimen.card_height)
                    .into(picassoTarget);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int button, String dlgTag, Bundle arguments) {
        // The tag must match the one used in showDeleteCardDialog. Every other dialog result goes
        // to the superclass.
        if ("delete_card_dialog".equals(dlgTag) && button == DialogInterface.BUTTON_POSITIVE) {
            // The activity is passed as the task watcher, so the outcome comes back through
            // onSupportTaskFragmentReady.
            RemoveCardAsyncTaskFragment.newInstance(getCardId()).show(getSupportFragmentManager(), this, "RemoveCardAsyncTaskFragment");
        } else {
            super.onDialogResult(dialog, button, dlgTag, arguments);
        }
    }

    public void showDeleteCardDialog() {
        BasicDialog dlg = new BasicDialog();
        dlg.setButtonType(BasicDialog.DialogButtonType.YES_NO);
        dlg.setTitleAndMessage(R.string.text_delete_card, R.string.text_delete_confirmation_card);
        // This tag is the one onDialogResult matches to start the delete.
        dlg.show(getSupportFragmentManager(), "delete_card_dialog");
    }

    private void openEditCard() {
        Intent intent = CardDataEditActivity.createIntent(this, getCardId());
        startActivity(intent);
    }

    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment asyncTaskSupportFragment) {
        // Only the remove-card task is handled. The activity finishes only when it reports a
        // non-null deleted result.
        if (asyncTaskSupportFragment instanceof RemoveCardAsyncTaskFragment) {
            if (((RemoveCardAsyncTaskFragment) asyncTaskSupportFragment).getDeleted() != null) {
                finish();
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "card_details";
    }

    @OnClick(R.id.goto_map_button)
    void onMapClicked() {
        // The map URI comes from the offers fragment. When it is null the click does nothing.
        Uri mapUri = offersFragment.getMapUri();
        if (mapUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
            try {
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    }
}
