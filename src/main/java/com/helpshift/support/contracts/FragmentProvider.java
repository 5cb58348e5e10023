package com.helpshift.support.contracts;

import com.helpshift.support.fragments.SupportFragment;

/**
 * Exposes a hosted fragment.
 */
public interface FragmentProvider {

    /**
     * @return the fragment being hosted
     */
    SupportFragment getFragment();
}
