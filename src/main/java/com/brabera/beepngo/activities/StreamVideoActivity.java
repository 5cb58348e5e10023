/*
 * Plays one streamed video and shows its title, description, author and picture beside it.
 * createIntent puts the video id in the intent. onCreate adds or recovers the VideoFragment and
 * starts loader 101, whose TimeoutCursorLoader reads that id's row from the offer video table.
 * onLoadFinished fills the text views and hands the row's url to the fragment. The expand button
 * and the back key switch between a portrait layout and a fullscreen landscape one:
 * toggleOrientation sets the orientation field, window flags and toolbar, and updateLayout, run on
 * configuration change, applies the matching layout params from that same field.
 */
package com.brabera.beepngo.activities;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.VideoFragment;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

/**
 * Activity for showing streaming video
 */
@Measured(
  openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out,
  closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class StreamVideoActivity extends MaterialDesignToolbarActivity implements
  LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
  /**
   * Key of the long video id extra. onCreateLoader reads it with -1 as the default, so an intent
   * built without createIntent queries id -1.
   */
  private static final String EXTRA_L_VIDEO_ID =
    "com.brabera.beepngo.activities.StreamVideoActivity.EXTRA_L_VIDEO_ID";

  private FrameLayout videoContainer;
  /**
   * Layout params taken from the inflated layout and kept so updateLayout can put the container
   * back after fullscreen. The cast in onCreate requires the container to sit in a LinearLayout.
   */
  private LayoutParams portraitParams;
  /**
   * Fills the parent in both directions and is used only while landscape.
   */
  private LayoutParams fullscreenParams;
  private View videoContent;
  /**
   * Requested orientation. It starts as portrait, toggleOrientation toggles it, and updateLayout
   * reads it. It is not saved in the bundle, so every new instance starts in portrait again.
   */
  private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  private VideoFragment videoFragment;

  public static Intent createIntent(final Context ctx, final long videoId) {
    Intent intent = new Intent();
    intent.setComponent(new ComponentName(ctx, StreamVideoActivity.class));
    intent.putExtra(EXTRA_L_VIDEO_ID, videoId);
    return intent;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRequestedOrientation(orientation);
    setContentView(R.layout.activity_streaming_player);
    videoContainer = (FrameLayout) findViewById(R.id.videoFragment);
    portraitParams = (LayoutParams) videoContainer.getLayoutParams();
    fullscreenParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    videoContent = findViewById(R.id.videoContent);
    findViewById(R.id.button_media_expand).setOnClickListener(this);

    // The fragment is only added on first creation. After recreation the fragment manager restores
    // it, and the videoFragment field is taken back from the fragment manager.
    if (savedInstanceState == null) {
      videoFragment = new VideoFragment();

      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.videoFragment, videoFragment)
        .commit();
    } else {
      videoFragment =
        (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.videoFragment);
    }

    // Loader id 101 must match the id checked in onCreateLoader and onLoadFinished. After
    // recreation, initLoader reuses an existing loader with that id instead of starting a new one.
    getSupportLoaderManager().initLoader(101, null, this);
  }

  /**
   * Chooses the layout from the argument, not from the current configuration. Landscape hides the
   * details view and gives the container fullscreenParams. Every other value, including portrait,
   * shows the details and restores portraitParams.
   */
  private void updateLayout(final int orientation) {
    switch (orientation) {
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        videoContent.setVisibility(View.GONE);
        videoContainer.setLayoutParams(fullscreenParams);
        break;

      default:
        videoContent.setVisibility(View.VISIBLE);
        videoContainer.setLayoutParams(portraitParams);
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Passes the requested orientation field, so the layout follows the last toggle once the
    // configuration change arrives.
    updateLayout(orientation);
  }

  @Override
  public void onClick(final View v) {
    if (v.getId() == R.id.button_media_expand) {
      toggleOrientation();
    }
  }

  @Override
  public void onBackPressed() {
    // In landscape, back leaves fullscreen instead of closing the activity; a later press in
    // portrait finishes normally.
    if (getResources().getConfiguration().orientation ==
      Configuration.ORIENTATION_LANDSCAPE) {
      toggleOrientation();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Decides from the current configuration rather than from the orientation field, so a device
   * already in landscape toggles to portrait. Going landscape also sets the fullscreen window flag
   * and hides the toolbar, and going portrait undoes both. The layout itself changes later, in
   * updateLayout.
   */
  public void toggleOrientation() {
    if (getResources().getConfiguration().orientation ==
      Configuration.ORIENTATION_LANDSCAPE) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      toolbar.setVisibility(View.VISIBLE);
    } else {
      orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      toolbar.setVisibility(View.GONE);
    }
    setRequestedOrientation(orientation);
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // Stays null for any id other than 101.
    Loader cursorLoader = null;

    if (id == 101) {
      long videoId = getIntent().getLongExtra(EXTRA_L_VIDEO_ID, -1L);
      cursorLoader =
        new TimeoutCursorLoader(this,
                                ContentUris.withAppendedId(BeepNGoProviderContract.OfferVideoTable
                                                             .CONTENT_URI, videoId), null, null, null, null);
    }

    return cursorLoader;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader,
                             final Cursor cursor) {
    // Only the first row is used. A null or empty cursor leaves the views unchanged and gives the
    // fragment no url.
    if (loader.getId() == 101 && cursor != null && cursor.moveToFirst()) {
      ((TextView) findViewById(R.id.videoTitle)).setText(
        CursorUtils.getString(cursor, "title"));
      ((TextView) findViewById(R.id.videoDesc)).setText(
        CursorUtils.getString(cursor, "short_desc"));
      ((TextView) findViewById(R.id.videoFrom)).setText(
        getString(R.string.text_by_whom,
                  CursorUtils.getString(cursor, "talent_name")));

      ImageView imageView = (ImageView) findViewById(R.id.video_image);
      final String imageUrl =
        CursorUtils.getString(cursor, "talent_pic_url");
      ImageLoader.getInstance(this).loadWithListener(imageUrl, imageView, 0);

      String url = CursorUtils.getString(cursor, "url");

      // The fragment found after recreation can be null, so the url is passed only when one is
      // present.
      if (videoFragment != null) {
        videoFragment.setVideoUrl(url, null);
      }
    }
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
  }

  @Override
  protected boolean isHomeAsUpEnabled() {
    return true;
  }
}
