/*
 * Shows a card's front and back images in a flipper and animates between the two sides. Each side
 * can grow out of a rectangle recorded from the launching screen, and it shrinks back into that
 * rectangle on back press. When attached to an `EditCardBaseActivity`, the fragment shows an edit
 * bar and reads image URIs from the activity's upload data. It reloads them on `onStart` and on
 * bus image events; in any other host the URIs come from the arguments. `showBack` records the
 * visible side: it is set from saved state or arguments, updated when a flip ends, and decides
 * which side the buttons and animations act on. A postponed entry animation runs only when the
 * host calls `startPendingAnimation`.
 */
package com.brabera.beepngo.cards;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.main.BackPressHandler;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.widgets.TouchViewFlipper;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CardImageViewerFragment extends BaseFragment implements BackPressHandler,
        TouchViewFlipper.FlipListener {

    /**
     * The keys carry the class name as a prefix so they cannot clash with other keys in the same
     * argument or state `Bundle`.
     */
    private static final String ARG_IMAGE_FRONT_URI =
            CardImageViewerFragment.class.getName() + ".ARG_IMAGE_FRONT_URI";
    private static final String ARG_IMAGE_BACK_URI =
            CardImageViewerFragment.class.getName() + ".ARG_IMAGE_BACK_URI";
    private static final String ARG_CARD_TYPE =
            CardImageViewerFragment.class.getName() + ".ARG_CARD_TYPE";
    private static final String ARG_SHOW_BACK =
            CardImageViewerFragment.class.getName() + ".ARG_SHOW_BACK";
    private static final String ARG_TRANSITION_RECT_FRONT =
            CardImageViewerFragment.class.getName() + ".ARG_TRANSITION_RECT_FRONT";
    private static final String ARG_TRANSITION_RECT_BACK =
            CardImageViewerFragment.class.getName() + ".ARG_TRANSITION_RECT_BACK";
    private static final String ARG_POSTPONE_ENTRY_ANIMATION =
            CardImageViewerFragment.class.getName() + ".ARG_POSTPONE_ENTRY_ANIMATION";
    private static final String SAVE_STATE_ENTER_ANIM_COMPLETE =
            CardImageViewerFragment.class.getName() + ".SAVE_STATE_ENTER_ANIM_COMPLETE";

    @Bind(R.id.card_image_flipper)
    public TouchViewFlipper mCardFlipper;
    @Bind(R.id.front_view)
    public ImageView mCardFront;
    @Bind(R.id.back_view)
    public ImageView mCardBack;
    @Bind(R.id.card_image_edit_button)
    public ImageView mEditButton;
    @Bind(R.id.card_image_delete_button)
    public ImageView mDeleteButton;
    @Bind(R.id.card_image_retake_button)
    public ImageView mPhotoButton;
    @Bind(R.id.image_edit_bar_layout)
    public View mImageEditLayout;

    private Uri frontImageUri;
    private Uri backImageUri;
    /**
     * Stays null until the first `onCreateView`. After that it keeps its value, so a view
     * recreated on the same instance stays on the current side.
     */
    private Boolean showBack;

    /**
     * Holds the entry animation while it is postponed. It is cleared once started, so it can run
     * at most once.
     */
    private Animator pendingAnimation;

    /**
     * Non-null only while the host is an `EditCardBaseActivity`. Every edit feature, such as
     * loading from upload data or updating buttons, checks this field first.
     */
    private EditCardBaseActivity editActivity = null;

    /**
     * Once set, `handleBackPress` no longer consumes the press, which lets the second
     * `onBackPressed` go through.
     */
    private boolean exitAnimationDone = false;
    private boolean enterAnimationDone = false;
    /**
     * A value of 2 selects the gift card placeholder; any other value selects the membership card
     * placeholder.
     */
    private int cardType = 1;

    /**
     * Builds and returns the argument `Bundle`, not the fragment itself. The transition rectangles
     * are measured when this is called. A null view leaves its key absent, which turns off the
     * entry and exit animation for that side.
     */
    public static Bundle newInstance(final Uri frontImageUri, final Uri backImageUri,
                                     final boolean showBack, final int cardType,
                                     final View transitionViewFront,
                                     final View transitionViewBack,
                                     final boolean postponeEntryAnimation) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_IMAGE_FRONT_URI, frontImageUri);
        args.putParcelable(ARG_IMAGE_BACK_URI, backImageUri);
        args.putBoolean(ARG_SHOW_BACK, showBack);
        args.putInt(ARG_CARD_TYPE, cardType);
        if (transitionViewFront != null) {
            args.putParcelable(ARG_TRANSITION_RECT_FRONT, getRectInWindow(transitionViewFront));
        }
        if (transitionViewBack != null) {
            args.putParcelable(ARG_TRANSITION_RECT_BACK, getRectInWindow(transitionViewBack));
        }
        args.putBoolean(ARG_POSTPONE_ENTRY_ANIMATION, postponeEntryAnimation);
        return args;
    }

    /**
     * Window coordinates plus the view's size. For example, a view at (40, 100) that is 200×126
     * gives RectF(40, 100, 240, 226).
     */
    private static RectF getRectInWindow(final View view) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitAnimationDone = false;
        enterAnimationDone = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_card_image_viewer, null);
        ButterKnife.bind(this, root);

        mCardFlipper.setViewIds(R.id.front_view, R.id.back_view);
        // A swipe flips the card too, so showBack and the edit buttons follow it as well.
        mCardFlipper.setFlipListener(this);

        final Bundle args = getArguments();
        // A saved side takes precedence over the argument. If the saved state has no side key, the
        // argument value is used, and the default is the front.
        if (showBack == null) {
            if (savedInstanceState != null) {
                enterAnimationDone = savedInstanceState.getBoolean(SAVE_STATE_ENTER_ANIM_COMPLETE);
                showBack = savedInstanceState.getBoolean(ARG_SHOW_BACK,
                        args.getBoolean(ARG_SHOW_BACK, false));
            } else {
                showBack = args.getBoolean(ARG_SHOW_BACK, false);
            }
        }
        cardType = args.getInt(ARG_CARD_TYPE, 1);

        // Viewer mode takes its URIs from the arguments and hides the edit bar. Edit mode reads
        // them from the activity's upload data instead.
        if (editActivity == null) {
            mImageEditLayout.setVisibility(View.GONE);
            frontImageUri = args.getParcelable(ARG_IMAGE_FRONT_URI);
            backImageUri = args.getParcelable(ARG_IMAGE_BACK_URI);
        } else {
            ((MaterialDesignToolbarActivity) getActivity()).setActionBarTitleRes(
                    R.string.title_edit_card_picture);
            mImageEditLayout.setVisibility(View.VISIBLE);
            // In edit mode the flip button is hidden, so swiping is the only way to change side.
            root.findViewById(R.id.card_flipper_button).setVisibility(View.GONE);
            readImageFilesFromCard();
            updateEditButtons();
        }

        loadImages();

        // A flip with duration 0 puts the flipper on the requested side at once. The direction is
        // chosen from the side it currently shows.
        if (showBack != mCardFlipper.isShowingBack()) {
            mCardFlipper.flip(this, 0, mCardFlipper.isShowingBack() ? TouchViewFlipper.Direction.RIGHT_TO_LEFT :
                    TouchViewFlipper.Direction.LEFT_TO_RIGHT);
        }

        final RectF transitionRectFront = args.getParcelable(ARG_TRANSITION_RECT_FRONT);
        final RectF transitionRectBack = args.getParcelable(ARG_TRANSITION_RECT_BACK);
        // The flip button is kept only when both sides have a transition rectangle.
        if (transitionRectFront == null || transitionRectBack == null) {
            root.findViewById(R.id.card_flipper_button).setVisibility(View.GONE);
        }
        // The entry animation runs only while it has not finished. The saved flag stops it from
        // replaying after the view is recreated from saved state.
        if (!enterAnimationDone && (transitionRectFront != null || transitionRectBack != null)) {
            final View view = root;
            view.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the setup runs once, at the first
                            // pre-draw, when the views already have their measured sizes.
                            view.getViewTreeObserver().removeOnPreDrawListener(this);

                            // If the visible side has no rectangle, no entry animation runs, even
                            // when the other side has one.
                            final ImageView cardSide = showBack ? mCardBack : mCardFront;
                            final RectF transitionRect = showBack ? transitionRectBack :
                                    transitionRectFront;
                            if (transitionRect != null) {
                                final AnimatorSet set = new AnimatorSet();
                                final int[] location = new int[2];
                                cardSide.getLocationInWindow(location);
                                // Places the side over the source rectangle, scaled about its
                                // centre and shifted centre to centre. For example, with rect (40,
                                // 100) 200×126 and a view at (0, 300) that is 800×504: the scale
                                // is 0.25, translationX = 140−400 = −260, and translationY =
                                // 163−552 = −389.
                                cardSide.setScaleX(transitionRect.width() / cardSide.getWidth());
                                cardSide.setScaleY(transitionRect.height() / cardSide.getHeight());
                                cardSide.setTranslationX(transitionRect.left +
                                        transitionRect.width() / 2f - (location[0] +
                                        cardSide.getWidth() / 2));
                                cardSide.setTranslationY(transitionRect.top +
                                        transitionRect.height() / 2f - (location[1] +
                                        cardSide.getHeight() / 2));
                                // Animating every value back to its identity (scale 1, translation
                                // 0) moves the side from the source rectangle to its own laid-out
                                // place.
                                final List<Animator> animators = new ArrayList<>();
                                animators.add(ObjectAnimator.ofFloat(cardSide, "scaleX", 1f));
                                animators.add(ObjectAnimator.ofFloat(cardSide, "scaleY", 1f));
                                animators.add(ObjectAnimator.ofFloat(cardSide, "translationX", 0f));
                                animators.add(ObjectAnimator.ofFloat(cardSide, "translationY", 0f));
                                set.playTogether(animators);
                                set.setInterpolator(new AccelerateInterpolator());
                                set.setDuration(300);
                                set.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(
                                            final Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            final Animator animation) {
                                        // Set only when the animation ends, so a cancelled
                                        // animation leaves the flag false.
                                        enterAnimationDone = true;
                                        animation.removeListener(this);
                                    }

                                    @Override
                                    public void onAnimationCancel(
                                            final Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            final Animator animation) {
                                    }
                                });
                                // When postponed, the side stays drawn in its start transform
                                // until `startPendingAnimation` is called.
                                if (getArguments().getBoolean(ARG_POSTPONE_ENTRY_ANIMATION,
                                        false)) {
                                    pendingAnimation = set;
                                } else {
                                    set.start();
                                }
                            }
                            // Returning true lets this frame draw, already showing the start
                            // transform.
                            return true;
                        }
                    });
        }

        return root;
    }

    /**
     * Returns true when it consumes the press by starting the exit animation. When that animation
     * ends it calls `onBackPressed` again, and by then `exitAnimationDone` makes this return
     * false. Without a view or a rectangle for the visible side, it returns false straight away.
     */
    @Override
    public boolean handleBackPress() {
        boolean animationStarted = false;
        if (!exitAnimationDone && getView() != null) {
            final String argKey = showBack ? ARG_TRANSITION_RECT_BACK : ARG_TRANSITION_RECT_FRONT;
            final RectF transitionRect = getArguments().getParcelable(argKey);
            if (transitionRect != null) {
                final ImageView cardSide = showBack ? mCardBack : mCardFront;
                final ViewPropertyAnimator animator = cardSide.animate();
                final int[] location = new int[2];
                cardSide.getLocationInWindow(location);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(300);
                // The exit reverses the entry: the same formulas, animated from the current values
                // into the source rectangle, with deceleration.
                animator.scaleX(transitionRect.width() / cardSide.getWidth());
                animator.scaleY(transitionRect.height() / cardSide.getHeight());
                animator.translationX(transitionRect.left + transitionRect.width() / 2f -
                        (location[0] + cardSide.getWidth() / 2));
                animator.translationY(transitionRect.top + transitionRect.height() / 2f -
                        (location[1] + cardSide.getHeight() / 2));
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        exitAnimationDone = true;
                        // The activity can be gone by the time the animation ends, so
                        // `onBackPressed` is called only if it is still attached.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
                animator.start();
                animationStarted = true;
            }
        }
        return animationStarted;
    }

    /**
     * Does nothing if nothing is pending or the animation already started.
     */
    public void startPendingAnimation() {
        if (pendingAnimation != null) {
            pendingAnimation.start();
            pendingAnimation = null;
        }
    }

    /**
     * Loads each URI with Picasso as a file, resized to the card dimensions. A null URI shows a
     * bundled drawable instead: the front depends on `cardType`, and the back is always the
     * generic card back.
     */
    private void loadImages() {
        final Picasso picasso = ImageLoader.getInstance(getActivity()).getPicasso();

        if (frontImageUri != null) {
            picasso.load(CommonUtils.withFileScheme(frontImageUri))
                    .resizeDimen(R.dimen.card_width, R.dimen.card_height)
                    .into(mCardFront);
        } else {
            mCardFront.setImageResource(cardType == 2 ?
                    R.drawable.default_gift_card : R.drawable.default_membership_card);
        }

        if (backImageUri != null) {
            picasso.load(CommonUtils.withFileScheme(backImageUri))
                    .resizeDimen(R.dimen.card_width, R.dimen.card_height)
                    .into(mCardBack);
        } else {
            mCardBack.setImageResource(R.drawable.default_card_back);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In edit mode the images are reloaded here, since the upload data may have changed while
        // the fragment was stopped.
        if (editActivity != null) {
            readImageFilesFromCard();
            updateEditButtons();
            loadImages();
        }
        // Bus registration spans `onStart` to `onStop`, so image events are handled only while the
        // fragment is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Needs a non-null `editActivity`. For each side, a cleared custom flag means a null URI,
     * which shows the placeholder. Otherwise the user's image file is used, then the retailer
     * image for card type 1 or 2. Any other type leaves the URI null.
     */
    private void readImageFilesFromCard() {
        final BaseCardUploadData data = editActivity.getUploadData();
        if (data == null) {
            frontImageUri = null;
            backImageUri = null;
        } else {
            if (data.isCustomFrontImage()) {
                frontImageUri = data.getImageFile();
                if (frontImageUri == null) {
                    if (data.getCardType() == 1) {
                        frontImageUri = data.getRetailerCardImageFile();
                    } else if (data.getCardType() == 2) {
                        frontImageUri = data.getRetailerGiftCardImageFile();
                    }
                }
            } else {
                frontImageUri = null;
            }
            if (data.isCustomBackImage()) {
                backImageUri = data.getBackImageFile();
                if (backImageUri == null) {
                    if (data.getCardType() == 1) {
                        backImageUri = data.getRetailerCardBackImageFile();
                    } else if (data.getCardType() == 2) {
                        backImageUri = data.getRetailerGiftCardBackImageFile();
                    }
                }
            } else {
                backImageUri = null;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Edit mode is decided here, before `onCreateView`, so the first layout already shows the
        // right mode.
        if (activity instanceof EditCardBaseActivity) {
            editActivity = (EditCardBaseActivity) activity;
        }
    }

    @Subscribe
    public void onCardImageChangedEvent(EditCardBaseActivity.CardImageEvent event) {
        if (editActivity != null) {
            readImageFilesFromCard();
            updateEditButtons();
            loadImages();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that clicks, flips and events after detach take no edit actions.
        editActivity = null;
    }

    @OnClick(R.id.card_flipper_button)
    public void onClickCardFlipButton(final View v) {
        // The same direction rule as the instant flip in `onCreateView`, but with a 400 ms
        // animation.
        mCardFlipper.flip(this, 400, mCardFlipper.isShowingBack() ? TouchViewFlipper.Direction.RIGHT_TO_LEFT :
                TouchViewFlipper.Direction.LEFT_TO_RIGHT);
    }

    @Override
    public void onSaveInstanceState(final Bundle b) {
        super.onSaveInstanceState(b);
        // `showBack` is still null if no view was ever created, and then no side is saved.
        if (showBack != null) {
            b.putBoolean(ARG_SHOW_BACK, showBack);
        }
        b.putBoolean(SAVE_STATE_ENTER_ANIM_COMPLETE, enterAnimationDone);
    }

    @Override
    protected String getAnalyticsName() {
        return "CardImageViewerFragment";
    }

    @OnClick(R.id.card_image_retake_button)
    public void onClickCardImageRetakeButton(View v) {
        if (editActivity != null) {
            // Passes the visible side to the activity.
            editActivity.setProgressVisible(showBack);
        }
    }

    @OnClick(R.id.card_image_delete_button)
    public void onClickCardImageDeleteButton(View v) {
        if (editActivity != null) {
            // Passes a null URI for the visible side to the activity.
            editActivity.setImageUri(null, showBack);
        }
    }

    @OnClick(R.id.card_image_edit_button)
    public void onClickCardImageEditButton(final View v) {
        if (editActivity != null) {
            editActivity.launchImageCrop(showBack);
        }
    }

    /**
     * `showBack` changes only when a flip ends, so the buttons are disabled during the flip.
     * Otherwise a press could act on the side being left.
     */
    @Override
    public void onFlipStarted(TouchViewFlipper flipper) {
        if (editActivity != null) {
            setButtonEnabled(mDeleteButton, false);
            setButtonEnabled(mEditButton, false);
            setButtonEnabled(mPhotoButton, false);
        }
    }

    @Override
    public void onFlipEnded(TouchViewFlipper flipper) {
        // Updated in viewer mode too, because the exit animation picks its rectangle from
        // `showBack`.
        showBack = flipper.isShowingBack();
        if (editActivity != null) {
            updateEditButtons();
        }
    }

    private void setButtonEnabled(final ImageView button, final boolean enabled) {
        // Disabled buttons are dimmed to 25% opacity.
        button.setAlpha(enabled ? 1f : 0.25f);
        button.setEnabled(enabled);
    }

    /**
     * Needs a non-null `editActivity`. The retake button is always enabled. Edit and delete are
     * enabled only when the upload data exists and reports the visible side as editable.
     */
    private void updateEditButtons() {
        final BaseCardUploadData data = editActivity.getUploadData();
        final boolean imageEditable = data != null && (showBack ? data.isBackImageEditable() :
                data.isFrontImageEditable());
        setButtonEnabled(mPhotoButton, true);
        setButtonEnabled(mEditButton, imageEditable);
        setButtonEnabled(mDeleteButton, imageEditable);
    }
}
