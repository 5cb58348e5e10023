/*
 * Shows each store row with a logo, a name, an offer count and a heart, and toggles the store's
 * favorite on tap. A tap updates the heart at once, remembers the new state in favoriteOverrides
 * and passes it to FavoriteUpdater.setStoreFavorite. bindView then prefers a remembered state over
 * the cursor until the cursor shows the same value, so a rebind with older data does not flip the
 * heart back.
 */
package com.brabera.beepngo.favorites;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;

import java.util.HashMap;

public class FavoritesStoreAdapter
    extends CursorAdapter
{
    /**
     * Keyed by store _id; an entry lasts from a tap until a bind finds the cursor agreeing with
     * it.
     */
    private HashMap<Long, Boolean> favoriteOverrides = new HashMap<>();

    public FavoritesStoreAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor, 0);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_favorite_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        final View heart = holder.heart;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder comes from the tag at click time, so the id matches the row now bound
                // to this reused view.
                ViewHolder holder = (ViewHolder) v.getTag();
                heart.setActivated(!heart.isActivated());
                // Stored before the write, so a rebind before the cursor refreshes still shows the
                // tapped state.
                favoriteOverrides.put(holder.storeId, heart.isActivated());
                FavoriteUpdater.setStoreFavorite(context, holder.storeId, holder.heart.isActivated(), null);
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        String name = CursorUtils.getString(cursor, "name");
        String logoUrl = CursorUtils.getString(cursor, "logo_url");
        int isFavoriteOverride = CursorUtils.getInt(cursor, "is_favorite_client_only");
        boolean isFavorite = CursorUtils.getBoolean(cursor, "is_favorite");

        ImageLoader.getInstance(context).loadWithListener(logoUrl, holder.storeImageView, 0);

        // Set before the override lookup, which is keyed by this id.
        holder.storeId = CursorUtils.getLong(cursor, "_id");

        // Client-only 0 defers to is_favorite; otherwise its sign decides. For example, server
        // true with client -1 gives false; an override of true then shows true until the cursor
        // also gives true, and at that point the entry is removed.
        isFavorite = isFavoriteOverride != 0 ? isFavoriteOverride > 0 : isFavorite;
        // a local toggle takes precedence until the cursor reflects it
        Boolean override = favoriteOverrides.get(holder.storeId);
        if ( override != null ) {
            if ( override == isFavorite ) {
                // the cursor caught up with the local change; clear it
                favoriteOverrides.remove(holder.storeId);
            } else {
                // use the local change instead
                isFavorite = override;
            }
        }

        holder.mTitle.setText(CursorUtils.getString(cursor, "name"));
        int offerCount = CursorUtils.getInt(cursor, "offer_count");
        holder.mSubtitle.setText(context.getResources().getQuantityString(R.plurals.plural_n_offers, offerCount, offerCount));
        holder.heart.setActivated(isFavorite);
    }


    static class ViewHolder {
        @Bind(R.id.image_brand)
        ImageView storeImageView;
        @Bind(R.id.text1)
        TextView mTitle;
        @Bind(R.id.text2)
        TextView mSubtitle;
        @Bind(R.id.favorite)
        View heart;

        Long storeId;

        public ViewHolder(View root) {
            ButterKnife.bind(this, root);
        }
    }

}
