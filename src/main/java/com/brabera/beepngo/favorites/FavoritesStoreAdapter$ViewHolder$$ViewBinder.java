/*
 * Binds the image, the two texts and the heart of FavoritesStoreAdapter.ViewHolder to their views
 * by resource id, naming the field when a required view is missing or of the wrong type. unbind
 * nulls the same four fields.
 */
package com.brabera.beepngo.favorites;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class FavoritesStoreAdapter$ViewHolder$$ViewBinder<T extends FavoritesStoreAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.storeImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.image_brand, "field 'storeImageView'"), R.id.image_brand, "field 'storeImageView'");
        target.mTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text1, "field 'mTitle'"), R.id.text1, "field 'mTitle'");
        target.mSubtitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text2, "field 'mSubtitle'"), R.id.text2, "field 'mSubtitle'");
        // heart is kept as a plain View, so it skips the cast.
        target.heart = (View) finder.findRequiredView(source, R.id.favorite, "field 'heart'");
    }

    @Override
    public void unbind(T target) {
        target.storeImageView = null;
        target.mTitle = null;
        target.mSubtitle = null;
        target.heart = null;
    }
}
