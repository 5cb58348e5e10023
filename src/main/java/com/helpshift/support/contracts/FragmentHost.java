package com.helpshift.support.contracts;

import com.helpshift.support.fragments.SupportFragment;

/**
 * Host of a fragment.
 */
public interface FragmentHost {

    /**
     * @return SupportFragment being hosted
     */
    SupportFragment getFragment();

    /**
     * Called when the hosted fragment is ready.
     */
    void onReady();
}
