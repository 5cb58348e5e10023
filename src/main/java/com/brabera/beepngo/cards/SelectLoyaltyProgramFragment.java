/*
 * Lets the user pick the retailer for a new card inside AddCardActivity. Text typed into the
 * activity's search view restarts a loader that queries the retailer table by name. An adapter
 * shows the name and logo for each row and copies the whole row into the row's view holder.
 * Tapping a row writes the retailer's ids, name, card name and image URIs into the activity's card
 * data and starts the barcode scan. The add-unknown-retailer action instead clears the retailer
 * ids and uses the typed text as card name. The host must be an AddCardActivity, since
 * getActivity() is cast to it.
 */
package com.brabera.beepngo.cards;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.protocol.NewCardUploadData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.SearchQueryUtils;
import com.brabera.beepngo.utils.SearchViewStyler;

import org.apache.commons.lang3.StringUtils;

public class SelectLoyaltyProgramFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener {
    /**
     * Id shared by initLoader in onCreateView and restartLoader on every text change.
     */
    private static final int LOADER_ID_RETAILERS = 1;
    private SearchView searchView;
    private RetailerAdapter adapter;
    /**
     * Last text from the search view; it is trimmed in onCreateLoader and reused as the card name
     * for an unknown retailer.
     */
    private String searchText;

    @Bind(R.id.suggestion_list)
    ListView mSuggestionListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_loyalty_program, container, false);

        ButterKnife.bind(this, view);

        final AddCardActivity activity = (AddCardActivity) getActivity();

        // Retailers whose can_favorite column equals 1 allow favoriting; a null column compares
        // false.
        final Integer canFavoriteValue = 1;

        mSuggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.hideKeyboard();

                NewCardUploadData cardData = activity.getCardData();
                // The tag is the ViewHolder set in newView, whose values hold the clicked row as
                // copied in bindView.
                RetailerAdapter.ViewHolder viewHolder = (RetailerAdapter.ViewHolder) view.getTag();
                ContentValues retailerData = viewHolder.values;
                activity.setCanFavorite(canFavoriteValue.equals(retailerData.getAsInteger("can_favorite")));

                cardData.setLocalRetailerId(retailerData.getAsLong("_id"));
                cardData.setRetailerId(retailerData.getAsString("server_id"));
                cardData.setRetailerName(retailerData.getAsString("name"));

                // Gift cards keep their current name. Otherwise a non-blank card name that does
                // not already contain the retailer name, ignoring case, gets that name as a
                // prefix: retailer Acme with card name Rewards gives Acme Rewards, Acme Club stays
                // Acme Club, and a blank name is used as it is.
                if (!cardData.isGiftCard()) {
                    String cardName = retailerData.getAsString("card_name");
                    cardData.setCardName(StringUtils.isNotBlank(cardName) && !StringUtils.containsIgnoreCase(cardName, cardData.getRetailerName())
                            ? new StringBuilder(cardData.getRetailerName()).append(" ").append(cardName).toString()
                            : cardName);
                }
                // Empty or missing image URLs become null URIs through toUri.
                cardData.setRetailerCardImageFile(toUri(retailerData.getAsString("card_image_url")));
                cardData.setRetailerCardBackImageFile(toUri(retailerData.getAsString("card_back_image_url")));
                cardData.setRetailerGiftCardImageFile(toUri(retailerData.getAsString("gift_card_image_url")));
                cardData.setRetailerGiftCardBackImageFile(toUri(retailerData.getAsString("gift_card_back_image_url")));
                activity.setLogoUrl(retailerData.getAsString("logo_url"));
                activity.setCardImageUrl(retailerData.getAsString("card_image_url"));

                activity.startBarcodeScan();
            }
        });
        adapter = new RetailerAdapter(getActivity());
        mSuggestionListView.setAdapter(adapter);

        searchView = activity.getSearchView();
        searchView.setVisibility(View.VISIBLE);
        SearchManager searchManager =
                (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo =
                searchManager.getSearchableInfo(activity.getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);
        SearchViewStyler.styleSearchViewCompact(activity, searchView, R.string.text_search_retailer);

        setHasOptionsMenu(true);

        // The list loads once here with the current search text, which is null on a fresh fragment
        // and so matches every name.
        getLoaderManager().initLoader(LOADER_ID_RETAILERS, null, this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The search view belongs to the activity, so only the reference is dropped; the list
        // loses its adapter before the bound field is cleared.
        searchView = null;
        mSuggestionListView.setAdapter(null);
        mSuggestionListView = null;

        super.onDestroyView();
    }

    private static Uri toUri(String s) {
        return TextUtils.isEmpty(s) ? null : Uri.parse(s);
    }

    @Override
    protected String getAnalyticsName() {
        return "select_retailer";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Called because of setHasOptionsMenu(true) in onCreateView. The search view is expanded
        // and focused so the user can type at once; this is skipped once the view is destroyed.
        if (searchView != null) {
            searchView.onActionViewExpanded();
            searchView.requestFocus();
        }
    }

    @OnClick(R.id.add_unknown_retailer_text_view)
    void onAddUnknownRetailerClicked() {

        AddCardActivity activity = (AddCardActivity) getActivity();
        activity.hideKeyboard();
        NewCardUploadData cardData = activity.getCardData();

        cardData.setLocalRetailerId(null);
        cardData.setRetailerId(null);

        // The last typed search text, possibly null, becomes the card name.
        cardData.setCardName(searchText);

        activity.setLogoUrl(null);
        activity.setCardImageUrl(null);

        activity.startBarcodeScan();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The stored text is trimmed in place, so its later use as card name also sees it trimmed.
        searchText = StringUtils.trim(searchText);
        String where;
        int cardType = ((AddCardActivity)getActivity()).getCardData().getCardType();
        // Card type 1 lists only retailers with has_card = 1; other types search all retailers.
        if (cardType == 1) {
            where = "name LIKE ?"+
                    " AND has_card = 1";
        } else {
            where = "name LIKE ?";
        }

        // A substring match: "  shop " becomes %shop%, and null or empty text becomes %%, which
        // matches every non-null name.
        String[] selectionArgs = new String[]{"%" + StringUtils.defaultString(searchText) + "%"};
        Uri uri = BeepNGoProviderContract.RetailerTable.CONTENT_URI;
        String order = SearchQueryUtils.localizedOrderBy("name", searchText);
        return new CursorLoader(getActivity(), uri, null, where, selectionArgs, order);
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader owns the cursors, so swapCursor hands over the new one without closing the
        // old one.
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the search view's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        searchText = s;
        // Text can change while the fragment is not attached, so the loader is only restarted
        // while attached; the stored text is still used by the next load.
        if (isAttached()) {
            getLoaderManager().restartLoader(LOADER_ID_RETAILERS, null, this);
        }

        return false;
    }


    private class RetailerAdapter extends CursorAdapter {
        /**
         * Starts without a cursor and without auto-requery; rows arrive through swapCursor from
         * the loader.
         */
        public RetailerAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_select_loyalty_program_list_item, parent, false);
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.text.setText(CursorUtils.getString(cursor, "name"));
            ImageLoader.getInstance(getActivity())
                    .getPicasso()
                    .load(CursorUtils.getString(cursor, "logo_url"))
                    .fit()
                    .into(holder.icon);
            // A fresh ContentValues is made on each bind, because a recycled view would otherwise
            // keep an earlier row's values for the click handler.
            holder.values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, holder.values);
        }

        class ViewHolder {
            ImageView icon;
            TextView text;
            ContentValues values;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                text = (TextView) view.findViewById(R.id.text1);
            }
        }
    }
}
