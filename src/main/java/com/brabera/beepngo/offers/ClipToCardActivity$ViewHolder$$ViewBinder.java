/*
 * Binds a row ViewHolder's icon and title to the item_image and item_title views inside source,
 * casting each to its field type, and clears both on unbind; addClipItem triggers it once for each
 * inflated row.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class ClipToCardActivity$ViewHolder$$ViewBinder<T extends ClipToCardActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
	@Override 
	public void bind(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.item_image, "field 'icon'");
		target.icon = finder.castView(view, R.id.item_image, "field 'icon'");
		view = finder.findRequiredView(source, R.id.item_title, "field 'title'");
		target.title = finder.castView(view, R.id.item_title, "field 'title'");
	}

	@Override 
	public void unbind(T target) {
		target.icon = null;
		target.title = null;
	}
}
