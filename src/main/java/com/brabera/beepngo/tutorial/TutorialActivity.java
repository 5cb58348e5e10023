/*
 * Hosts the tutorial screen: a full-size background image, the InitialLandingFragment placed in
 * the content container, and a done button that closes the activity.
 */
package com.brabera.beepngo.tutorial;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.login.InitialLandingFragment;
import com.brabera.beepngo.widgets.FitBitmapDrawable;

public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_tutorial);

        // KitKat is the first level that supports FLAG_TRANSLUCENT_STATUS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }


        // Decodes the whole intro_bg bitmap and wraps it in FitBitmapDrawable, which becomes the
        // background of the sign_in_root view.
        findViewById(R.id.sign_in_root).setBackground(new FitBitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.intro_bg)));


        Fragment fragment = InitialLandingFragment.newInstance(this);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        // onCreate runs again when the activity is recreated. Using replace keeps a single landing
        // fragment in R.id.content instead of stacking a second one on top of the restored one.
        xact.replace(R.id.content, fragment);
        xact.commit();

        findViewById(R.id.done_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns the user to whichever screen started the tutorial.
                TutorialActivity.this.finish();
            }
        });
    }


}
