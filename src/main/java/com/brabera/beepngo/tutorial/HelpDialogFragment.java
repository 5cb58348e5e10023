/*
 * Shows a help overlay whose layout resource is chosen by the caller. It is drawn without a frame
 * in a transparent style and is dismissed by tapping a view with the help_dismiss id, which that
 * layout must contain.
 */
package com.brabera.beepngo.tutorial;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brabera.beepngo.R;

public class HelpDialogFragment extends DialogFragment implements View.OnClickListener {

    public static HelpDialogFragment newInstance(int dialogId, int layout) {
        HelpDialogFragment f = new HelpDialogFragment();
        // DialogFragment applies this style when it builds its dialog, so it has to be set here,
        // before the fragment is shown.
        f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BeepNGo_TransparentDialog);

        Bundle args = new Bundle();

        args.putInt("dialog_id", dialogId);
        args.putInt("layout", layout);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id comes from the arguments written by newInstance. The fragment must be
        // created through that factory, otherwise getArguments returns null here.
        View view = inflater.inflate(getArguments().getInt("layout"), container);
        view.findViewById(R.id.help_dismiss).setOnClickListener(this);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Window window = HelpDialogFragment.this.getDialog().getWindow();
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.help_dismiss:
                dismiss();
                break;
        }

    }

}
