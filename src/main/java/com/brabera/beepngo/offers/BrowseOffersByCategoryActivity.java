/*
 * Lists offer categories below a leading "all" row and opens the offer list for the row that is
 * tapped. Loader 1 loads root categories into the CategoryAdapter. Loader 2 counts available
 * offers, and that count becomes the subtitle of the all row. The all row carries the id
 * Long.MAX_VALUE, which the click handler uses to choose between a titled intent and a category
 * intent. A category id passed in the launching intent is opened once, when the first category
 * cursor arrives; 0 means all offers.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CardImages;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import org.apache.commons.lang3.ObjectUtils;

public class BrowseOffersByCategoryActivity extends MaterialDesignToolbarActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static class ViewHolder {

        @Bind(R.id.icon_container) public View mImageContainer;
        @Bind(R.id.icon) public ImageView mImage;
        @Bind(R.id.text1) public TextView mTitle;
        @Bind(R.id.text2) public TextView mSubtitle;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        /**
         * Copied from the bound row, so the click handler can build the intent from the view's tag
         * alone.
         */
        public String name;
        public Uri imageUri;
        public long id;
    }

    /**
     * The key is prefixed with the class name to keep it apart from other extras.
     */
    private static final String categoryIdExtra =
            BrowseOffersByCategoryActivity.class.getName() + "_EXTRA_CATEGORY_ID";

    /**
     * A null categoryId leaves the extra out, which onLoadFinished reads as -1 and ignores.
     */
    public static Intent createIntent(Context context, Long categoryId) {
        Intent intent = new Intent(context, BrowseOffersByCategoryActivity.class);

        if (categoryId != null) {
            intent.putExtra(categoryIdExtra, categoryId);
        }

        return intent;
    }

    private class CategoryAdapter extends CursorAdapter {
        /**
         * Null until loader 2 delivers a count, and again after a reset. Null hides the all row's
         * subtitle.
         */
        private Integer offerCount;

        public CategoryAdapter() {
            super(BrowseOffersByCategoryActivity.this, null, 0);
        }

        /**
         * Redraws only on a real change; notEqual also treats two nulls as equal.
         */
        public void setOfferCount(Integer offerCount) {
            if (ObjectUtils.notEqual(this.offerCount, offerCount)) {
                this.offerCount = offerCount;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Position 0 is the synthetic "all offers" row; cursor rows follow it
            if (position > 0) {
                // Cursor rows are shifted by one; for example, list position 3 shows cursor row 2.
                view = super.getView(position - 1, view, parent);
            } else {
                // A recycled view is reused as is, since all rows share one layout and holder
                // type. newView ignores its null cursor argument.
                if (view == null) {
                    view = newView(BrowseOffersByCategoryActivity.this, null, parent);
                }

                ViewHolder holder = (ViewHolder)view.getTag();

                // Matches getItemId(0), which is how the click handler recognizes the all row.
                holder.id = Long.MAX_VALUE;

                String name = BrowseOffersByCategoryActivity.this.getString(R.string.text_all);

                holder.mTitle.setText(name);
                holder.name = name;

                holder.imageUri = CardImages.getResourceUri(BrowseOffersByCategoryActivity.this, R.drawable.ic_all_category);
                holder.mImageContainer.setVisibility(View.VISIBLE);
                ImageLoader.getInstance(BrowseOffersByCategoryActivity.this).getPicasso()
                        .load(holder.imageUri)
                        .into(holder.mImage);

                if (offerCount != null) {
                    holder.mSubtitle.setVisibility(View.VISIBLE);
                    // The plural form is chosen from offerCount, which is also formatted into the
                    // text.
                    holder.mSubtitle.setText(getResources().getQuantityString(
                            R.plurals.plural_n_offers,
                            offerCount,
                            offerCount
                    ));
                } else {
                    // INVISIBLE rather than GONE keeps the row's height steady until the count
                    // arrives.
                    holder.mSubtitle.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }

        @Override
        public int getCount() {
            // The base count is 0 without a cursor, so the all row shows even before categories
            // load.
            return super.getCount() + 1;
        }

        @Override
        public long getItemId(int position) {
            if (position == 0) {
                return Long.MAX_VALUE;
            } else {
                return super.getItemId(position - 1);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_category_list_item, parent, false);
            ViewHolder holder = new ViewHolder(view);

            view.setTag(holder);
            // Set once at inflation, since every row uses the same background.
            holder.mImage.setBackgroundResource(R.drawable.category_background);

            return view;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final ViewHolder holder = (ViewHolder)view.getTag();

            holder.id = CursorUtils.getLong(cursor, "_id");

            String name = getCategoryName(cursor);
            holder.mTitle.setText(name);
            holder.name = name;

            holder.imageUri = getCategoryImageUri(cursor);
            // Visibility is set on both branches, because a recycled row may still carry the
            // previous row's state.
            if (holder.imageUri == null) {
                holder.mImageContainer.setVisibility(View.INVISIBLE);
            } else {
                holder.mImageContainer.setVisibility(View.VISIBLE);
                ImageLoader.getInstance(context).getPicasso()
                        .load(holder.imageUri)
                        .into(holder.mImage);
            }

            int offerCount = CursorUtils.getInt(
                    cursor,
                    "offer_count"
            );

            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(context.getResources().getQuantityString(
                    R.plurals.plural_n_offers,
                    offerCount,
                    offerCount
            ));
        }
    }

    private CategoryAdapter categoryAdapter;

    @Bind(android.R.id.list) public ListView mListView;

    /**
     * A category whose server_id is "<local>" gets a localized label instead of its stored name.
     */
    private String getCategoryName(Cursor cursor) {
        return "<local>".equals(
                CursorUtils.getString(cursor, "server_id")
        ) ? getResources().getString(R.string.text_local) : CursorUtils.getString(
                cursor, "name"
        );
    }

    private Uri getCategoryImageUri(Cursor cursor) {
        String imageUrl = CursorUtils.getString(cursor, "image_url");

        // Uses image_url when it is non-empty. Otherwise the local category gets a drawable
        // resource URI, and any other category gets null, which hides its icon.
        return !TextUtils.isEmpty(imageUrl) ? Uri.parse(imageUrl) : "<local>".equals(
                CursorUtils.getString(cursor, "server_id")
        ) ? new Uri.Builder()
                .scheme("android.resource")
                .authority(getPackageName())
                .appendPath(Integer.toString(R.drawable.ic_local_w))
                .build() : null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browse_offers_by_categories);

        ButterKnife.bind(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ViewHolder holder = (ViewHolder)view.getTag();

                // Category rows open with their cursor _id; the all row opens a titled list with
                // no category.
                if (id != Long.MAX_VALUE) {
                    startActivity(OffersActivity.newCategoryIntent(
                            BrowseOffersByCategoryActivity.this,
                            holder.name,
                            id,
                            holder.imageUri
                    ));
                } else {
                    startActivity(OffersActivity.newTitledIntent(
                            BrowseOffersByCategoryActivity.this,
                            holder.name,
                            holder.imageUri
                    ));
                }
            }
        });

        categoryAdapter = new CategoryAdapter();
        mListView.setAdapter(categoryAdapter);

        // Ids 1 and 2 select the category loader and the count loader in the callbacks below.
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        if (id == 1) {
            // Keeps named categories plus the local one. The sort puts rows with a null name last
            // and orders the rest by localized collation.
            return new TimeoutCursorLoader(
                    this,
                    BeepNGoProviderContract.RootCategoryTable.CONTENT_URI,
                    null,
                    "name IS NOT NULL  OR server_id=?",
                    new String[]{"<local>"},
                    "name IS NULL ,name COLLATE LOCALIZED"
            );
        } else if (id == 2) {
            // The projection returns a single row whose first column is the count of available
            // offers.
            return new TimeoutCursorLoader(
                    this,
                    BeepNGoProviderContract.AvailableOfferView.CONTENT_URI,
                    new String[]{"COUNT(_id) AS _count"},
                    null,
                    null,
                    null
            );
        }

        // Unknown loader ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (loader.getId() == 1) {
            // swapCursor does not close the previous cursor, which stays owned by the loader.
            categoryAdapter.swapCursor(cursor);

            long categoryId = getIntent().getLongExtra(categoryIdExtra, -1);

            // Open the category requested by the launching intent once, then forget it
            if (categoryId >= 0) {
                // Removed so that later deliveries from loader 1 do not open the category again.
                getIntent().removeExtra(categoryIdExtra);

                if (categoryId == 0) {
                    startActivity(OffersActivity.newTitledIntent(
                            this,
                            getString(R.string.text_all),
                            CardImages.getResourceUri(this, R.drawable.ic_all_category)
                    ));
                } else if (cursor != null && cursor.moveToFirst()) {
                    // A linear scan by _id. If no row matches, nothing opens, and the extra is
                    // already gone.
                    do {
                        long id = CursorUtils.getLong(cursor, "_id");

                        if (id == categoryId) {
                            startActivity(OffersActivity.newCategoryIntent(
                                    BrowseOffersByCategoryActivity.this,
                                    getCategoryName(cursor),
                                    id,
                                    getCategoryImageUri(cursor)
                            ));
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } else if (loader.getId() == 2) {
            if (cursor != null && cursor.moveToFirst()) {
                categoryAdapter.setOfferCount((int)cursor.getInt(0));
            } else {
                // A missing or empty result hides the all row's subtitle.
                categoryAdapter.setOfferCount(null);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (loader.getId() == 1) {
            // Drops the adapter's cursor so it no longer reads a cursor the loader is releasing.
            categoryAdapter.swapCursor(null);
        } else if (loader.getId() == 2) {
            categoryAdapter.setOfferCount(null);
        }
    }

    @Override
    protected String getScreenName() {
        return "browse_offers_by_category";
    }
}
