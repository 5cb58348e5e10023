/*
 * Four-digit PIN screen whose behaviour depends on the intent action: create, change, remove or
 * unlock. Digit taps build enteredPin one character at a time and redraw four dots. When the
 * fourth digit arrives, verifyPin waits briefly on a worker thread and then, on the UI thread,
 * checks the PIN against UserManager or runs the create and confirm steps. Creating a PIN takes
 * two entries, the first kept in confirmPin and the second compared with it. Changing a PIN first
 * checks the current one and then switches to the create flow through pinChangePending. On unlock
 * the text includes a clickable "forgot PIN" span that opens a dialog leading to the app's system
 * settings.
 */
package com.brabera.beepngo.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.Measured;

@Measured(openEnterAnim=R.anim.activity_fade_in, openExitAnim=0, closeEnterAnim=0,
closeExitAnim=R.anim.activity_fade_out)
public class PasscodeActivity extends BaseActivity implements View.OnClickListener {

    private TextView digit1;
    private TextView digit2;
    private TextView digit3;
    private TextView digit4;
    private TextView passcodeDescription;

    /**
     * Digits entered so far as a string of 0 to 4 characters; null, not "", is used for no digits.
     */
    private String enteredPin = null;
    /**
     * The first of the two new-PIN entries, kept while the user types the second one.
     */
    private String confirmPin = null;
    /**
     * Set after a correct current PIN in the change flow, so that the next four-digit entry
     * switches the action to create.
     */
    private boolean pinChangePending;

    private String action = null;

    /**
     * Index i holds the button for digit i; onCreate stores i as the tag, so a tap's tag is the
     * digit itself.
     */
    private final static int[] digitViewIds =  new int[] {
            R.id.text_0,
            R.id.text_1,
            R.id.text_2,
            R.id.text_3,
            R.id.text_4,
            R.id.text_5,
            R.id.text_6,
            R.id.text_7,
            R.id.text_8,
            R.id.text_9
    };

