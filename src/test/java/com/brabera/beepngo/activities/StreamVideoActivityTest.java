/*
 * Opens StreamVideoActivity for a video id with no row, taps play, and checks that the screen
 * neither closes nor hides the play button.
 */
package com.brabera.beepngo.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.brabera.beepngo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamVideoActivityTest {

    @Test
    public void tappingPlayBeforeTheVideoHasAUrlKeepsTheScreen() {
        // No video row with this id: the screen's loader delivers no URL.
        StreamVideoActivity video = Robolectric.buildActivity(StreamVideoActivity.class,
                StreamVideoActivity.createIntent(RuntimeEnvironment.getApplication(), 42)).setup().get();
        // Lets the loader's result reach the screen before the tap.
        shadowOf(Looper.getMainLooper()).idle();

        View play = video.findViewById(R.id.playPauseButton);
        play.performClick();
        // Runs whatever the click posted, so a finish or a hidden button would show up in the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(video.isFinishing());
        assertTrue(play.isShown());
    }
}
