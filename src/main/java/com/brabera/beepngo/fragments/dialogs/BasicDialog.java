/*
 * Builds a simple dialog whose whole content lives in its argument bundle. Each setter writes keys
 * into the bundle, and onCreateView reads them back, so a dialog the framework re-creates from its
 * saved arguments shows the same content. Several public methods are aliases that only forward to
 * setTitleAndMessage, setButtons or show. For the message, onCreateView takes HTML first, then a
 * string resource, then a plain string.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabera.beepngo.R;

/**
 * A title, a message and up to two buttons. Everything is kept in the arguments, which exist from
 * construction on, so callers may add their own values to getArguments() before showing it. A
 * title, message or button label of 0 leaves that view out. A button click reaches
 * BaseDialogFragment.onClick as BUTTON_POSITIVE or BUTTON_NEGATIVE and then dismisses.
 */
public class BasicDialog extends BaseDialogFragment implements View.OnClickListener {

    public enum DialogButtonType {
        OK, OK_CANCEL, YES_NO, CLOSE
    }

    private static final String ARG_TITLE_ID = "title_id";
    private static final String ARG_MESSAGE_ID = "message_id";
    private static final String ARG_MESSAGE_PARAMS = "message_params";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_HTML_MESSAGE = "html_message";
    private static final String ARG_POSITIVE_LABEL_ID = "positive_label_id";
    private static final String ARG_NEGATIVE_LABEL_ID = "negative_label_id";

    public BasicDialog() {
        // The bundle must exist before setButtonType, which writes into it, so this order matters.
        setArguments(new Bundle());
        // Every dialog starts with a single OK button; subclasses and callers override this
        // afterwards.
        setButtonType(DialogButtonType.OK);
    }

    public void setButtonType(DialogButtonType type) {
        switch (type) {
            case OK_CANCEL:
                setButtons(R.string.text_ok, R.string.text_cancel);
                break;
            case YES_NO:
                setButtons(R.string.text_yes, R.string.text_no);
                break;
            case CLOSE:
                // A negative label of 0 makes bindButton hide that button.
                setButtons(R.string.text_close, 0);
                break;
            default:
                setButtons(R.string.text_ok, 0);
                break;
        }
    }

    public void setButtons(int positiveLabelId, int negativeLabelId) {
        getArguments().putInt(ARG_POSITIVE_LABEL_ID, positiveLabelId);
        getArguments().putInt(ARG_NEGATIVE_LABEL_ID, negativeLabelId);
    }

    public void setButtonLabels(int positiveLabelId, int negativeLabelId) {
        setButtons(positiveLabelId, negativeLabelId);
    }

    /** The message is the string resource, formatted with the params when there are any. */
    public void setTitleAndMessage(int titleId, int messageId, String... params) {
        getArguments().putInt(ARG_TITLE_ID, titleId);
        getArguments().putInt(ARG_MESSAGE_ID, messageId);
        // With no params, varargs passes an empty array, which onCreateView treats like no params
        // and shows the resource text unformatted.
        getArguments().putStringArray(ARG_MESSAGE_PARAMS, params);
    }

    public void setTitleAndMessage(int titleId, String message) {
        // The message id is left as it was. If the resource form was called earlier, its non-zero
        // id still takes precedence over this string in onCreateView.
        getArguments().putInt(ARG_TITLE_ID, titleId);
        getArguments().putString(ARG_MESSAGE, message);
    }

    /** The message is HTML, shown in a web view. */
    public void setTitleAndMessageText(int titleId, String html) {
        getArguments().putInt(ARG_TITLE_ID, titleId);
        // A non-null HTML message takes precedence over both the resource id and the plain string.
        getArguments().putString(ARG_HTML_MESSAGE, html);
    }

    public void setTitleAndMessageRes(int titleId, int messageId, String... params) {
        setTitleAndMessage(titleId, messageId, params);
    }

    public void setContent(int titleId, int messageId, String... params) {
        setTitleAndMessage(titleId, messageId, params);
    }

    public void setOptions(int titleId, int messageId, String... params) {
        setTitleAndMessage(titleId, messageId, params);
    }

    public void setMessage(int titleId, int messageId) {
        // Calls the varargs form with no params, so the message is shown unformatted.
        setTitleAndMessage(titleId, messageId);
    }

    public void setMessage(int titleId, String message) {
        setTitleAndMessage(titleId, message);
    }

    public void configure(int titleId, int messageId) {
        setTitleAndMessage(titleId, messageId);
    }

    public void show(FragmentManager fragmentManager) {
        showDialog(fragmentManager);
    }

    public void show(FragmentActivity activity, String tag) {
        // Uses DialogFragment's show(FragmentManager, String) with the activity's support fragment
        // manager.
        show(activity.getSupportFragmentManager(), tag);
    }

    public void showDialog(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    public void showInActivity(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View layout = inflater.inflate(R.layout.layout_basic_dialog, container);

        TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
        int titleId = args.getInt(ARG_TITLE_ID);
        if (titleId != 0) {
            titleView.setText(titleId);
        } else {
            // A title id of 0 hides the title view entirely rather than leaving it blank.
            titleView.setVisibility(View.GONE);
        }

        TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
        MaxHeightWebView webView = (MaxHeightWebView) layout.findViewById(R.id.dialog_web_message);
        String html = args.getString(ARG_HTML_MESSAGE);
        int messageId = args.getInt(ARG_MESSAGE_ID);
        String[] params = args.getStringArray(ARG_MESSAGE_PARAMS);
        // HTML wins: the text view is hidden and the web view loads the markup with a null base
        // URL.
        if (html != null) {
            messageView.setVisibility(View.GONE);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            webView.setVisibility(View.GONE);
            if (messageId == 0) {
                // Here neither HTML nor a message id is set. A missing plain string sets null,
                // which a TextView shows as empty.
                messageView.setText(args.getString(ARG_MESSAGE));
            } else if (params != null && params.length > 0) {
                // The cast spreads the params as format arguments: a resource "%1$s cards" with
                // params {"3"} shows "3 cards".
                messageView.setText(getString(messageId, (Object[]) params));
            } else {
                messageView.setText(messageId);
            }
        }

        bindButton((TextView) layout.findViewById(R.id.positive_button), args.getInt(ARG_POSITIVE_LABEL_ID));
        bindButton((TextView) layout.findViewById(R.id.negative_button), args.getInt(ARG_NEGATIVE_LABEL_ID));
        return layout;
    }

    /**
     * Only visible buttons get the click listener; a hidden one keeps none.
     */
    private void bindButton(TextView button, int labelId) {
        if (labelId != 0) {
            button.setText(labelId);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the base class reports it is not ready are dropped, and the
        // dialog stays open.
        if (!isStateReady()) {
            return;
        }
        // Any view other than the positive button counts as the negative one.
        onClick(getDialog(), v.getId() == R.id.positive_button
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        // Dismissal comes after the callback, so the handler still sees the dialog attached.
        dismiss();
    }
}
