/*
 * Calls the inherited hideKeyboard after the base stop handling whenever a favorites fragment
 * stops.
 */
package com.brabera.beepngo.favorites;

import com.brabera.beepngo.fragments.BaseFragment;

public abstract class BaseFavoritesFragment extends BaseFragment {

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }
}
