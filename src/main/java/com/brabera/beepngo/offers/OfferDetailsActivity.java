/*
 * Shows a swipeable pager of offer detail pages, all backed by one cursor that is queried off the
 * main thread. Launch intents carry the row id, card id, launch action, view path and optional
 * query arguments. onCreate reads these, falling back to a single-offer details URI, and starts an
 * AsyncTask that queries the offers and leaves the cursor on the requested row. The result goes to
 * the adapter once the activity is started. The adapter keys each page by the row's _id, batches
 * fragment adds and removes into one transaction per update cycle, and tracks the primary page to
 * toggle fragment visibility and record the current rowId, which survives recreation. onDestroy
 * closes the cursor, and a query result that arrives after destruction is closed instead of
 * stored.
 */
package com.brabera.beepngo.offers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import org.apache.commons.lang3.ObjectUtils;
import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.beaming.BeamingServiceManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.tutorial.HelpDialogFragment;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.countly.OfferPathStruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;

@Measured(
    openEnterAnim = R.anim.activity_slide_in_right,
    openExitAnim = R.anim.activity_scale_out,
    closeEnterAnim = R.anim.activity_scale_in,
    closeExitAnim = R.anim.activity_slide_out_right)
public class OfferDetailsActivity extends MaterialDesignToolbarActivity {
    private static final Logger logger = LoggerFactory.getLogger(OfferDetailsActivity.class);

    /**
     * Key for the shared-element transition name. Prefixing it with the class name keeps it apart
     * from the other extras. It is also forwarded to the page whose id matches the launch row.
     */
    static final String imageTransitionNameExtra =
            OfferDetailsActivity.class.getName() + "_EXTRA_IMAGE_TRANSITION_NAME";

    /**
     * SHOW_RETAILERS makes newIntent build a ClipToCardActivity intent instead of one for this
     * activity.
     */
    public static enum OfferLaunchAction {
        DEFAULT,
        SHOW_RETAILERS
    }

    private ViewPager pager;
    private OfferDetailsPagerAdapter pagerAdapter;

    /**
     * Owned by the activity and closed in onDestroy; the adapter only holds the same reference.
     */
    private Cursor cursor;
    /**
     * Row of the page currently shown. It is updated by setPrimaryItem and saved in
     * onSaveInstanceState, so after recreation the pager reopens on the page the user swiped to.
     */
    private long rowId;
    private long cardLocalId;
    /**
     * These five fields define the query run in onCreate; only loaderUri is guaranteed non-null
     * after onCreate.
     */
    private String loaderUri;
    private String[] loaderProjection;
    private String loaderSelection;
    private String[] loaderSelectionArgs;
    private String loaderSortBy;
    /**
     * started and destroyed gate what handleCursor does with a query result that can arrive at any
     * point in the lifecycle.
     */
    private boolean started;
    private boolean destroyed;
    private BooleanPreference coachShownPref;

    /**
     * The same extras are added whichever activity is targeted. creatorExtras go in first, so the
     * explicit extras below win on any shared key.
     */
    public static Intent newIntent(Context ctx, Bundle creatorExtras, long rowId, long cardLocalId, OfferLaunchAction launchAction, OfferPathStruct path, String imageTransitionName) {
        final Intent intent;
        if (launchAction == OfferLaunchAction.SHOW_RETAILERS) {
            intent = ClipToCardActivity.createIntent(ctx, rowId, OfferType.MEMBER, path);
        } else {
            intent = new Intent(ctx, OfferDetailsActivity.class);
        }
        if (creatorExtras != null) {
            intent.putExtras(creatorExtras);
        }
        intent.putExtra("row_id", rowId);
        intent.putExtra("EXTRA_L_CARD_LOCAL_ID", cardLocalId);
        intent.putExtra("EXTRA_LAUNCH_ACTIONS", launchAction);
        intent.putExtra("EXTRA_OFFER_VIEW_PATH", path);
        intent.putExtra(imageTransitionNameExtra, imageTransitionName);
        return intent;
    }

    /**
     * Same as newIntent, with the list position added as an extra.
     */
    public static Intent newIntentAtPosition(Context ctx, Bundle creatorExtras, int position, long rowId, long cardLocalId, OfferLaunchAction launchAction, OfferPathStruct path, String imageTransitionName) {
        Intent intent = newIntent(ctx, creatorExtras, rowId, cardLocalId, launchAction, path, imageTransitionName);
        intent.putExtra("EXTRA_POSITION", position);
        return intent;
    }

