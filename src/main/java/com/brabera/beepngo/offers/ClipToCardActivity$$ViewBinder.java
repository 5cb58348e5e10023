/*
 * Fills the view fields of ClipToCardActivity from its layout. bind looks up each id in source as
 * a required view, so a missing id fails with the quoted field name. It casts the views for the
 * two LinearLayout fields and the TextView field to their declared types, and assigns the two
 * subtitle views as plain Views without a cast. unbind sets all five fields back to null.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class ClipToCardActivity$$ViewBinder<T extends ClipToCardActivity> implements ButterKnife.ViewBinder<T> {
	@Override 
	public void bind(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.list_cards, "field 'mCardListView'");
		target.mCardListView = finder.castView(view, R.id.list_cards, "field 'mCardListView'");
		view = finder.findRequiredView(source, R.id.list_retailers, "field 'mRetailerListView'");
		target.mRetailerListView = finder.castView(view, R.id.list_retailers, "field 'mRetailerListView'");
		view = finder.findRequiredView(source, R.id.text_msg, "field 'mMessageTextView'");
		target.mMessageTextView = finder.castView(view, R.id.text_msg, "field 'mMessageTextView'");
		view = finder.findRequiredView(source, R.id.sub_title_card, "field 'mCardSubTitle'");
		target.mCardSubTitle = view;
		view = finder.findRequiredView(source, R.id.sub_title_retailer, "field 'mRetailerSubTitle'");
		target.mRetailerSubTitle = view;
	}

	@Override 
	public void unbind(T target) {
		target.mCardListView = null;
		target.mRetailerListView = null;
		target.mMessageTextView = null;
		target.mCardSubTitle = null;
		target.mRetailerSubTitle = null;
	}
}
