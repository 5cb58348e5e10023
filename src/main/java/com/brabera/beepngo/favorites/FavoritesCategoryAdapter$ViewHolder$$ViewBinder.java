/*
 * Binds the five views of FavoritesCategoryAdapter.ViewHolder by resource id and clears them
 * again. bind looks up each required view in source through the finder, casting it to the field's
 * type and naming the field if the view is missing or of the wrong type. unbind nulls the same
 * fields, so the holder stops referencing the row's views.
 */
package com.brabera.beepngo.favorites;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class FavoritesCategoryAdapter$ViewHolder$$ViewBinder<T extends FavoritesCategoryAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.categoryImageContainer = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.image_brand_container, "field 'categoryImageContainer'"), R.id.image_brand_container, "field 'categoryImageContainer'");
        target.categoryImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.image_brand, "field 'categoryImageView'"), R.id.image_brand, "field 'categoryImageView'");
        target.mTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text1, "field 'mTitle'"), R.id.text1, "field 'mTitle'");
        target.mSubtitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text2, "field 'mSubtitle'"), R.id.text2, "field 'mSubtitle'");
        // heart is kept as a plain View, so it needs no cast step.
        target.heart = (View) finder.findRequiredView(source, R.id.favorite, "field 'heart'");
    }

    @Override
    public void unbind(T target) {
        target.categoryImageContainer = null;
        target.categoryImageView = null;
        target.mTitle = null;
        target.mSubtitle = null;
        target.heart = null;
    }
}
