/*
 * Base screen for configuring a home screen widget by picking cards: it lists cards from a content
 * provider in a grid, and getWidgetType decides whether one tap picks a single card
 * (onCardSelected) or checkboxes collect several for confirmation (onSelectionConfirmed). onCreate
 * reads the widget id from the launching intent, builds the adapter and action bar, then starts
 * loader 1. onLoadFinished fills the adapter, calls the subclass's loadSelection once to restore
 * saved checks, and posts a dialog that ends the screen when there are no cards. The preference
 * helpers store values per widget in one preferences file, under keys built from tag, widget id
 * and key.
 */
package com.brabera.beepngo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.cards.CardSortPreference;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.cards.CardsAdapter;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.SyncStatus;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;

public abstract class WidgetConfigurationActivity extends MaterialDesignToolbarActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * TYPE_GRID and TYPE_STACK turn on multi-select mode; the other two use single-tap selection.
     */
    public enum WidgetType { TYPE_SHORTCUT, TYPE_CARD, TYPE_GRID, TYPE_STACK }

    private static final Logger logger = LoggerFactory.getLogger(WidgetConfigurationActivity.class);

    private GridView gridView;
    private View progressPanel;

    private CheckBox selectAllCheckBox;
    private TextView titleText;

    protected CardsAdapter cardsAdapter;
    private CardSortPreference cardHelper;

    /**
     * Widget id from the launching intent, or INVALID_APPWIDGET_ID when the extra is missing; it
     * is part of every preference key the save helpers write.
     */
    protected int appWidgetId;

    /**
     * Set after the first finished load, so loadSelection runs only for the first cursor and not
     * on each reload.
     */
    private boolean loaded;
    private boolean scrollToTop = false;
    /**
     * -1 until a load finishes; after that it holds the row count of the last loader-1 cursor, or
     * 0 for a null cursor.
     */
    protected int itemCount = -1;
    /**
     * Keeps the no-cards dialog to one posting per activity instance, even if the loader delivers
     * empty results again.
     */
    private boolean noCardsDialogShown;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The INVALID_APPWIDGET_ID default lets a missing extra be logged instead of failing; the
        // screen still carries on with that id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            logger.debug("onCreate: type:{}: EXTRA_APPWIDGET_ID not passed! {}",
                    getWidgetTag(), CommonUtils.describeIntent(intent));
        } else {
            logger.debug("onCreate: type:{}: intent: {}", getWidgetTag(), CommonUtils.describeIntent(intent));
        }

        setContentView(R.layout.activity_widget_configuration);

        cardHelper = CardSortPreference.getInstance(this);
        cardsAdapter = new CardsAdapter(this);
        // Checkboxes are shown only for grid and stack widgets.
        if (isMultiSelectMode()) {
            cardsAdapter.setShowCheckboxes(true);
        }

        gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(cardsAdapter);
        gridView.setOnItemClickListener(this);

        // On recreation this restores the scroll position and the last known card count; a fresh
        // start marks the count as unknown with -1.
        if (savedInstanceState != null) {
            gridView.setSelection(savedInstanceState.getInt("position", 0));
            itemCount = savedInstanceState.getInt("itemCount", -1);
        } else {
            itemCount = -1;
        }

        progressPanel = findViewById(R.id.progress_panel);

        if (isMultiSelectMode()) {
            // Multi-select replaces the action bar title with a custom view that holds a
            // select-all checkbox and a title showing the checked count.
            final View view = getLayoutInflater().inflate(R.layout.layout_widget_config_action_bar, null);
            selectAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
            // The checkbox has already toggled itself when onClick runs, so its new state is
            // applied to every card.
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardsAdapter.checkAll(selectAllCheckBox.isChecked());
                    updateSelectionState();
                }
            });

            titleText = (TextView) view.findViewById(R.id.title_text);
            // Tapping the title flips the checkbox by hand, then applies the same state that a
            // checkbox tap would.
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
                    cardsAdapter.checkAll(selectAllCheckBox.isChecked());
                    updateSelectionState();
                }
            });

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(view);
                actionBar.setLogo(0);
            }
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {

                // Single-select shows a hint as the title, drawn in a light font through
                // TypefaceSpan and indented by margin_minimum through a zero-length leading-margin
                // span at the start.
                SpannableStringBuilder hintSpanBuilder = new SpannableStringBuilder();
                CharSequence hintSpan = getString(R.string.widget_select_a_card);
                hintSpanBuilder.append(hintSpan).setSpan(
                        new TypefaceSpan(this, "fonts/Roboto-Light.ttf"),
                        0, hintSpanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hintSpanBuilder.setSpan(
                        new LeadingMarginSpan.Standard(getResources().getDimensionPixelOffset(R.dimen.margin_minimum)),
                        0,
                        0,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                );

                actionBar.setTitle(hintSpanBuilder);
                actionBar.setIcon(R.drawable.icn_bng_round);
            }

        }

        // Starts the card list load under id 1, the only id the loader callbacks act on.
        restartLoader(1, null, this);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    /**
     * Asks the subclass each time instead of caching, so the answer always follows
     * getWidgetType().
     */
    private boolean isMultiSelectMode() {
        return getWidgetType() == WidgetType.TYPE_GRID || getWidgetType() == WidgetType.TYPE_STACK;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Done action exists only in multi-select mode, so onOptionsItemSelected sees
        // action_done only there.
        if (isMultiSelectMode()) {
            getMenuInflater().inflate(R.menu.menu_widget_configuration, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // With no checked cards a hint dialog is shown and the screen stays open. When
                // every card is checked, null is passed instead of the set: 5 of 5 checked passes
                // null, while 3 of 5 passes those 3 ids.
                Set<String> ids = cardsAdapter.getCheckedCards();
                if (ids == null || ids.size() == 0) {
                    BasicDialog dialog = new BasicDialog();
                    dialog.setMessage(0, R.string.widget_no_cards_selected);
                    dialog.show(getSupportFragmentManager(), "NOTHING_SELECTED");
                } else {
                    onSelectionConfirmed(ids.size() == cardsAdapter.getCount() ? null : ids);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        String order = cardHelper.getSortOrderClause();

        // Excludes rows whose card_sync_status equals 3, passed as a bound selection argument;
        // rows are sorted by the user's sort preference clause.
        String selection = "card_sync_status != ?";
        String[] selectionArgs = new String[] {String.valueOf(3)};

        // Any other id yields a null loader.
        if (id == 1) {
            loader = new TimeoutCursorLoader(this,
                    BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    order);
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader's data is reset.
        if (loader.getId() == 1 && cardsAdapter != null) {
            cardsAdapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int currentCardCount = 0;
        if (loader.getId() == 1 && cardsAdapter != null) {
            // loadSelection needs the cursor in the adapter first, and updateSelectionState runs
            // after it so the title count and select-all box show the restored checks.
            cardsAdapter.swapCursor(data);

            if (!loaded) {
                loadSelection();
                loaded = true;
            }
            updateSelectionState();

            if (data != null) {
                currentCardCount = data.getCount();
                if (this.scrollToTop) {
                    gridView.setSelection(0);
                }
            }

            // The progress panel stays visible while a card sync has status SYNC_STARTED, and is
            // hidden on the first load that finishes after that.
            if (progressPanel != null && !UserManager.getInstance(this).getCardsSyncStatus().equals(SyncStatus.SYNC_STARTED)) {
                progressPanel.setVisibility(View.GONE);
            }
        }

        if (this.scrollToTop) {
            this.scrollToTop = false;
        }

        // Posting through a Handler shows the dialog after this callback returns, because fragment
        // transactions may not be committed from inside onLoadFinished.
        if (loader.getId() == 1) {
            this.itemCount = currentCardCount;
            if (itemCount == 0 && !noCardsDialogShown) {
                logger.debug("onLoadFinished: type:{}: no cards to select!", getWidgetTag());
                noCardsDialogShown = true;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        BasicDialog dialog = new BasicDialog();
                        dialog.setMessage(0, R.string.widget_no_cards);
                        dialog.show(getSupportFragmentManager(), "DIALOG_TAG_NO_CARDS");
                    }
                });
            }
        }
    }

    /*----------------------------------------------------------------------------------------------
     * 	DIALOGFRAGMENTLISTENER METHODS
     *--------------------------------------------------------------------------------------------*/
    @Override
    public void onDialogDismiss(DialogInterface dialog, String dialogTag, Bundle data) {
        super.onDialogDismiss(dialog, dialogTag, data);
        // Only the no-cards dialog ends the screen; dismissing the nothing-selected dialog just
        // closes it.
        if ("DIALOG_TAG_NO_CARDS".equals(dialogTag)) {
            // exit without sending widget id
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /*----------------------------------------------------------------------------------------------
     * 	ONITEMCLICKLISTENER METHODS
     *--------------------------------------------------------------------------------------------*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond the adapter count are ignored.
        if (position < cardsAdapter.getCount()) {
            if (isMultiSelectMode()) {
                // Multi-select toggles the tapped item's checkbox; single-select reads the card
                // under the tap and hands it to the subclass.
                cardsAdapter.setItemChecked(view, null);
                updateSelectionState();
            } else {
                Cursor cursor = cardsAdapter.getCursor();
                // Every CursorUtils read below uses the row this moves to.
                cursor.moveToPosition(position);
                if (CursorUtils.getLong(cardsAdapter.getCursor(), "retailer_id") > 0) {
                    CursorUtils.getString(cardsAdapter.getCursor(), "retailer_card_image_url");
                }
                CursorUtils.getBoolean(cardsAdapter.getCursor(), "is_giftcard");
                // The front image URI is chosen from the card type, the custom-image flag and
                // three candidate URLs.
                Uri imageUri = CardUtils
                        .chooseFrontImageUriFromString(
                                this,
                                CursorUtils.getInt(cursor, "card_type"),
                                CursorUtils.getBoolean(cursor, "has_custom_front_image"),
                                CursorUtils.getString(cursor, "image_url"),
                                CursorUtils.getString(cursor, "retailer_card_image_url"),
                                CursorUtils.getString(cursor, "retailer_gift_card_image_url")
                        );

                // The display name comes from getShortcutName, which falls back to a default
                // string when no name is found.
                String name = getShortcutName(this, CursorUtils.getString(cardsAdapter.getCursor(), "retailer_name"),
                        CursorUtils.getString(cardsAdapter.getCursor(), "card_name"));
                String serverId = CursorUtils.getString(cardsAdapter.getCursor(), "server_id");
                boolean hasCustomFrontImage = CursorUtils.getBoolean(cardsAdapter.getCursor(), "has_custom_front_image");
                onCardSelected(serverId, name, imageUri.toString(), hasCustomFrontImage);
            }
        }
    }

    /**
     * Select-all is checked only when every row is checked: 4 checked of 4 rows checks it, and 3
     * of 4 clears it. Single-select mode has no title or checkbox views, so nothing happens there.
     */
    private void updateSelectionState() {
        if (isMultiSelectMode()) {
            int selectionCount = cardsAdapter.getCheckedCount();
            titleText.setText(getString(R.string.widget_selected, selectionCount));
            selectAllCheckBox.setChecked(selectionCount == cardsAdapter.getCount());
        }
    }

    /**
     * Called in single-select mode with the tapped card's server id, display name, image URI and
     * custom-image flag.
     */
    protected abstract void onCardSelected(String serverId, String name, String uri, boolean hasCustomFrontImage);
    /**
     * Receives the checked ids, or null when every card was checked.
     */
    protected abstract void onSelectionConfirmed(Set<String> checkedCards);
    protected abstract WidgetType getWidgetType();
    protected abstract String getWidgetTag();

    /**
     * CardUtils.orDefault chooses between the card and retailer names; if its result is null,
     * defaultString substitutes the default_shortcutname string.
     */
    public static String getShortcutName(Context ctx, String retailerName, String cardName) {
        return org.apache.commons.lang3.StringUtils.defaultString(CardUtils.orDefault(cardName, retailerName),
                ctx.getString(R.string.default_shortcutname));
    }

    /**
     * Writes under a key scoped to this widget id and subclass tag: tag grid, id 42 and key
     * CARD_LIST give grid-42-CARD_LIST. apply() saves in the background.
     */
    protected void saveString(String key, String value) {
        String keyString = buildPrefKey(appWidgetId, getWidgetTag(), key);
        SharedPreferences sp = getSharedPreferences("widget_configuration.xml", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(keyString, value);
        editor.apply();
    }

    protected void saveBoolean(String key, boolean value) {
        String keyString = buildPrefKey(appWidgetId, getWidgetTag(), key);
        SharedPreferences sp = getSharedPreferences("widget_configuration.xml", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(keyString, value);
        editor.apply();
    }

    protected void saveStringSet(String key, Set<String> values) {
        String keyString = buildPrefKey(appWidgetId, getWidgetTag(), key);
        SharedPreferences sp = getSharedPreferences("widget_configuration.xml", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(keyString, values);
        editor.apply();
    }

    /**
     * The static readers rebuild the key from an explicit tag, so callers outside the activity
     * must pass the same tag the subclass returns from getWidgetTag. A missing key gives null.
     */
    public static String getSavedString(Context context, int appWidgetId, String name, String key) {
        String keyString = buildPrefKey(appWidgetId, name, key);
        SharedPreferences sp = context.getSharedPreferences("widget_configuration.xml", MODE_PRIVATE);
        return sp.getString(keyString, null);
    }

    public static boolean getSavedBoolean(Context context, int appWidgetId, String name, String key) {
        String keyString = buildPrefKey(appWidgetId, name, key);
        SharedPreferences sp = context.getSharedPreferences("widget_configuration.xml", MODE_PRIVATE);
        // A missing key reads as false.
        return sp.getBoolean(keyString, false);
    }

    public static Set<String> getSavedStringSet(Context context, int appWidgetId, String name, String key) {
        String keyString = buildPrefKey(appWidgetId, name, key);
        SharedPreferences sp = context.getSharedPreferences("widget_configuration.xml", MODE_PRIVATE);
        // Null when nothing was saved for this widget and tag.
        return sp.getStringSet(keyString, null);
    }

    /**
     * Called once, on the first finished load, after the cursor is in the adapter.
     */
    protected abstract void loadSelection();

    /**
     * Removes one key for the given widget and tag; removing a key that is absent does nothing.
     */
    public static void removeSavedValue(Context context, int appWidgetId, String name, String key) {
        String keyString = buildPrefKey(appWidgetId, name, key);
        SharedPreferences sp = context.getSharedPreferences("widget_configuration.xml", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(keyString);
        editor.apply();
    }

    /**
     * The format is tag-id-key, so different widget ids keep their entries apart within the one
     * shared file.
     */
    private static String buildPrefKey(int appWidgetId, String name, String key) {
        return name+"-"+appWidgetId+"-"+key;
    }
}
