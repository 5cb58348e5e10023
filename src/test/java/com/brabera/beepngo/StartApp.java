package com.brabera.beepngo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabera.beepngo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Start runner (not a test): brings up the backend stand-in, starts MainActivity through the launcher intent, lets
 * the sign-in service it starts talk to the stand-in, then prints the texts of each screen on the start stack (the
 * last one is the screen on top) and writes each as target/start-N-Name.png.
 * Run: mvn -B -o -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in: " + StandInBackend.server().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().endsWith(".SignInService")) {
                StandInBackend.process(com.brabera.beepngo.login.SignInService.class, service);
            }
        }
        // Started activities come back last first; open them in the order they were started.
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(screens.get(0)).getNextStartedActivity()) != null) started.add(0, next);
        for (Intent intent : started) {
            screens.add(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
        }
        shadowOf(Looper.getMainLooper()).idle();
        new File("target").mkdirs();
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = screens.get(i);
            String name = screen.getClass().getSimpleName();
            File png = new File("target", "start-" + i + "-" + name + ".png");
            System.out.println("== Screen " + i + (i == screens.size() - 1 ? " (on top)" : "") + ": " + name + " -> " + png);
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
