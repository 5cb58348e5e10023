/*
 * Connects OfferDetailsFragment fields to the views of an inflated layout, attaches its click
 * handlers to buttons, and clears those fields again. bind looks up each id in source through the
 * finder and casts a view to the field's type where that type is narrower than View. It also
 * attaches listeners that call the fragment's handler methods. unbind nulls only the fields, so
 * the listeners stay on the old views.
 */
package com.brabera.beepngo.offers;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class OfferDetailsFragment$$ViewBinder<T extends OfferDetailsFragment>
    implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // castView checks the found view against the field's declared type, here TextView, and
        // reports the same description on a mismatch.
        target.mTextLikeOrUnlike =
            finder.castView(
                finder.findRequiredView(source, R.id.text_like_or_unlike, "field 'mTextLikeOrUnlike'"),
                R.id.text_like_or_unlike, "field 'mTextLikeOrUnlike'");
        target.mTextSaveOrRemove =
            finder.castView(finder.findRequiredView(
                source, R.id.text_save_or_remove, "field 'mTextSaveOrRemove'"),
                R.id.text_save_or_remove, "field 'mTextSaveOrRemove'");
        target.mTextVoteUp =
            finder.castView(finder.findRequiredView(
                source, R.id.offer_vote_up, "field 'mTextVoteUp'"),
                R.id.offer_vote_up, "field 'mTextVoteUp'");
        target.mOfferDetailsView =
            (android.view.View)finder.findRequiredView(source, R.id.offer_details, "field 'mOfferDetailsView'");
        target.mShowCodeButton =
            (android.view.View)finder.findRequiredView(source, R.id.show_code_button, "field 'mShowCodeButton'");
        target.mShowCouponButton =
            (android.view.View)finder.findRequiredView(source, R.id.show_coupon_button, "field 'mShowCouponButton' and method 'showCouponButton'");
        // DebouncingOnClickListener filters rapid repeat clicks, so a double tap calls
        // showCouponButton once instead of twice.
        target.mShowCouponButton
            .setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                        android.view.View p0) {
                        target.showCouponButton();
                    }
                });
        target.mRedeemView =
            (android.view.View)finder.findRequiredView(source, R.id.button_redeem, "field 'mRedeemView' and method 'onRedeemButtonClicked'");
        target.mRedeemView
            .setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                        android.view.View p0) {
                        target.onRedeemButtonClicked();
                    }
                });
        target.mOfferRedeemedView =
            (android.view.View)finder.findRequiredView(source, R.id.label_offer_redeemed, "field 'mOfferRedeemedView'");
        target.mSaveOrRemoveView =
            (android.view.View)finder.findRequiredView(source, R.id.button_save_or_remove, "field 'mSaveOrRemoveView' and method 'onSaveOrRemoveClicked'");
        target.mSaveOrRemoveView
            .setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                        android.view.View p0) {
                        target.onSaveOrRemoveClicked();
                    }
                });
        target.mPlayButton =
            (android.view.View)finder.findRequiredView(source, R.id.button_play, "field 'mPlayButton' and method 'onPlayButtonClicked'");
        target.mPlayButton
            .setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                        android.view.View p0) {
                        target.onPlayButtonClicked();
                    }
                });
        target.mOfferActionsLayout =
            (android.view.View)finder.findRequiredView(source, R.id.offer_actions, "field 'mOfferActionsLayout'");
        // ScrollView is narrower than View, so this lookup goes through castView. After this field
        // the like button is looked up only to attach a listener that calls voteUp. It has no
        // field, so unbind has nothing of it to clear.
        target.mDetailScrollLayout =
            finder.castView(
                finder.findRequiredView(source, R.id.details_scroll_view, "field 'mDetailScrollLayout'"),
                R.id.details_scroll_view, "field 'mDetailScrollLayout'");
        ((android.view.View)finder.findRequiredView(source, R.id.button_like, "method 'voteUp'"))
            .setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                        android.view.View p0) {
                        target.voteUp();
                    }
                });
    }

    /**
     * Nulls every field that bind set, so the fragment holds no views once its view is gone. The
     * click listeners are not removed and still reference target.
     */
    @Override
    public void unbind(T target) {
        target.mTextLikeOrUnlike = null;
        target.mTextSaveOrRemove = null;
        target.mTextVoteUp = null;
        target.mOfferDetailsView = null;
        target.mShowCodeButton = null;
        target.mShowCouponButton = null;
        target.mRedeemView = null;
        target.mOfferRedeemedView = null;
        target.mSaveOrRemoveView = null;
        target.mPlayButton = null;
        target.mOfferActionsLayout = null;
        target.mDetailScrollLayout = null;
    }
}