    /**
     * Creates a bundle suitable to pass as the <em>creatorExtras</em> parameter of
     * {@link #newIntent} or {@link #newIntentAtPosition}.
     * <p/>
     * Lets this activity requery the offers cursor with the given query and
     * identify the current offer row in it.
     *
     * @param loaderUri            Uri of the offers to query.
     * @param loaderProjection     optional. Projection of the query.
     * @param loaderSelection      optional. Selection of the query.
     * @param loaderSelectionArgs  optional. Selection args of the query.
     * @param loaderSortBy         optional. Sort order of the query.
     * @return Bundle that should be passed along with the Intent that launches a
     * new OfferDetailsActivity instance.
     */
    public static Bundle createLoaderArgs(Uri loaderUri,
                                          String[] loaderProjection,
                                          String loaderSelection,
                                          String[] loaderSelectionArgs,
                                          String loaderSortBy) {
        final Bundle creatorExtras = new Bundle();
        // A null URI leaves the key absent, so onCreate falls back to the details URI for the row
        // alone, and swapCursor never shows the coach dialog.
        if (loaderUri != null) {
            creatorExtras.putString("EXTRA_LOADER_URI", loaderUri.toString());
        }
        if (loaderProjection != null) {
            creatorExtras
                    .putStringArray("EXTRA_LOADER_PROJECTION", loaderProjection);
        }
        if (loaderSelection != null) {
            creatorExtras.putString("EXTRA_LOADER_SELECTION", loaderSelection);
        }
        if (loaderSelectionArgs != null) {
            creatorExtras.putStringArray("EXTRA_LOADER_SELECTION_ARGS",
                                         loaderSelectionArgs);
        }
        if (loaderSortBy != null) {
            creatorExtras.putString("EXTRA_LOADER_SORTBY", loaderSortBy);
        }
        return creatorExtras;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        {
            // BEGIN upgrade handling
            final SharedPreferences sharedPrefs =
                    getSharedPreferences(OfferDetailsActivity.class.getSimpleName(),
                                         Context.MODE_PRIVATE);
            // The coach flag lives in prefs private to this activity; the block below moves any
            // older value from the default prefs.
            coachShownPref = new BooleanPreference(sharedPrefs,
                                                   "hasShownOfferDetailCoach", Boolean.FALSE);
            final BooleanPreference upgraded =
                    new BooleanPreference(sharedPrefs, "upgraded", Boolean.FALSE);
            // The upgraded flag makes the migration run once. The old key is removed so it cannot
            // be read again.
            if (!upgraded.get()) {
                final SharedPreferences mainPrefs =
                        PreferenceManager.getDefaultSharedPreferences(this);
                if (mainPrefs.contains("has_shown_offer_detail_coach")) {
                    coachShownPref
                            .set(mainPrefs.getBoolean("has_shown_offer_detail_coach", false));
                    mainPrefs.edit().remove("has_shown_offer_detail_coach").apply();
                }
                upgraded.set(true);
            }
            // END upgrade handling
        }

        // Reset here because handleCursor and onDestroy use this flag to decide who closes the
        // cursor.
        destroyed = false;

        setContentView(R.layout.activity_offer_details);

        ButterKnife.bind(this);

        final Intent extras = this.getIntent();
        // A restored rowId takes precedence over the launch row, so the fallback URI and the row
        // search both target the page last shown; everything else always comes from the intent.
        if (savedState != null) {
            rowId = savedState.getLong("row_id");
        } else {
            rowId = extras.getLongExtra("row_id", 0L);
        }
        cardLocalId = extras.getLongExtra("EXTRA_L_CARD_LOCAL_ID", 0L);
        loaderUri = extras.getStringExtra("EXTRA_LOADER_URI");
        // Without caller query arguments the query covers one offer, e.g. rowId 42 gives
        // CONTENT_URI/42.
        if (TextUtils.isEmpty(loaderUri)) {
            loaderUri = ContentUris
                    .withAppendedId(BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI, rowId)
                    .toString();
        }
        loaderProjection =
                extras.getStringArrayExtra("EXTRA_LOADER_PROJECTION");
        loaderSelection = extras.getStringExtra("EXTRA_LOADER_SELECTION");
        loaderSelectionArgs =
                extras.getStringArrayExtra("EXTRA_LOADER_SELECTION_ARGS");
        loaderSortBy = extras.getStringExtra("EXTRA_LOADER_SORTBY");

        pager = (ViewPager)super.findViewById(R.id.pager);
        pagerAdapter = new OfferDetailsPagerAdapter(super.getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        // The query runs on the thread pool executor, so it does not wait behind serially executed
        // tasks. onPostExecute runs handleCursor on the main thread.
        new AsyncTask<ContentResolver, Object, Cursor>() {
            @Override
            protected Cursor doInBackground(ContentResolver... params) {
                return query(params);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                handleCursor(cursor);
            }

            protected Cursor query(ContentResolver... params) {
                final ContentResolver cr = params[0];
                final Cursor cursor =
                        cr.query(Uri.parse(loaderUri),
                                 loaderProjection, loaderSelection,
                                 loaderSelectionArgs,
                                 loaderSortBy);
                // Scans for rowId and leaves the cursor on the matching row. swapCursor reads that
                // position to choose the starting page, e.g. ids 7, 9, 12 with rowId 9 start on
                // page 1. With no match the cursor is rewound to page 0. getColumnIndexOrThrow
                // throws if the query has no _id column.
                if (cursor != null && cursor.moveToFirst()) {
                    final int rowIdColIndex = cursor.getColumnIndexOrThrow("_id");
                    boolean found = false;
                    do {
                        final long id = cursor.getLong(rowIdColIndex);
                        if (id == rowId) {
                            found = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                    if (!found) {
                        cursor.moveToFirst();
                    }
                }
                return cursor;
            }

            protected void handleCursor(Cursor cursor) {
                // A null cursor is ignored and the pager stays empty. An empty cursor finishes the
                // activity. If the activity is not started yet, the cursor is only stored, and
                // onStart hands it to the adapter.
                if (cursor != null) {
                    if (!destroyed) {
                        OfferDetailsActivity.this.cursor = cursor;
                        if (cursor.getCount() == 0) {
                            OfferDetailsActivity.this.finish();
                        } else {
                            if (started) {
                                pagerAdapter.swapCursor(OfferDetailsActivity.this.cursor);
                            }
                        }
                    } else {
                        // The activity is already gone, so nothing else will close this cursor.
                        cursor.close();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContentResolver());

        // The enter transition stays postponed until resumeEnterTransition is called.
        if (StringUtils.isNotEmpty(getImageTransitionName())) {
            ActivityCompat.postponeEnterTransition(this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page being viewed, not necessarily the launch row.
        outState.putLong("row_id", getRowId());
    }

    private long getRowId() {
        return rowId;
    }

    @Override
    public void onStart() {
        super.onStart();

        started = true;
        // Covers a query that finished while stopped. On later starts it is the same cursor, so
        // swapCursor only repeats the coach check.
        if (cursor != null) {
            pagerAdapter.swapCursor(cursor);
        }
        // Registration is paired with unregisterClient in onStop, so the beaming client is active
        // only while started.
        BeamingServiceManager.getInstance(this).registerClient(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        started = false;
        BeamingServiceManager.getInstance(this).unregisterClient(this);

    }


    @Override
    protected void onDestroy() {
        // Set before closing, so a query still running closes its own result instead of storing
        // it.
        destroyed = true;
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The current page gets the first chance to consume the back press.
        if (pagerAdapter != null) {
            final OfferDetailsFragment offerDetailsFragment = pagerAdapter.getCurrentFragment();
            if (offerDetailsFragment != null && offerDetailsFragment.handleBackPress()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        // Up behaves exactly like Back, including the fragment's chance to consume it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public String getImageTransitionName() {
        return getIntent().getStringExtra(imageTransitionNameExtra);
    }

    public void resumeEnterTransition() {
        ActivityCompat.startPostponedEnterTransition(this);
    }

    /**
     * Each page's key object is the row's Long _id, not the fragment. Fragments are found through
     * fragmentsById, and positionsById maps ids to positions; null there means the index is stale
     * and must be rebuilt.
     */
    private class OfferDetailsPagerAdapter extends PagerAdapter {
        private final FragmentManager fragmentManager;
        private FragmentTransaction transaction;
        private Cursor cursor;

        private int primaryPosition = -1;
        private Long primaryItemId = null;
        private int idColumnIndex = -1;

        private final HashMap<Long, OfferDetailsFragment> fragmentsById = new HashMap<>();
        private HashMap<Long, Integer> positionsById = null;
        private boolean allowVisible = false; // swapCursor() might cause setPrimaryItem(), do need to allow visible first.

        public OfferDetailsPagerAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Long itemId;
            // A position the cursor cannot reach yields a null key.
            if (cursor.moveToPosition(position)) {
                itemId = cursor.getLong(idColumnIndex);
                // The id-based tag lets a fragment restored by the FragmentManager be reused
                // instead of adding a duplicate.
                String name = "offer_details_" + itemId;
                OfferDetailsFragment fragment = (OfferDetailsFragment)fragmentManager
                        .findFragmentByTag(name);

                if (fragment == null) {
                    Bundle args = new Bundle();
                    args.putLong("row_id", itemId);
                    // The card id is forwarded only when positive.
                    if (cardLocalId > 0) {
                        args.putLong("EXTRA_L_CARD_LOCAL_ID", cardLocalId);
                    }
                    // Only the launch row's page gets the transition name. The comparison uses the
                    // intent's row id, not a restored one, so it matches the element from the
                    // launching screen.
                    if (ObjectUtils.equals(itemId,
                                                   getIntent().getLongExtra(
                                                           "row_id", 0L))) {
                        args.putString(imageTransitionNameExtra, getImageTransitionName());
                    }
                    // The cursor is on this row here, so both layout_type and the fragment's
                    // initial data come from it.
                    fragment = OfferDetailsFragment.newInstance(args, CursorUtils.getColumnValue(cursor, "layout_type"));
                    fragment.onOfferCursorLoaded(cursor);
                    // One transaction is opened lazily and shared by instantiateItem and
                    // destroyItem until finishUpdate commits it.
                    if (transaction == null) {
                        transaction = fragmentManager.beginTransaction();
                    }
                    transaction.add(container.getId(), fragment, name);
                }

                if (positionsById == null) {
                    positionsById = new HashMap<>();
                }
                fragment.setFragmentPosition(position);
                positionsById.put(itemId, position);
                fragmentsById.put(itemId, fragment);

                // Visibility follows primaryItemId. Before setPrimaryItem has run, primaryItemId
                // is null, so every new page starts hidden.
                final boolean isPrimaryItem = (ObjectUtils.equals(itemId, primaryItemId));
                fragment.setVisibleToUser(isPrimaryItem);
                fragment.setUserVisibleHint(isPrimaryItem);
                fragment.setMenuVisibility(isPrimaryItem);

            } else {
                itemId = null;
            }

            return itemId;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the id key returned by instantiateItem.
            final Long itemId = (Long)object;
            OfferDetailsFragment fragment = fragmentsById.get(itemId);
            if (fragment != null) {
                if (transaction == null) {
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.remove(fragment);
                fragmentsById.remove(itemId);
                if (positionsById != null) {
                    positionsById.remove(itemId);
                }
            } else {
                logger.debug("::destroyItem FRAGMENT NOT FOUND for Id:{}", itemId);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // commitAllowingStateLoss avoids the exception a plain commit throws after state
                // is saved, which can happen when an async swap lands late. Executing right away
                // creates the fragments' views before the pager matches them in isViewFromObject.
                transaction.commitAllowingStateLoss();
                transaction = null;
                fragmentManager.executePendingTransactions();
            }
        }

        @Override
        public int getCount() {
            // No cursor means no pages, which is the state before the query returns.
            return (cursor != null ? cursor.getCount() : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            final Long itemId = (Long)object;
            OfferDetailsFragment fragment = fragmentsById.get(itemId);
            // A page's view is its fragment's root view.
            return (fragment != null && fragment.getView() == view);
        }

        public void swapCursor(Cursor cursor) {
            // Passing the cursor already held skips the reset and goes straight to the coach
            // check.
            if (cursor != this.cursor) {
                this.cursor = cursor;
                // mark the position index so on the next full cycle of instantiateItem() it will be rebuilt
                this.positionsById = null;
                final int position;
                if (cursor != null) {
                    // This is the row the query scan stopped on, i.e. the requested offer.
                    position = cursor.getPosition();
                    idColumnIndex = cursor.getColumnIndex("_id");
                } else {
                    position = -1;
                    idColumnIndex = -1;
                }
                // Only allow visible if initially we went in by position = 0
                allowVisible = position <= 0;

                notifyDataSetChanged();

                allowVisible = true;
                if (position > -1) {
                    pager.setCurrentItem(position, false);
                }
            }
            allowVisible = true;
            // The coach dialog appears at most once: only with more than one page and a
            // caller-supplied query. The flag is set before showing, so a failure in show does not
            // cause repeats.
            if (getCount() > 1 &&
                !TextUtils.isEmpty(OfferDetailsActivity.this.getIntent().getStringExtra("EXTRA_LOADER_URI")) &&
                !(Boolean)coachShownPref.get()) {
                coachShownPref.set(true);
                final HelpDialogFragment dialog = HelpDialogFragment
                        .newInstance(R.layout.coach_offer_detail, R.layout.coach_offer_detail);
                dialog.show(getSupportFragmentManager(),
                            Integer.toString(R.layout.coach_offer_detail));
            }
        }

        @Override
        public int getItemPosition(Object object) {
            final Long itemId = (Long)object;
            // we might not have an index, some of the fragments might have not been initialized yet.
            buildPositionIndex();

            final Integer position = positionsById.get(itemId);
            int pos = (position == null ? -1 : position);
            if (pos >= 0) {
                OfferDetailsFragment fragment = fragmentsById.get(itemId);
                if (fragment != null) {
                    if (fragment.getFragmentPosition() != pos) {
                        // ok we found fragment to update
                        fragment.setFragmentPosition(pos);
                        positionsById.put(itemId, pos);
                    } else {
                        // do not update this fragment because it is still at the same position
                        pos = POSITION_UNCHANGED;
                    }
                }
            } else {
                pos = POSITION_NONE;
            }
            return pos;
        }

        /**
         * Indexes only ids that have fragments and stops once all are found, so a long cursor is
         * not fully scanned. It moves the cursor, which is safe because instantiateItem always
         * repositions with moveToPosition.
         */
        private void buildPositionIndex() {
            if (positionsById == null) {
                final HashSet<Long> itemIds = new HashSet<>(fragmentsById.keySet());
                positionsById = new HashMap<>();
                // if we have nothing to index position, we can safely abort
                if (itemIds.size() > 0 && cursor.moveToFirst()) {
                    do {
                        final Long itemId = cursor.getLong(idColumnIndex);
                        if (itemIds.remove(itemId)) {
                            positionsById.put(itemId, cursor.getPosition());
                        }
                    } while (itemIds.size() > 0 && cursor.moveToNext());
                }
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Writing rowId here keeps saved state on the page being viewed. When the primary
            // changes, the old fragment is hidden, and the new one is shown only if allowVisible
            // permits; otherwise it stays primary but hidden.
            if (cursor != null) { // nothing to do before a cursor has been set
                this.primaryPosition = position;
                final Long itemId = (Long)object;
                if (position >= 0 && object != null) {
                    rowId = itemId;
                }
                if (!ObjectUtils.equals(primaryItemId, itemId)) {
                    if (primaryItemId != null) {
                        final OfferDetailsFragment fragment = fragmentsById.get(primaryItemId);
                        if (fragment != null) {
                            fragment.setUserVisibleHint(false);
                            fragment.setMenuVisibility(false);
                            fragment.setVisibleToUser(false);
                        }
                    }
                    primaryItemId = itemId;
                    if (primaryItemId != null && allowVisible) {
                        final OfferDetailsFragment fragment = fragmentsById.get(primaryItemId);
                        if (fragment != null) {
                            fragment.setUserVisibleHint(true);
                            fragment.setMenuVisibility(true);
                            fragment.setVisibleToUser(true);
                        }
                    }
                }
            }
        }

        /**
         * Null until a primary page has been set, in which case back handling falls through to the
         * activity.
         */
        public OfferDetailsFragment getCurrentFragment() {
            return (primaryItemId != null ? fragmentsById.get(primaryItemId) : null);
        }
    }
}
