/*
 * Picks which support screen fills the flow container (FAQ flow, conversation flow or a dynamic
 * form) from the "support_mode" value in the bundle it was built with. start shows the first
 * screen, and later calls to the show methods or startConversation replace the container's
 * fragment. startConversation, which the contact-us menu item also uses, writes into the shared
 * bundle before showing the conversation flow. The searchPerformed flag is set from outside and
 * copied into the conversation extras each time that flow is shown.
 */
package com.helpshift.support.controllers;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.helpshift.R;
import com.helpshift.support.activities.ParentActivity;
import com.helpshift.support.fragments.ConversationFlowFragment;
import com.helpshift.support.fragments.DynamicFormFragment;
import com.helpshift.support.fragments.FaqFlowFragment;
import com.helpshift.support.forms.FormField;
import com.helpshift.support.util.FragmentUtils;

import java.util.List;

public class SupportFlowLauncher implements MenuItem.OnMenuItemClickListener {

    private final FragmentManager fragmentManager;
    private final Bundle bundle;
    private boolean searchPerformed = false;
    private int supportMode;
    /**
     * Guards start so the mode is read and a first screen shown only on the first call.
     */
    private boolean initialized;

    public SupportFlowLauncher(FragmentManager fragmentManager, Bundle bundle) {
        this.fragmentManager = fragmentManager;
        this.bundle = bundle;
    }

    public void setSearchPerformed(boolean searchPerformed) {
        this.searchPerformed = searchPerformed;
    }

    public void start() {
        if (!initialized) {
            // A missing key gives 0. Mode 1 shows the conversation flow, 4 shows the dynamic form,
            // and any other value, 0 included, shows the FAQ flow.
            supportMode = bundle.getInt("support_mode", 0);
            switch (supportMode) {
                case 1:
                    showConversationFlow(bundle, false);
                    break;
                case 4:
                    showDynamicForm(ParentActivity.DynamicFormStore.getFormFields(), false);
                    break;
                default:
                    showFaqFlow(bundle, false);
            }
        }
        // Set on every call, so repeat calls stay no-ops.
        initialized = true;
    }

    /**
     * Shows FAQ Flow
     */
    public void showFaqFlow(Bundle bundle, boolean addToBackStack) {
        FaqFlowFragment faqFlowFragment = FaqFlowFragment.newInstance(bundle);
        // The tag is the class's simple name only when addToBackStack is true, otherwise null.
        String tag = addToBackStack ? FaqFlowFragment.class.getSimpleName() : null;
        FragmentUtils.startFragment(fragmentManager, R.id.flow_fragment_container,
                faqFlowFragment, null, tag, false);
    }

    public void showConversationFlow(Bundle extras, boolean addToBackStack) {
        // This writes into the caller's bundle, which is the shared launcher bundle when
        // startConversation calls it.
        extras.putBoolean("search_performed", searchPerformed);
        ConversationFlowFragment cfFragment = ConversationFlowFragment.newInstance(extras);

        String tag = addToBackStack ? ConversationFlowFragment.class.getSimpleName() : null;
        FragmentUtils.startFragment(fragmentManager, R.id.flow_fragment_container, cfFragment, null,
                tag, false);
    }

    public void showDynamicForm(List<FormField> dynamicFormFields, boolean addToBackStack) {
        DynamicFormFragment dynamicFormFragment = DynamicFormFragment.newInstance(bundle, dynamicFormFields, this);
        String tag = addToBackStack ? ConversationFlowFragment.class.getSimpleName() : null;
        FragmentUtils.startFragment(fragmentManager, R.id.flow_fragment_container, dynamicFormFragment, null, tag, false);
    }

    /**
     * Returns 0 until start has run.
     */
    public int getSupportMode() {
        return supportMode;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Only contact-us is handled; returning false leaves other items to other listeners.
        if (id == R.id.hs__contact_us) {
            startConversation(null);
            return true;
        }
        return false;
    }

    public void startConversation(String message) {
        FaqFlowController faqFlowController = getFaqFlowController();
        // The FAQ controller is told only when an FAQ flow fragment is found in the fragment
        // manager.
        if (faqFlowController != null) {
            faqFlowController.onStartConversation();
        }
        // A null or empty message leaves any earlier "message" entry in the bundle as it was.
        if (!TextUtils.isEmpty(message)) {
            bundle.putString("message", message);
        }
        bundle.putString("chatLaunchSource", "support");
        showConversationFlow(bundle, true);
    }

    private FaqFlowController getFaqFlowController() {
        FaqFlowFragment faqFlowFragment = FragmentUtils.getFaqFlowFragment(fragmentManager);
        return faqFlowFragment != null ? faqFlowFragment.getFaqFlowController() : null;
    }
}
