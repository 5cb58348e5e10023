/*
 * Month-and-year picker for a card's expiry date. showDialog accepts a listener that is a
 * Fragment, which becomes the target fragment, or a FragmentActivity. When the dialog is built,
 * getListener recovers the listener from that target or the host activity rather than from a
 * field. onCreateDialog opens on the selected date or today, sets the current moment as the
 * minimum date, and hides the day column.
 */
package com.brabera.beepngo.cards;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;

import com.brabera.beepngo.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class ExpiryDatePickerFragment extends DialogFragment {


    /**
     * Held only in this field; when null, or after the fragment is recreated, the dialog opens on
     * today.
     */
    private Date selectedDate;

    public void setSelectedDate(Date date) {
        this.selectedDate = date;
    }

    public void  showDialog(DatePickerDialog.OnDateSetListener listener, String tag) {
        if (listener instanceof Fragment) {
            Fragment fragment = (Fragment) listener;
            // The target fragment lets getListener find the listener again when the dialog is
            // built; request code 0 is not read.
            setTargetFragment(fragment, 0);
            show(fragment.getFragmentManager(), tag);
        } else if (listener instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) listener;
            show(activity.getSupportFragmentManager(), tag);
        } else {
            // Any other listener type fails before the dialog is shown.
            throw new IllegalArgumentException("listener must be either a Fragment or an Activity");
        }
    }


    private DatePickerDialog.OnDateSetListener getListener() {
        Fragment targetFragment = getTargetFragment();
        FragmentActivity activity = getActivity();
        DatePickerDialog.OnDateSetListener listener = null;

        // A target fragment that implements the listener wins over the activity. If neither does,
        // the dialog gets a null callback.
        if (targetFragment != null && targetFragment instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) targetFragment;
        } else if (activity instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) activity;
        }
        return listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        if (selectedDate != null) {
            c.setTime(selectedDate);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Calendar todayDay = Calendar.getInstance();

        // Calendar months are zero-based like DatePickerDialog's, so the month passes through
        // unchanged.
        ExpiryDatePickerDialog datePickerDialog = new ExpiryDatePickerDialog(getActivity(), getListener(), year, month, day);

        // The minimum is the current moment, so no earlier date can be picked.
        datePickerDialog.getDatePicker().setMinDate(todayDay.getTimeInMillis());

        datePickerDialog.hideDaySpinner();
        return datePickerDialog;
    }

    public static class ExpiryDatePickerDialog extends DatePickerDialog {

        private final String title;

        public ExpiryDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, R.style.BeepNGo_ClearDialog, callBack, year, monthOfYear, dayOfMonth);
            title = context.getString(R.string.text_expiration_date);
            setTitle(title);
        }

        @Override
        public void setTitle(CharSequence title) {
            // Ignores the argument and always shows the stored title, so other setTitle calls
            // cannot replace it.
            super.setTitle(this.title);
        }

        public void hideDaySpinner() {
            // Before Lollipop the day spinner is reached by reflection. Any exception is
            // swallowed, which leaves the day column visible.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // The private mDatePicker field is declared on DatePickerDialog, the
                    // superclass, not on this subclass.
                    Class<?> clazz = this.getClass().getSuperclass();
                    Field[] fields = clazz.getDeclaredFields();
                    for (final Field f : fields) {
                        if (f.getName().equals("mDatePicker")) {
                            f.setAccessible(true);
                            DatePicker mDatePicker = (DatePicker) f.get(this);
                            Field[] pickerFields = f.getType().getDeclaredFields();
                            for (Field pf : pickerFields) {
                                if ("mDaySpinner".equals(pf.getName()) | "mDaySpinner".equals(pf.getName())) {
                                    pf.setAccessible(true);
                                    Object dayPicker = pf.get(mDatePicker);
                                    ((View) dayPicker).setVisibility(View.GONE);
                                }
                            }
                        }

                    }
                    // Hides the calendar view as well, so only the spinners are shown.
                    getDatePicker().setCalendarViewShown(false);
                } catch (Exception e) {
                }
            } else {

                // From Lollipop on, the platform's "day" view id is looked up. An id of 0 or a
                // missing view, as in calendar mode, leaves the picker as it is.
                int dayPickerId = Resources.getSystem().getIdentifier("day", "id", "android");

                if (dayPickerId != 0) {
                    View dayPickerView = getDatePicker().findViewById(dayPickerId);
                    if (dayPickerView != null) {
                        dayPickerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
