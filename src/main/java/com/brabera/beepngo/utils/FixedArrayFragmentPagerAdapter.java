/*
 * Serves a fixed list of fragments to a pager through FragmentPagerAdapter, working on its own
 * copy of the list it is given. On save it stores the superclass state plus each fragment's tag,
 * indexed the same as the list. On restore it hands back the superclass state and, for each saved
 * tag the FragmentManager can resolve, puts that fragment in place of the one passed to the
 * constructor. The list given at construction needs at least as many entries as were saved, since
 * each saved index is read from it.
 */
package com.brabera.beepngo.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedArrayFragmentPagerAdapter extends
        FragmentPagerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(FixedArrayFragmentPagerAdapter.class);

    private static final String SAVE_STATE_SUPER_STATE =
            "com.brabera.beepngo.utils." +
                    "FixedArrayFragmentPagerAdapter.SAVE_STATE_SUPER_STATE";

    private static final String SAVE_STATE_FRAG_TAG_ARRAY =
            "com.brabera.beepngo.utils." +
                    "FixedArrayFragmentPagerAdapter.SAVE_STATE_FRAG_TAG_ARRAY";

    private final FragmentManager fragmentManager;

    private final List<Fragment> fragments;

    public FixedArrayFragmentPagerAdapter(FragmentManager fragmentManager,
                                          List<Fragment> fragments) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        // Copies the entries so later changes to the caller's list do not alter the pages; the
        // fragment objects themselves are shared.
        this.fragments = new ArrayList<Fragment>(fragments.size());
        for (int i = 0; i < fragments.size(); i++) {
            this.fragments.add(fragments.get(i));
        }
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Parcelable saveState() {
        Parcelable superState = super.saveState();
        Bundle state = new Bundle();
        // Only stored when present; restoreState checks for it the same way before passing it on.
        if (superState != null) {
            state.putParcelable(SAVE_STATE_SUPER_STATE, superState);
        }
        String[] fragmentTags = new String[fragments.size()];
        for (int i = 0; i < fragmentTags.length; i++) {
            fragmentTags[i] = fragments.get(i).getTag();
        }
        state.putStringArray(SAVE_STATE_FRAG_TAG_ARRAY, fragmentTags);
        return state;
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader loader) {
        Bundle state = (Bundle)p;
        if (state != null) {
            Parcelable superState = state.getParcelable(SAVE_STATE_SUPER_STATE);
            if (superState != null) {
                super.restoreState(superState, loader);
            }
            String[] fragmentTags = state.getStringArray(SAVE_STATE_FRAG_TAG_ARRAY);
            if (fragmentTags != null) {
                // Prefer the fragments the FragmentManager restored under the saved tags
                for (int i = 0; i < fragmentTags.length; i++) {
                    Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[i]);
                    // Replaces only when a fragment exists under the tag and is a different
                    // instance; e.g. a saved tag at index 1 that resolves to a restored fragment
                    // replaces the new instance at index 1, while unresolved tags keep the
                    // provided fragment.
                    if (fragment != null && fragment != fragments.get(i)) {
                        LOG.debug("::restoreState Replacing provided fragment with one found with restored tag:{}", fragmentTags[i]);
                        fragments.set(i, fragment);
                    }
                }
            }
        }
    }
}
