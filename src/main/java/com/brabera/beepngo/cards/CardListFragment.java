/*
 * Shows the user's cards in a RecyclerView, together with a horizontal strip of nearby retailers
 * and an animated count of current offers. Three cursor loaders feed it. The card loader fills
 * CardListAdapter, which HeaderWrapperAdapter wraps to put a header before each run of one card
 * type. The geo loader fills NearestCardsAdapter and then, through updateOfferHeader, decides
 * whether the offer header and its offer-count loader exist. The CardSort read from
 * CardSortPreference sets both the SQL order of the card loader and whether a list or a two-column
 * grid is used, so changing it restarts the loader and swaps the layout manager. Sync completion
 * events arrive only between onResume and onPause; they reload the cards and re-derive the layout
 * manager.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.home.GlobalSearchActivity;
import com.brabera.beepngo.http.sync.SyncCompleteEvent;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.SyncStatus;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.AnimatedCounter;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.brabera.beepngo.widgets.WidgetProvider;
import com.brabera.beepngo.widgets.WidgetProviderGrid;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CardListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        NearestCardsAdapter.OnItemClickListener, BackPressHandler {
    /**
     * Loader ids must differ within this fragment's LoaderManager; onCreateLoader, onLoadFinished
     * and onLoaderReset all dispatch on them.
     */
    private static final int CURSOR_LOADER_CARDS = 843;
    private static final int CURSOR_LOADER_OFFERS = 844;
    private static final int CURSOR_LOADER_GEO = 845;

    @Bind(R.id.collapse_header)
    View mCollapseHeader;

    @Bind(R.id.offer_header)
    View mOfferHeader;

    @Bind(R.id.offer_header_divider)
    View mOfferHeaderDivider;

    @Bind(R.id.cards_recycler_view)
    RecyclerView mRecyclerView;

    @Bind(R.id.empty_card_list)
    View mEmptyCardListView;

    @Bind(R.id.progress_panel)
    View mProgressPanel;

    @Bind(R.id.nearby_cards_stores_list)
    public RecyclerView mNearestCardsRetailersList;

    /**
     * Wraps cardAdapter and is the adapter actually set on mRecyclerView; its headers are
     * recomputed on each card cursor load.
     */
    private HeaderWrapperAdapter headerAdapter;
    private CardListAdapter cardAdapter;
    private NearestCardsAdapter nearbyRetailersAdapter;

    /**
     * When true, the progress panel stays hidden during a card sync unless the user is fresh; it
     * is set from outside through setWaitingForSync.
     */
    private boolean waitForSync;
    /**
     * Held from onAttach to onDetach; methods that may run while detached check it for null first.
     */
    private Context context;

    /**
     * Animates the offer header text between counts using a plural string resource; it is built in
     * onCreateView.
     */
    private AnimatedCounter offerCountHeader;

    private CardSortPreference sortPrefs;

    /**
     * Built for each new view in onCreateView; it toggles the empty-list add hint and answers back
     * presses.
     */
    private CardFabMenu emptyViewHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    protected String getAnalyticsName() {
        return "cards";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sort preference is loaded here, before onCreateView, because updateLayoutManager and
        // the card loader both read it.
        setHasOptionsMenu(true);
        sortPrefs = CardSortPreference.getInstance(getActivity());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_card_list,
                container, false);

        // attach views to fields
        ButterKnife.bind(this, view);

        emptyViewHelper = new CardFabMenu(getActivity(), view);

        // The adapter starts with no cursor and receives one when the card loader finishes.
        cardAdapter = new CardListAdapter(context, null, false);
        headerAdapter = new HeaderWrapperAdapter(getActivity(), cardAdapter);
        nearbyRetailersAdapter = new NearestCardsAdapter(getActivity());
        nearbyRetailersAdapter.setFooterViewCreator(this);

        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so nearby retailers scroll sideways in
        // one row.
        mNearestCardsRetailersList.setLayoutManager(new LinearLayoutManager(getActivity(), 0, false));
        mNearestCardsRetailersList.setAdapter(nearbyRetailersAdapter);

        // displays the cards in a single horizontal row
        Bundle arguments = getArguments();
        // getArguments() must be non-null here. With key_is_hero the layout is fixed to one
        // horizontal row; otherwise the current sort picks a vertical list or a grid.
        if (arguments.getBoolean("key_is_hero", false)) {
            cardAdapter.setViewType(CardListAdapter.ViewType.HorizontalListView);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        } else {
            updateLayoutManager();
        }

        mRecyclerView.setAdapter(headerAdapter);
        // improve performance by indicating the list does not need to re-layout itself
        // when content changes
        mRecyclerView.setHasFixedSize(true);

        // open card details on click
        cardAdapter.setItemClickListener(new CardListAdapter.ItemViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View view, long cardId, Intent intent) {

                // The same key names the shared element here and is passed to the details screen,
                // so the transition can match the image; for card id 42 the key is cardImage_42.
                String cardImageKey = "cardImage_" + cardId;

                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(getActivity(), view, cardImageKey);

                Intent cardIntent = CardDetailsActivity
                        .createCardIntent(getActivity(), cardId, UserManager.getInstance(context).isQuickScan(), cardImageKey);

                // start the new activity
                ActivityCompat
                        .startActivity(getActivity(), cardIntent, options.toBundle());
            }
        });

        // The header text view lives inside mOfferHeader, so that view must already be bound.
        offerCountHeader = new AnimatedCounter((TextView) mOfferHeader.findViewById(R.id.offer_header_text),
                R.plurals.plural_offer_count_nearby_layout,
                R.style.CardHeaderOfferCount);

        // initialize the cursor loaders
        getLoaderManager().initLoader(CURSOR_LOADER_CARDS, null, this);
        // Only the cards and nearby retailers load up front; the offers loader is started by
        // updateOfferHeader when the header becomes visible.
        getLoaderManager().initLoader(CURSOR_LOADER_GEO, null, this);

        return view;
    }

    /**
     * Opens the tapped nearby row. A row with a card server id goes to that card's details; any
     * other row goes to the retailer's card page, built from the holder's retailer id, server id,
     * image URL and title.
     */
    @Override
    public void onItemClick(NearestCardsAdapter adapter, NearestCardsAdapter.NearestItemViewHolder holder) {
        Intent cardIntent;
        Bundle options = null;
        // A shared-element transition is used only when the row is one of the user's cards.
        // Otherwise options stay null and the retailer screen opens with the default animation.
        if (!TextUtils.isEmpty(holder.cardServerId)) {
            String imageKey = CardImageKeys.cardImageKey(holder.cardId);
            ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), holder.logoView, imageKey);
            options = transition.toBundle();
            cardIntent = CardDetailsActivity.createCardIntent(getActivity(), holder.cardId, false, imageKey);
        } else {
        cardIntent = CardDetailsActivity.createRetailerCardIntent(getActivity(), holder.retailerId, holder.retailerServerId, holder.imageUrl, holder.title);
        }

        ActivityCompat.startActivity(getActivity(), cardIntent, options);
    }

    /**
     * Shows or hides the offer header, and starts or stops its loader, based on two facts: whether
     * the nearby list has rows and whether the user has offers. It runs on resume and after each
     * geo load, and returns early when detached. Example: an empty nearby list hides the whole
     * collapse header and destroys any offers loader.
     */
    public void updateOfferHeader() {
        if (context == null)
            return;

        boolean hide = false;

        //  If there are geo offers nearby, show the header
        if (nearbyRetailersAdapter.getItemCount() > 0) {
            // animate is true when either header was hidden before this call, which marks the
            // header as newly shown and is the only case that starts the offers loader.
            boolean animate = mCollapseHeader.getVisibility() == View.GONE
                    || mOfferHeader.getVisibility() == View.GONE;

            mCollapseHeader.setVisibility(View.VISIBLE);

            //  If the user has offers account linked, show the header
            if (UserManager.getInstance(context).hasOffers()) {
                mOfferHeader.setVisibility(View.VISIBLE);
                mOfferHeaderDivider.setVisibility(View.VISIBLE);

                //  If the offer header was already visible it would only be updating the offer count
                if (animate)
                    getLoaderManager().initLoader(CURSOR_LOADER_OFFERS, null, this);

            } else {
                mOfferHeader.setVisibility(View.GONE);
                mOfferHeaderDivider.setVisibility(View.GONE);

                hide = true;
            }

            //  If there aren't any geo offers nearby
        } else {
            mCollapseHeader.setVisibility(View.GONE);

            hide = true;
        }

        // Whenever the offer header ends up hidden, the offers loader is torn down, so the count
        // stops updating until the header shows again and initLoader creates a new one.
        if (hide && getLoaderManager().getLoader(CURSOR_LOADER_OFFERS) != null) {
            getLoaderManager().destroyLoader(CURSOR_LOADER_OFFERS);
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // configure the toolbar action bar
        MaterialDesignToolbarActivity mainActivity =
                (MaterialDesignToolbarActivity) getActivity();
        // The host must be a MaterialDesignToolbarActivity with a support action bar; any other
        // host fails on the cast above.
        ActionBar ab = mainActivity.getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowCustomEnabled(false);

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        mainActivity.setActionBarTitleRes(R.string.title_cards);
    }

    @Override
    public void onPause() {
        super.onPause();

        // This is paired with register in onResume, so sync events reach onSyncComplete only while
        // the fragment is resumed.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both refreshes run before registering, so the panel and header reflect any state that
        // changed while the fragment was paused.
        updateProgressPanel();

        updateOfferHeader();

        BusProvider.getInstance().register(this);
    }

    /**
     * Method sets a flag to indicate if the list fragment should be waiting for a sync to
     * complete before removing the progress panel and showing the list of items.
     * Method also initiates a call to update the progress panel state.
     *
     * @param waiting is <code>true</code> to wait for the sync
     */
    public void setWaitingForSync(boolean waiting) {
        waitForSync = waiting;

        updateProgressPanel();
    }

    /**
     * The panel shows only when shouldShowProgress allows it and UserManager reports the card sync
     * as SYNC_STARTED; any other status hides it. Example: with waitForSync true and a user who is
     * not fresh, it stays hidden even mid-sync.
     */
    private void updateProgressPanel() {
        if (shouldShowProgress() &&
                UserManager.getInstance(context).getCardsSyncStatus().equals(SyncStatus.SYNC_STARTED)) {
            // only show if a sync is in progress
            mProgressPanel.setVisibility(View.VISIBLE);
        } else {
            mProgressPanel.setVisibility(View.GONE);
        }
    }

    private boolean shouldShowProgress() {
        // show progress if list does not need to wait for sync, or if the user information is
        // fresh.
        return !waitForSync || UserManager.getInstance(context).isFreshUser();
    }

    @Subscribe
    public void onSyncComplete(SyncCompleteEvent event) {
        // hide the progress panel when the checkout sync completes
        if ("com.brabera.beepngo.ACTION_SYNC_CHECKOUT".equals(event.getAction())) {
            // mProgressPanel is null before the view has been bound, and the event is ignored
            // then.
            if (mProgressPanel != null) {
                // only reload if a sync is not in progress
                if (!UserManager.getInstance(context).getCardsSyncStatus().equals(SyncStatus.SYNC_STARTED)) {
                    // data should be available in local database for a successful sync
                    restartCardLoader();
                    // The layout manager is re-derived from the sort preference alongside the
                    // reload.
                    updateLayoutManager();
                }
            }
        }
    }

    public void restartCardLoader () {
        // getLoaderManager needs the fragment attached to an activity, so the restart is skipped
        // otherwise.
        if(getActivity()!= null)
            getLoaderManager().restartLoader(CURSOR_LOADER_CARDS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == CURSOR_LOADER_CARDS) {
            // The sort clause is read each time the loader is created, so restarting this loader
            // is what applies a new sort.
            String sortBy = sortPrefs.getSortOrderClause();

            // Loads only rows whose card_sync_status is not 3, in the current sort order.
            TimeoutCursorLoader loader = new TimeoutCursorLoader(context,
                    BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                    null,
                    "card_sync_status!=?",
                    new String[]{String.valueOf(3)},
                    sortBy);
            // The 500 ms throttle limits how often content changes deliver a new cursor.
            loader.setUpdateThrottle(500L);
            return loader;
        } else if (id == CURSOR_LOADER_OFFERS) {
            // Returns one row whose first column is the offer count. local_time is the current
            // local time in seconds; effective_clipped is local_user_clipped unless that is null,
            // then user_clipped. An active offer counts when it is unclipped and inside its
            // display_begin to display_expiry window, or clipped and not past expiry.
            TimeoutCursorLoader loader = new TimeoutCursorLoader(context,
                    BeepNGoProviderContract.OfferTable.CONTENT_URI,
                    new String[]{"COUNT(_id) AS _count",
                            "CAST(strftime('%s','now','localtime') AS INTEGER) AS local_time",
                            "COALESCE(local_user_clipped,user_clipped) AS effective_clipped"},
                    "is_active=1 AND ((display_begin<=local_time AND display_expiry>=local_time AND effective_clipped=0) OR (expiry>=local_time AND effective_clipped=1))",
                    null,
                    null);
            return loader;
        } else if (id == CURSOR_LOADER_GEO) {

            // 8000 squared is 64000000, formatted with Locale.US as 64000000.00 so the bound never
            // takes a decimal comma from another locale; it is compared against
            // distance_meters_squared.
            String[] args1 = new String[]{String.format(Locale.US, "%.2f", (float) Math.pow(8000, 2))};


            // The limit query parameter caps the result at 10 rows, nearest first by ascending
            // distance_meters_squared.
            TimeoutCursorLoader loader = new TimeoutCursorLoader(context,
                    BeepNGoProviderContract.NearestCardRetailerOffersView.CONTENT_URI.buildUpon().appendQueryParameter("limit","10").build(),
                    null,
                    "distance_meters_squared<=?",
                    args1,
                    "distance_meters_squared");

            return loader;
        }

        // Any other id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == CURSOR_LOADER_CARDS) {
            // need to invalidate options menu if card cursor changes between empty and 1+ cards
            int originalCardCount = cardAdapter.getItemCount();

            // show an empty card list view if there are no items
            if (data != null && data.getCount() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyCardListView.setVisibility(View.VISIBLE);
                emptyViewHelper.setAddTextVisible(true);
            } else {
                // A null cursor also takes this branch, so the list stays visible with no rows.
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyCardListView.setVisibility(View.GONE);
                emptyViewHelper.setAddTextVisible(false);
            }
            // originalCardCount was read before this swap, so a change across zero can be detected
            // afterwards.
            cardAdapter.swapCursor(data);

            // invalidate options menu if card cursor changes between empty and 1+ cards
            boolean hasCards = cardAdapter.getItemCount() > 0;
            boolean hadCards = originalCardCount > 0;
            if (hasCards != hadCards) {
                // Rebuilding the menu lets onCreateOptionsMenu show or hide the sort action.
                getActivity().invalidateOptionsMenu();
            }

            // Headers are built only for list layouts; grid mode, and null or empty cursors, clear
            // them instead.
            if (cardAdapter.getViewType() != CardListAdapter.ViewType.GridView && data != null && data.moveToFirst()) {
                // ensure headers are configured
                List<HeaderWrapperAdapter.HeaderSection> headersList = new ArrayList<>();

                // prevCardType starts at -1, so the first row starts a header unless its card_type
                // is -1.
                int prevCardType = -1;
                int position = 0;
                do {
                    int cardType = CursorUtils
                            .getInt(data, "card_type");

                    // A header is added at each row where card_type changes. Example: types
                    // 1,1,2,2,2,5 give headers at positions 0, 2 and 5. Only adjacent changes
                    // count, so a type that reappears later in the cursor gets a second header.
                    if (prevCardType != cardType) {
                        // add with *adapter view position*
                        headersList.add(new HeaderWrapperAdapter.HeaderSection(position,
                                cardType));
                        prevCardType = cardType;
                    }

                    ++position;

                } while (data.moveToNext());

                HeaderWrapperAdapter.HeaderSection[] headers =
                        new HeaderWrapperAdapter.HeaderSection[headersList.size()];
                headers = headersList.toArray(headers);

                headerAdapter.setHeaders(headers);
            } else {
                headerAdapter.clearHeaders();
            }

            // The panel stays visible if another card sync has started since this load.
            if (mProgressPanel != null) {
                if (!UserManager.getInstance(context).getCardsSyncStatus().equals(SyncStatus.SYNC_STARTED)) {
                    // only hide if a sync is not in progress
                    mProgressPanel.setVisibility(View.GONE);
                }
            }

        } else if (loader.getId() == CURSOR_LOADER_OFFERS) {


            // The count stays 0 when the cursor is null or empty.
            int offerCount = 0;

            if (data != null && data.moveToFirst()) {
                offerCount = data.getInt(0);
            }

            // The count is animated only while the header is visible; otherwise the value is
            // dropped.
            if (mOfferHeader.getVisibility() == View.VISIBLE)
                offerCountHeader.animateTo(offerCount);

        } else if (loader.getId() == CURSOR_LOADER_GEO) {
            // updateOfferHeader reads the adapter's new item count, so it must run after the swap.
            nearbyRetailersAdapter.swapCursor(data);
            updateOfferHeader();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursors the two adapters hold; the offers cursor is read once in
        // onLoadFinished and kept by nothing.
        if (loader.getId() == CURSOR_LOADER_CARDS) {
            cardAdapter.swapCursor(null);
        } else if (loader.getId() == CURSOR_LOADER_GEO) {
            nearbyRetailersAdapter.swapCursor(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.cards_menu, menu);

        // only show sort action item if there are cards
        MenuItem itemSortBy = menu.findItem(R.id.action_sort_by);
        // findItem returns null when the inflated menu has no such item.
        if (itemSortBy != null) {
            // Sort shows only when the card adapter has items; onLoadFinished invalidates the menu
            // when that flips.
            itemSortBy.setVisible(cardAdapter.getItemCount() > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled;

        switch (item.getItemId()) {

            case R.id.action_sort_by:
                showSortPopup(mRecyclerView);
                eventHandled = true;
                break;
            case R.id.action_search: {
                Intent searchIntent = new Intent(context, GlobalSearchActivity.class);
                searchIntent.setAction(Intent.ACTION_SEARCH);
                startActivity(searchIntent);
                eventHandled = true;
                break;
            }
            default:
                // Unhandled items go to the superclass, and its result is returned.
                eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }


    /**
     * Builds a PopupWindow listing the four sort options, marks the current one with its checkbox,
     * and shows it at the top right of the anchor's window; it does nothing when detached.
     */
    private void showSortPopup(View anchor) {
        if (context == null)
            return;
        LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        View popupLayout = li.inflate(R.layout.popup_card_sort_by, null);


        final PopupWindow popupWindow = new PopupWindow(
                popupLayout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // options and optionStrings are parallel arrays: index i pairs a row id with its label.
        int[] options = { R.id.sort_by_type, R.id.sort_by_frequency,
                R.id.sort_by_last_used, R.id.sort_by_alphabetically };
        int[] optionStrings = {R.string.action_sort_by_type, R.string.action_sort_by_frequently_used,
                R.string.action_sort_by_last_used, R.string.action_sort_by_alphabetic_card};

        TextView tv = (TextView) popupLayout.findViewById(R.id.sort_by_type)
                .findViewById(R.id.sortby_text);
        // Every label gets the widest label's width, measured with the first row's text view, so
        // the rows line up.
        int width = CommonUtils.maxTextWidth(context, tv, optionStrings);

        for (int i = options.length -1; i >= 0; i--) {
            View option = popupLayout.findViewById(options[i]);
            bindSortOption(popupWindow, option, optionStrings[i], width);
        }

        View markedActiveView;
        switch(sortPrefs.getSort()) {
            case TYPE:
                markedActiveView = popupLayout.findViewById(R.id.sort_by_type);
                break;
            case FREQUENCY:
                markedActiveView = popupLayout.findViewById(R.id.sort_by_frequency);
                break;
            case LAST_USED:
                markedActiveView = popupLayout.findViewById(R.id.sort_by_last_used);
                break;
            case ALPHA:
                markedActiveView = popupLayout.findViewById(R.id.sort_by_alphabetically);
                break;
            default:
                // Throws for any CardSort value without a matching row here.
                throw new RuntimeException("Unhandled CardSort " + sortPrefs.getSort());

        }

        if (markedActiveView != null) {
            View check = markedActiveView.findViewById(R.id.sortby_checkbox);
            check.setVisibility(View.VISIBLE);
        }

        // Clear the default translucent background
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        // Close on touch outside
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index bits before the comparison with
                // ACTION_OUTSIDE; other touches return false and are handled normally.
                if ((event.getAction() & MotionEvent.ACTION_MASK) ==
                        MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Shown at the top right of the anchor's window with no offset.
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, 0,  0);
    }

    /**
     * Sets one row's label and the shared width, and makes a tap apply that sort and then close
     * the popup.
     */
    private void bindSortOption(final PopupWindow popupWindow, View view, int optionString,
                                int width) {
        TextView textView = (TextView) view.findViewById(R.id.sortby_text);
        textView.setText(optionString);
        textView.setWidth(width);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortOptionSelected(v);
                popupWindow.dismiss();
            }
        });
    }


    @OnClick(R.id.offer_header)
    public void onClickOfferHeader(View view) {
        // Only a MainActivity host can switch to offers; under any other host the tap does
        // nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showOffersFromCards();
        }
    }


    /**
     * Maps the tapped row id to a CardSort and its analytics value; any other id is ignored.
     */
    public void onSortOptionSelected(View view) {
        CardSort sort;
        String sortByValue;
        switch(view.getId()) {
            case R.id.sort_by_type:
                sort = CardSort.TYPE;
                sortByValue = "type";
                break;
            case R.id.sort_by_frequency:
                sort = CardSort.FREQUENCY;
                sortByValue = "frequently_used";
                break;
            case R.id.sort_by_last_used:
                sort = CardSort.LAST_USED;
                sortByValue = "last_used";
                break;
            case R.id.sort_by_alphabetically:
                sort = CardSort.ALPHA;
                sortByValue = "alphabetical";
                break;
            default:
                return;
        }
        // Work happens only when the sort actually changes. The new sort is saved, the list or
        // grid is switched, and the card loader restarts so onCreateLoader reads the new order.
        // Then the choice is logged and both widget types are refreshed.
        if(sortPrefs.getSort() != sort) {
            sortPrefs.setSort(sort);
            updateLayoutManager();
            getLoaderManager().restartLoader(CURSOR_LOADER_CARDS, null, this);

            FlurryHelper.getInstance(getActivity()).logEventWithPairs(
                    "my_items_sort", "value", sortByValue);
            WidgetProvider.refreshWidgets(context);
            WidgetProviderGrid.refreshWidgets(context);
        }
    }

    /**
     * TYPE sort uses a vertical list and every other sort a two-column grid. The layout manager is
     * replaced only when its exact class differs, so repeated calls keep the existing one. Nothing
     * happens before the view is bound.
     */
    public void updateLayoutManager() {
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            if(sortPrefs.getSort() == CardSort.TYPE) {
                cardAdapter.setViewType(CardListAdapter.ViewType.VerticalListView);
                if(layoutManager == null || layoutManager.getClass() != LinearLayoutManager.class) {
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                }
            } else {
                cardAdapter.setViewType(CardListAdapter.ViewType.GridView);
                if(layoutManager == null || layoutManager.getClass() != GridLayoutManager.class) {
                    mRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
                }
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        // Returns whatever the FAB menu helper reports for the back press.
        return emptyViewHelper.handleBack();
    }

}
