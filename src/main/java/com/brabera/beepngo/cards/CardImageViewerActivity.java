/*
 * Shows card images full screen by hosting a CardImageViewerFragment under a fixed tag.
 * createIntent packs the fragment's arguments, built by CardImageViewerFragment.newInstance,
 * together with a toolbar title and subtitle. onCreate sets up the toolbar and adds the fragment
 * unless one already exists. onStart fades the content in once, saved across recreation, and then
 * asks the fragment to start its pending animation. Back presses go to the fragment first and
 * reach the superclass only if it does not handle them.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TextViewHelper;

@Measured(openEnterAnim = R.anim.activity_fade_in, openExitAnim = 0, closeEnterAnim = 0, closeExitAnim = R.anim.activity_fade_out)
public class CardImageViewerActivity extends MaterialDesignToolbarActivity {

    private static final String EXTRA_TITLE = CardImageViewerActivity.class.getName() + ".EXTRA_TITLE";
    private static final String EXTRA_SUBTITLE = CardImageViewerActivity.class.getName() + ".EXTRA_SUBTITLE";
    private static final String EXTRA_FRAGMENT_ARGS = CardImageViewerActivity.class.getName() + ".EXTRA_FRAGMENT_ARGS";

    private static final String SAVE_STATE_ENTRY_ANIM_COMPLETE = CardImageViewerActivity.class.getName() + ".SAVE_STATE_ENTRY_ANIM_COMPLETE";

    /**
     * True once the fade-in has finished. It is saved in onSaveInstanceState so a recreated
     * activity does not fade in again.
     */
    private boolean entryAnimComplete = false;

    public static Intent createIntent(Context context,
                                      CharSequence title,
                                      CharSequence subtitle,
                                      Uri imageUri,
                                      Uri imageBackUri,
                                      int cardType, boolean backSide, View frontView, View backView) {
        // newInstance returns the argument Bundle, not a fragment. onCreate later puts it on a new
        // fragment.
        Bundle fragArgs = CardImageViewerFragment.newInstance(imageUri, imageBackUri, backSide, cardType, frontView, backView, true);
        Intent intent = new Intent(context, CardImageViewerActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_ARGS, fragArgs);
        intent.putExtra(CardImageViewerActivity.EXTRA_TITLE, title);
        intent.putExtra(CardImageViewerActivity.EXTRA_SUBTITLE, subtitle);
        return intent;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            entryAnimComplete = savedInstanceState.getBoolean(SAVE_STATE_ENTRY_ANIM_COMPLETE);
        } else {
            entryAnimComplete = false;
        }

        setContentView(R.layout.activity_card_image_viewer);

        CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);
        // An empty or missing title or subtitle leaves the toolbar's value unchanged.
        if (!TextUtils.isEmpty(title)) {
            setActionBarTitle(title.toString());
        }

        CharSequence subTitle = getIntent().getCharSequenceExtra(EXTRA_SUBTITLE);
        if (!TextUtils.isEmpty(subTitle)) {
            toolbar.setSubtitle(TextViewHelper.getLightText(this, subTitle.toString()));
        }

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when none exists under this tag, so recreation does not stack
        // a second copy on the restored one.
        if (fm.findFragmentByTag("CardImageViewerFragment") == null) {

            Bundle fragArgs = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS);

            FragmentTransaction ft = fm.beginTransaction();
            CardImageViewerFragment fragment = new CardImageViewerFragment();
            fragment.setArguments(fragArgs);

            ft.add(R.id.content, fragment, "CardImageViewerFragment");
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_STATE_ENTRY_ANIM_COMPLETE, entryAnimComplete);
    }

    @Override
    protected void onStart() {
        super.onStart();


        // onStart runs each time the activity becomes visible. The flag limits the fade to the
        // first start until the fade completes.
        if (!entryAnimComplete) {
            View contentView = findViewById(android.R.id.content);
            contentView.setAlpha(0);
            ViewPropertyAnimator animator = contentView.animate();
            animator.alpha(1);
            // The fade lasts the platform's short animation time and slows toward its end.
            animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            animator.setInterpolator(new DecelerateInterpolator());
            animator.withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The fragment's pending animation waits until the content is fully visible.
                    // The null check covers a fragment that has not been added yet.
                    entryAnimComplete = true;
                    CardImageViewerFragment fragment = (CardImageViewerFragment) getSupportFragmentManager().findFragmentByTag("CardImageViewerFragment");
                    if (fragment != null) {
                        fragment.startPendingAnimation();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. Only when it returns false, or there is no
        // fragment, does the activity close.
        boolean handled = false;
        CardImageViewerFragment fragment = (CardImageViewerFragment) getSupportFragmentManager().findFragmentByTag("CardImageViewerFragment");
        if (fragment != null) {
            handled = fragment.handleBackPress();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected String getScreenName() {
        return "card_image";
    }
}
