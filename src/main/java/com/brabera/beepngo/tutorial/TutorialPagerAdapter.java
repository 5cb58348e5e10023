/*
 * Supplies the pages of a ViewPager tutorial from two resource arrays: one lists a layout for each
 * page, the other lists images for every page after the first. Page 0 is an intro page whose texts
 * are rendered from HTML; in the non-offer variant its offer description is hidden instead. Each
 * later page loads its image with Picasso into the tutorial_image view, if the layout has one.
 * Every page gets the caller's click listener, and the inflated view itself serves as the page
 * key.
 */
package com.brabera.beepngo.tutorial;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.utils.TextViewHelper;

public class TutorialPagerAdapter extends PagerAdapter {
    private Context context;

    private final int[] layoutIds;
    private final int[] imageIds;
    private final View.OnClickListener clickListener;
    private boolean isOfferLayout;

    public TutorialPagerAdapter(Context context, int tutorialLayoutsResId, int imageResIds,
                                View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        layoutIds = loadResourceIds(context, tutorialLayoutsResId);
        imageIds = loadResourceIds(context, imageResIds);
        // The offer variant is chosen by comparing the layouts array with a single resource id;
        // any other array is treated as non-offer.
        isOfferLayout = tutorialLayoutsResId == R.array.tutorial_offer_v4_layouts;
    }

    /**
     * Reads each array entry as a resource id; an entry that is not a resource reference becomes
     * 0. The TypedArray is recycled before returning because it is a pooled object that must not
     * be used afterwards.
     */
    private int[] loadResourceIds(Context context, int tutorialLayoutsResId) {
        TypedArray typedArray = context.getResources().obtainTypedArray(tutorialLayoutsResId);
        int[] mResources = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            mResources[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        return mResources;
    }

    @Override
    public int getCount() {
        // The page count follows the layouts array. The images array needs at least count minus
        // one entries, or instantiateItem indexes past its end.
        return layoutIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        int layoutId = layoutIds[position];

        // Inflated without a parent; it is added to the container below.
        View view = inflater.inflate(layoutId, null);
        if (position == 0) {
            styleIntroPage(view);
        }

        view.setOnClickListener(this.clickListener);

        if (position != 0) {
            // Image ids are offset by one: the intro page has no image
            ImageView mImageView = (ImageView) view.findViewById(R.id.tutorial_image);
            if (null != mImageView) {
                // Example: page 3 loads imageIds[2].
                int imageId = imageIds[position - 1];
                ImageLoader.getInstance(context).getPicasso()
                        .load(imageId)
                        .centerInside()
                        .fit()
                        .into(mImageView);
            }

        }
        container.addView(view, 0);

        return view;
    }

    private void styleIntroPage(View view) {
        int[] textViewResIds = {R.id.text_barcode_intro, R.id.text_cloud_intro, R.id.text_save_intro};

        for (int textViewResId : textViewResIds) {
            // Only the save text depends on the variant: outside the offer layout, the whole offer
            // description block is hidden instead of styled.
            if (!isOfferLayout && textViewResId == R.id.text_save_intro) {
                View offerDescription = ButterKnife.findById(view, R.id.tutorial_offer_description);
                offerDescription.setVisibility(View.GONE);
            } else {
                TextView textView = ButterKnife.findById(view, textViewResId);
                TextViewHelper.applyHtml(textView);
            }
        }
    }

    // Removes the page view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            // Release the page background before the view is removed
            ((View) object).setBackground(null);
        }
        container.removeView((View) object);
    }

}
