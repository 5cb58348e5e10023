/*
 * Shows each category cursor row with an image, a name, an offer count and a heart, and turns a
 * tap on the row into a favorite toggle. newView inflates the row, attaches a ViewHolder as its
 * tag and installs the click listener. bindView fills that holder from the current row and records
 * the row's _id. A click flips the heart at once and passes the new state to
 * FavoriteUpdater.setCategoryFavorite.
 */
package com.brabera.beepngo.favorites;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;

public class FavoritesCategoryAdapter extends CursorAdapter {

    public FavoritesCategoryAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor, 0);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_favorite_category_item, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder is read from the tag at click time, because the row view is reused
                // for other rows after each bind.
                rowClick(context, (ViewHolder) v.getTag());
            }
        });
        ViewHolder holder = new ViewHolder(view);
        // Gives the image a primary-color background, set once per inflated row rather than on
        // every bind.
        holder.categoryImageView.setBackground(context.getResources().getDrawable(R.color.colorPrimary));
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        boolean isLocal = false;
        String name;
        // The row whose server_id is <local> shows a localized label and a fixed icon instead of
        // its stored name and image.
        if ("<local>".equals(CursorUtils.getString(cursor, "server_id"))) {
            name = context.getString(R.string.text_local);
            isLocal = true;
        } else {
            name = CursorUtils.getString(cursor, "name");
        }
        int isFavoriteOverride = CursorUtils.getInt(cursor, "is_favorite_client_only");
        boolean isFavorite = CursorUtils.getBoolean(cursor, "is_favorite");
        String imageUrl = CursorUtils.getString(cursor, "image_url");

        // A row without an image URL hides the image with INVISIBLE, which keeps its space, so
        // titles stay aligned; the local row always shows its icon.
        if (TextUtils.isEmpty(imageUrl) && !isLocal) {
            holder.categoryImageContainer.setVisibility(View.INVISIBLE);
        } else {
            holder.categoryImageContainer.setVisibility(View.VISIBLE);
            if (isLocal) {
                ImageLoader.getInstance(context)
                        .getPicasso()
                        .load(R.drawable.ic_local_w)
                        .into(holder.categoryImageView);
            } else {
                ImageLoader.getInstance(context)
                        .getPicasso()
                        .load(imageUrl)
                        .into(holder.categoryImageView);
            }
        }
        holder.mTitle.setText(name);
        int offerCount = CursorUtils.getInt(cursor, "offer_count");
        holder.mSubtitle.setText(context.getResources().getQuantityString(R.plurals.plural_n_offers, offerCount, offerCount));
        // A client-only value of 0 means the user hasn't toggled, so is_favorite decides;
        // otherwise the sign decides. For example, -1 shows an empty heart even when is_favorite
        // is set.
        holder.heart.setActivated(isFavoriteOverride == 0 ? isFavorite : isFavoriteOverride > 0);
        // Stored so the click handler knows which row to update.
        holder.categoryId = CursorUtils.getLong(cursor, "_id");
    }

    private void rowClick(Context c, ViewHolder holder) {
        // Flips the heart before the write, so the row reacts immediately; the new state is read
        // back from the heart and passed on, with no callback.
        holder.heart.setActivated(!holder.heart.isActivated());
        FavoriteUpdater.setCategoryFavorite(c, holder.categoryId, holder.heart.isActivated(), null);
    }

    static class ViewHolder {
        @Bind(R.id.image_brand)
        ImageView categoryImageView;
        @Bind(R.id.image_brand_container)
        FrameLayout categoryImageContainer;
        @Bind(R.id.text1)
        public TextView mTitle;
        @Bind(R.id.text2)
        public TextView mSubtitle;
        @Bind(R.id.favorite)
        View heart;

        long categoryId;

        public ViewHolder(View root) {
            ButterKnife.bind(this, root);
        }
    }
}