    @Override
    protected String getScreenName() {
        return "passcode";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                 WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Null when the intent has no action; onCreate then shows the plain prompt, and verifyPin
        // matches no case, so four digits stay entered until deleted.
        action = getIntent().getAction();

        // Initialize button array
        findViewById(R.id.image_passcode_delete).setOnClickListener(this);
        findViewById(R.id.text_cancel).setOnClickListener(this);

        for (int i = 0; i < digitViewIds.length; i++) {
            View btn = findViewById(digitViewIds[i]);
            btn.setOnClickListener(this);
            // The tag is the digit the button enters, for example 7 for text_7, and onClick turns
            // it into "7".
            btn.setTag(i);
        }

        digit1 = (TextView) findViewById(R.id.passcode_1);
        digit2 = (TextView) findViewById(R.id.passcode_2);
        digit3 = (TextView) findViewById(R.id.passcode_3);
        digit4 = (TextView) findViewById(R.id.passcode_4);
        passcodeDescription = (TextView) findViewById(R.id.text_passcode);

        // Logic for passcode description text
        if (action != null && action.equals("com.brabera.beepngo.ACTION_CREATE_PIN")) {
            passcodeDescription.setText(R.string.text_pin_description);
        } else if (action != null && action.equals("com.brabera.beepngo.ACTION_REMOVE_PIN")) {
            passcodeDescription.setText(R.string.text_enter_passcode_to_remove);
        } else if (action != null && action.equals("com.brabera.beepngo.ACTION_UNLOCK_PIN")) {
            passcodeDescription.setText(R.string.text_enter_passcode);
            passcodeDescription = (TextView) findViewById(R.id.text_passcode);

            String forgotPasswordText = getString(R.string.text_enter_passcode) + "\n" + "\n" + getString(R.string.text_forgot_pin);
            Spannable span = Spannable.Factory.getInstance().newSpannable(forgotPasswordText);
            // The span runs from the end of the first prompt to the end of the text, so it covers
            // the two line breaks and the forgot-PIN line. LinkMovementMethod makes it respond to
            // taps.
            span.setSpan(new ForgotPinSpan(forgotPasswordText), getString(R.string.text_enter_passcode).length(), forgotPasswordText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            passcodeDescription.setText(span);
            passcodeDescription.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            passcodeDescription.setText(R.string.text_enter_passcode);
        }
    }

    /**
     * During the flow of this Activity the user can press either a number button or
     * the delete button. If the user pressed a number, we want to append that number to the current
     * passcode and update the circle 'dots'. If the user pressed delete we want to delete
     * the last number they added and update the 'dots'.
     *
     * @param v the view that was clicked
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_passcode_delete:
                // User pressed delete, remove the last number they entered.
                deleteLastDigit();
                break;
            case R.id.text_cancel:
                finish();
                break;
            default:
                // Add the number they pressed to the entered pin and update circles.
                appendDigit(String.valueOf(v.getTag()));
                break;
        }
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle args) {
        super.onDialogResult(dialog, which, tag, args);
        // Opens this app's details page in system settings; if no activity handles that intent, it
        // falls back to the general application list.
        if ("reset_pin_dialog".equals(tag) && which == DialogInterface.BUTTON_POSITIVE) {
            String packageName = getApplication().getPackageName();
            try {
                Intent settings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settings.setData(Uri.parse("package:" + packageName));
                startActivity(settings);
            } catch (ActivityNotFoundException activityNotFoundException) {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            }
        }
    }

    private void deleteLastDigit() {
        // Nothing happens for an empty entry. Deleting the only digit sets the entry back to null
        // rather than to "".
        if (enteredPin != null && enteredPin.length() != 0) {
            if (enteredPin.length() == 1) {
                enteredPin = null;
            } else {
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
            }
            updateDots();
        }
    }

    private void updateDots() {
        // First reset all of the dots before we update.
        resetDots();

        // Count the number of characters in the entered pin and highlight/light up the appropriate dots.
        if (enteredPin != null) {
            // The dots are redrawn from scratch: one bullet per entered digit, and the next empty
            // dot is enabled. With "12", the first two dots show bullets and the third is enabled.
            // With four digits, the fourth stays enabled.
            int passcodeLen = enteredPin.length();
            for (int i = 0; i < passcodeLen; i++) {
                switch (i) {
                    case 0:
                        digit1.setText("\u2022");
                        if (passcodeLen == (i + 1)) {
                            digit2.setEnabled(true);
                        }
                        break;
                    case 1:
                        digit2.setText("\u2022");
                        if (passcodeLen == (i + 1)) {
                            digit3.setEnabled(true);
                        }
                        break;
                    case 2:
                        digit3.setText("\u2022");
                        if (passcodeLen == (i + 1)) {
                            digit4.setEnabled(true);
                        }
                        break;
                    case 3:
                        digit4.setText("\u2022");
                        if (passcodeLen == (i + 1)) {
                            digit4.setEnabled(true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reset all "dots" showing how many digits of the password are entered.
     */
    private void resetDots() {
        digit1.setText(null);
        digit1.setEnabled(false);
        digit2.setText(null);
        digit2.setEnabled(false);
        digit3.setText(null);
        digit3.setEnabled(false);
        digit4.setText(null);
        digit4.setEnabled(false);

        // An empty entry enables the first dot, marking where the next digit goes.
        if (enteredPin == null || (enteredPin != null && enteredPin.length() == 0)) {
            digit1.setEnabled(true);
        }
    }

    /**
     * Appends a digit to the entered pin and updates the UI
     *
     * @param digitId appended to the entered pin
     */
    private void appendDigit(String digitId) {
        // Once four digits are entered, further taps are ignored. Only delete or a reset in
        // verifyPin frees room again.
        if (enteredPin == null) {
            enteredPin = digitId;
            updateDots();
        } else if (enteredPin.length() != 4) {
            enteredPin = enteredPin + digitId;
            if (enteredPin.length() == 4) {
                // verifyPin only schedules the check, so updateDots still runs first and draws the
                // fourth bullet before the check.
                verifyPin();
            }
            updateDots();
        }
    }

    /**
     * Waits a little so the last dot is shown, then handles the entered pin according to the action.
     */
    private void verifyPin() {
        // Second stage of a change: the new PIN is handled as a create, so it also goes through
        // the enter-twice confirmation.
        if(pinChangePending) {
            action = "com.brabera.beepngo.ACTION_CREATE_PIN";
            pinChangePending = false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait for a few ms
                try {
                    // Interruption just ends the wait early; the check still runs.
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
                // Views and UserManager are used on the UI thread, so the check is posted back
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserManager userManager = UserManager.getInstance(PasscodeActivity.this);
                        // Null becomes "" because a switch on a null String throws
                        // NullPointerException.
                        switch (action != null ? action : "") {
                            case "com.brabera.beepngo.ACTION_CHANGE_PIN":
                                if (enteredPin.equals(userManager.getPin())) {
                                    // A correct current PIN clears the entry and prompts for a new
                                    // one. The next four digits set action to create in verifyPin.
                                    pinChangePending = true;
                                    enteredPin = null;
                                    updateDots();
                                    confirmNewPin();
                                } else {
                                    showToast(R.string.incorrect_pin, false);
                                    enteredPin = null;
                                    resetDots();
                                }
                                break;

                            case "com.brabera.beepngo.ACTION_CREATE_PIN":
                                confirmNewPin();
                                break;

                            case "com.brabera.beepngo.ACTION_UNLOCK_PIN":
                                if (enteredPin.equals(userManager.getPin())) {
                                    // A correct unlock returns result code 201 to the caller and
                                    // closes the screen.
                                    setResult(201);
                                    finish();
                                } else {
                                    enteredPin = null;
                                    updateDots();
                                    showToast(R.string.incorrect_pin, false);
                                    enteredPin = null;
                                    resetDots();
                                }
                                break;

                            case "com.brabera.beepngo.ACTION_REMOVE_PIN":
                                if (enteredPin.equals(userManager.getPin())) {
                                    // A null PIN removes the stored one.
                                    userManager.setPin(null);
                                    showToast(R.string.pin_removed, false);
                                    finish();
                                } else {
                                    showToast(R.string.incorrect_pin, false);
                                    enteredPin = null;
                                    resetDots();
                                }
                                break;
                        }
                    }
                });
            }
        }).start();
    }

    private void confirmNewPin() {
        // In the change flow, the prompt is reset so the check below takes the first-entry branch.
        if(pinChangePending) {
            passcodeDescription.setText(R.string.text_pin_description);
        }

        // The prompt text itself marks which entry this is: if it already shows the re-enter
        // prompt, this is the second entry. For example, 1234 then 1234 saves the PIN and returns
        // 201, while 1234 then 5678 shows a mismatch toast and clears the digits. The first entry
        // stays in confirmPin, so the next try is compared with it again.
        if (passcodeDescription.getText().toString().equals(getResources().getString(R.string.text_pin_reenter))) {
            // Retrieve pin entered by the user and check for a mismatch
            String pin = enteredPin;
            if (TextUtils.isEmpty(pin) || !pin.equalsIgnoreCase(confirmPin)) {
                showToast(R.string.pins_do_not_match, false);
                clearEntry();
                return;
            }
            // User re-entered the pin correctly, now save it.
            UserManager userManager = UserManager.getInstance(this);
            userManager.setPin(pin);
            showToast(R.string.pin_saved, false);
            setResult(201);
            finish();
        } else {
            // Only the create action switches the prompt to re-enter, so only create reaches the
            // save branch. Other actions keep the entry in confirmPin without changing the prompt.
            if (action.equalsIgnoreCase("com.brabera.beepngo.ACTION_CREATE_PIN")) {
                confirmPin = enteredPin;
                enteredPin = null;
                updateDots();
                // Now ask user to enter the pin again.
                passcodeDescription.setText(R.string.text_pin_reenter);
            } else {
                confirmPin = enteredPin;
                enteredPin = null;
                updateDots();
            }
        }
    }

    private void clearEntry() {
        // The length is read once and each delete removes one digit, so the loop ends with
        // enteredPin null.
        for (int i = enteredPin.length(); i > 0; i--) {
            deleteLastDigit();
        }
    }

    /**
     * Clickable span over the forgot-PIN line, shown only for the unlock action.
     */
    public class ForgotPinSpan extends ClickableSpan{

        public ForgotPinSpan(String forgotPasswordText){

        }


        @Override
        public void onClick(View widget) {
            BasicDialog dialog = new BasicDialog();
            dialog.setButtonLabels(R.string.text_launch_app_info, R.string.text_cancel);
            dialog.setTitleAndMessage(R.string.text_forgot_pin, R.string.text_reset_pin_dialog_message, new String[0]);
            // The "reset_pin_dialog" tag routes the positive button to onDialogResult above.
            dialog.show(getSupportFragmentManager(), "reset_pin_dialog");
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            // The link is drawn without an underline and in its own colour resource.
            ds.setUnderlineText(false);

            int textColor = getResources().getColor(R.color.color_forgot_password);

            ds.setColor(textColor);


           Spannable spannable =  (Spannable)((TextView)findViewById(R.id.text_passcode)).getText();
            // Puts an empty selection at position 0 of the prompt text each time the span is
            // drawn.
            Selection.setSelection(spannable, 0);

        }
    } ;
}
