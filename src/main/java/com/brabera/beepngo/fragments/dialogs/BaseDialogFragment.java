/*
 * Base dialog fragment that forwards button clicks and dismissals to a DialogResultListener. A
 * flag in the arguments selects it: the target fragment, the host activity, or otherwise the
 * activity if it implements the interface. Lifecycle callbacks keep a stateReady flag that is true
 * while the fragment is active and false from saving state or stopping onward. Subclasses check it
 * through isStateReady before acting. On start it logs a Flurry screen view when a subclass names
 * one, and every instance uses a frameless clear dialog style.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brabera.beepngo.R;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(BaseDialogFragment.class);
    /**
     * Routing flags live in the arguments bundle so the choice survives fragment re-creation.
     */
    private static final String ARG_SEND_RESULT_TO_FRAGMENT = "ARG_SEND_RESULT_TO_FRAGMENT";
    private static final String ARG_SEND_RESULT_TO_ACTIVITY = "ARG_SEND_RESULT_TO_ACTIVITY";

    /**
     * A listener being notified when the dialog is clicked or dismissed
     */
    public interface DialogResultListener {

        /**
         * Called when the dialog reports a click
         *
         * @param dialog The dialog
         * @param which The index of the button or item selected (see {@link
         * android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
         * int)})
         * @param tag The tag of the dialog fragment
         * @param arguments The arguments of the dialog fragment
         */
        void onDialogResult(DialogInterface dialog, int which, String tag, Bundle arguments);

        /**
         * Called when the dialog is dismissed
         *
         * @param dialog The dialog
         * @param tag The tag of the dialog fragment
         * @param arguments The arguments of the dialog fragment
         */
        void onDialogDismiss(DialogInterface dialog, String tag, Bundle arguments);
    }
    
    private boolean stateReady = true;

    public BaseDialogFragment() {
        // Set in the constructor so the style is in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BeepNGo_ClearDialog);
    }

    public void showDialog(FragmentManager fragmentManager) {
        // Tag is the class name with a prefix, e.g. "BaseDialog-" followed by the subclass's full
        // name. Results then go to the activity only if it implements the listener.
        show(fragmentManager, "BaseDialog-" + getClass().getName());
    }

    /**
     * The listener must be a Fragment (it becomes the target fragment) or a FragmentActivity (the
     * dialog is shown in its fragment manager); anything else throws.
     */
    public void showForResult(DialogResultListener listener, String tag) {
        if (listener instanceof Fragment) {
            Fragment fragment = (Fragment) listener;
            getArgumentsOrEmpty().putBoolean(ARG_SEND_RESULT_TO_FRAGMENT, true);
            setTargetFragment(fragment, 0);
            show(fragment.getFragmentManager(), tag);
        } else if (listener instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) listener;
            getArgumentsOrEmpty().putBoolean(ARG_SEND_RESULT_TO_ACTIVITY, true);
            show(activity.getSupportFragmentManager(), tag);
        } else {
            throw new IllegalArgumentException("listener must be either a Fragment or an Activity");
        }
    }

    /**
     * Checks the fragment flag first, then the activity flag. With neither set it falls back to
     * the activity if it implements the listener, else null.
     */
    private DialogResultListener getResultListener() {
        Bundle arguments = getArgumentsOrEmpty();
        DialogResultListener listener;
        if (arguments.getBoolean(ARG_SEND_RESULT_TO_FRAGMENT)) {
            listener = (DialogResultListener) getTargetFragment();
        } else if (arguments.getBoolean(ARG_SEND_RESULT_TO_ACTIVITY)) {
            listener = (DialogResultListener) getActivity();
        } else {
            FragmentActivity activity = getActivity();
            listener = activity instanceof DialogResultListener ? (DialogResultListener) activity : null;
        }
        return listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        DialogResultListener listener = getResultListener();
        if (listener != null) {
            listener.onDialogResult(dialogInterface, i, getTag(), getArguments());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including cancel, after the superclass has done its own
        // dismissal handling.
        super.onDismiss(dialog);
        DialogResultListener listener = getResultListener();
        if (listener != null) {
            listener.onDialogDismiss(dialog, getTag(), getArguments());
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Skips the dismiss when CommonUtils reports the activity as gone.
        if (CommonUtils.isActivityGone(getActivity()) == false) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateReady = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        stateReady = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        stateReady = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        stateReady = true;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        stateReady = true;
        // Logged on every onStart, so a return to the foreground logs the view again.
        String screenName = getFlurryScreenName();
        if (StringUtils.isNotBlank(screenName)) {
            FlurryHelper.getInstance(getActivity()).logView(screenName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        stateReady = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After state is saved, fragment transactions such as dismiss throw IllegalStateException,
        // so the flag turns false here.
        stateReady = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stateReady = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stateReady = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stateReady = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stateReady = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returning activity result means the fragment is active again.
        stateReady = true;
    }

    /**
     * Null or blank turns off screen-view logging in onStart.
     */
    protected String getFlurryScreenName() {
        return null;
    }
    
    protected Bundle getArgumentsOrEmpty() {
        Bundle arguments = getArguments();
        // The new Bundle is not set as the arguments, so writes to it are not kept.
        return arguments == null ? new Bundle() : arguments;
    }
    
    public boolean isStateReady() {
        return stateReady;
    }
}
