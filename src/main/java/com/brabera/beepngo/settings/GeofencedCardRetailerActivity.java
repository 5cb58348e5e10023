/*
 * Shows a checkable list of either retailers or cards that have geofencing turned on, and lets the
 * user turn it off for the checked rows. The mode from the launching intent decides the texts, the
 * loader query, how rows are bound and which table the delete updates. A cursor loader fills the
 * CursorAdapter, and row clicks add or remove ids in selectedIds. That set decides whether the
 * delete menu appears and is kept across recreation through saved state. Confirming the delete
 * dialog clears the geofence flag for every selected id on a background thread, then empties the
 * selection.
 */
package com.brabera.beepngo.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.cards.CardImageLoader;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.image.ImageTransform;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import java.util.HashSet;

@Measured(closeExitAnim = R.anim.activity_slide_out_right, openEnterAnim = R.anim.slide_in_from_right)
public class GeofencedCardRetailerActivity extends MaterialDesignToolbarActivity implements
    LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Intent extra holding the mode, 1 or 2, written by the two factory methods.
   */
  private static final String EXTRA_MODE =
      "com.brabera.beepngo.settings.GeofencedCardRetailerActivity.EXTRA_MODE";

  private static final int LOADER_ID_CARD_RETAILER = 23789;

  private static final String DIALOG_GEO_FENCE_LIST_DELETE_PROMPT =
      "com.brabera.beepngo.settings.GeofencedCardRetailerActivity.GEO_FENCE_LIST_DELETE_PROMPT";

  private static final String SAVE_STATE_SELECTED_IDS =
      "com.brabera.beepngo.settings.GeofencedCardRetailerActivity.SAVE_STATE_SELECTED_IDS";

  // 1 lists geofenced retailers, 2 lists geofenced cards.
  private int mode;

  private CardRetailerAdapter adapter;

  /**
   * Row _id values the user has checked, shared by row clicks, menu creation, the delete task and
   * saved state. Keeping them here rather than in the row views lets checks survive view
   * recycling.
   */
  private HashSet<Long> selectedIds = new HashSet<Long>();

  /**
   * Builds the intent for mode 2, the geofenced card list.
   */
  public static Intent createCardListIntent(Context context) {
    Intent intent = new Intent(context, GeofencedCardRetailerActivity.class);
    intent.putExtra(EXTRA_MODE, 2);
    return intent;
  }

  /**
   * Builds the intent for mode 1, the geofenced retailer list.
   */
  public static Intent createRetailerListIntent(Context context) {
    Intent intent = new Intent(context, GeofencedCardRetailerActivity.class);
    intent.putExtra(EXTRA_MODE, 1);
    return intent;
  }

  @Override
  protected boolean isHomeAsUpEnabled() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_geo_fence_list);

    selectedIds.clear();
    // Restores checks written by onSaveInstanceState. That method stores the key only when
    // something was selected, so a missing key means an empty selection.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(SAVE_STATE_SELECTED_IDS)) {
        long[] selected = savedInstanceState.getLongArray(SAVE_STATE_SELECTED_IDS);
        if (selected != null) {
          for (int i = 0; i < selected.length; i++) {
            selectedIds.add(selected[i]);
          }
        }
      }
    }

    // Any value other than 1 takes the card branches throughout, and that includes a missing
    // extra, which defaults to 2.
    mode = getIntent().getIntExtra(EXTRA_MODE, 2);

    TextView desc = ButterKnife.findById(this, R.id.geo_fence_list_description);
    if (mode == 1) {
      desc.setText(R.string.geofenced_retailer_list_description);
      setActionBarTitleRes(R.string.geofenced_retailer_list_title);
    } else {
      desc.setText(R.string.geofenced_card_list_description);
      setActionBarTitleRes(R.string.geofenced_card_list_title);
    }

    TextView emptyLabel = ButterKnife.findById(this, R.id.empty_message);
    if (mode == 1) {
      emptyLabel.setText(R.string.geofenced_retailer_list_empty);
    } else {
      emptyLabel.setText(R.string.geofenced_card_list_empty);
    }

    adapter = new CardRetailerAdapter();

    ListView listView = ButterKnife.findById(this, android.R.id.list);
    listView.setAdapter(adapter);

    LoaderManager loaderManager = getSupportLoaderManager();
    // initLoader reuses an existing loader with this id across recreation instead of starting a
    // new query.
    loaderManager.initLoader(LOADER_ID_CARD_RETAILER, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> loader = null;
    if (LOADER_ID_CARD_RETAILER == id) {
      if (mode == 1) {
        loader = new TimeoutCursorLoader(this,
            BeepNGoProviderContract.RetailerTable.CONTENT_URI,
            null,
            "geofence_offers=1",
            null,
            "name COLLATE LOCALIZED");
      } else {
        loader = new TimeoutCursorLoader(this,
            BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
            null,
            "geofence_all_locations=1",
            null,
            "COALESCE(retailer_name,card_name) COLLATE LOCALIZED");
      }
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if (loader.getId() == LOADER_ID_CARD_RETAILER) {
      adapter.swapCursor(data);
      // The empty-state layout shows whenever the swapped cursor has no rows, including the null
      // cursor passed on reset.
      findViewById(R.id.empty_geo_fence_layout).setVisibility(
          (adapter.getCount() > 0) ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Passing null to onLoadFinished takes the old cursor out of the adapter and shows the empty
    // state.
    onLoadFinished(loader, null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (!selectedIds.isEmpty()) {
      getMenuInflater().inflate(R.menu.menu_geo_fence_list, menu);
    }

    super.onCreateOptionsMenu(menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval;
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        retval = true;
        break;

      case R.id.action_delete:
        if (selectedIds.size() > 0) {
          BasicDialog dialog = new BasicDialog();
          dialog.setButtonType(BasicDialog.DialogButtonType.OK_CANCEL);
          // Only the prompt text depends on the mode; the deletion itself waits for the positive
          // button in onDialogResult.
          dialog.setTitleAndMessage(0,
              mode == 2
                  ? R.string.geofenced_card_delete_prompt
                  : R.string.geofenced_retailer_delete_prompt,
              new String[0]);
          dialog.show(getSupportFragmentManager(), DIALOG_GEO_FENCE_LIST_DELETE_PROMPT);
        }
        retval = true;
        break;

      default:
        retval = super.onOptionsItemSelected(item);
        break;
    }

    return retval;
  }

  @Override
  public void onDialogResult(DialogInterface dlg, int which, String tag, Bundle data) {
    if (DIALOG_GEO_FENCE_LIST_DELETE_PROMPT.equals(tag)) {
      if (which == DialogInterface.BUTTON_POSITIVE && selectedIds.size() > 0) {
        final ContentResolver resolver = getContentResolver();
        // toArray copies the ids, so the background loop reads a fixed array while row clicks on
        // the UI thread may still change the set.
        final Long[] ids = selectedIds.toArray(new Long[selectedIds.size()]);
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            // For ids 3, 7 and 12 this builds "_id IN (3,7,12)", with a comma before every id but
            // the first.
            StringBuilder where = new StringBuilder();
            where.append(BaseColumns._ID)
                .append(" IN (");
            for (int i = 0; i < ids.length; i++) {
              if (i > 0) {
                where.append(',');
              }
              where.append(ids[i]);
            }
            where.append(')');

            // Sets the mode's geofence flag to 0 instead of deleting rows, so the rows no longer
            // match this list's query.
            ContentValues geoEnabled = new ContentValues();
            if (mode == 1) {
              geoEnabled.put("geofence_offers", 0);
            } else {
              geoEnabled.put("geofence_all_locations", 0);
            }

            // In mode 2 the ids came from the card-retailer view's _id column but are applied to
            // the card table.
            resolver.update(mode == 1
                    ? BeepNGoProviderContract.RetailerTable.CONTENT_URI
                    : BeepNGoProviderContract.CardTable.CONTENT_URI,
                geoEnabled,
                where.toString(),
                null);

            return null;
          }

          @Override
          protected void onPostExecute(Void result) {
            // Runs on the UI thread after the update; clearing the selection and invalidating the
            // menu hides the delete action again.
            selectedIds.clear();
            invalidateOptionsMenu();
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    } else {
      super.onDialogResult(dlg, which, tag, data);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a non-empty selection is written; onCreate treats a missing key as an empty selection.
    if (selectedIds.size() > 0) {
      long[] ids = new long[selectedIds.size()];
      int i = 0;
      for (Long id : selectedIds) {
        ids[i++] = id;
      }
      outState.putLongArray(SAVE_STATE_SELECTED_IDS, ids);
    }
  }

  /**
   * Binds loader rows to item views. Each view carries a ViewHolder tag, and selection is read
   * from the activity's selectedIds rather than kept in the views.
   */
  private class CardRetailerAdapter extends CursorAdapter {

    CardRetailerAdapter() {
      // Starts with no cursor and without auto-requery; rows arrive through swapCursor in
      // onLoadFinished.
      super(GeofencedCardRetailerActivity.this, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View view =
          LayoutInflater.from(context).inflate(R.layout.layout_geofence_card_retailer_item, parent,
              false);

      ViewHolder holder = new ViewHolder(view);
      view.setTag(holder);

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Toggles the row's id in selectedIds and sets the checkbox to match. remove returns
          // false when the id was absent, which sends control to the branch that adds it.
          ViewHolder vh = (ViewHolder) v.getTag();
          boolean wasEmpty = selectedIds.size() == 0;
          if (selectedIds.remove(vh.id)) {
            vh.mCheckbox.setChecked(false);
          } else {
            vh.mCheckbox.setChecked(true);
            selectedIds.add(vh.id);
          }

          // The delete action is only shown while something is selected.
          if ((selectedIds.size() == 0) != wasEmpty) {
            // Selecting a first row takes the size from 0 to 1, so emptiness changes and the menu
            // is rebuilt. Selecting a second row (1 to 2) changes nothing and skips the rebuild.
            invalidateOptionsMenu();
          }
        }
      });

      return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // id is set on every bind because a recycled view still holds the previous row's id, which
      // the click listener reads.
      ViewHolder vh = (ViewHolder) view.getTag();
      vh.id = CursorUtils.getLong(cursor, "_id");
      String text;
      String subText = null;

      if (mode == 1) {
        String imageUrl = CursorUtils.getString(cursor, "logo_url");
        // Without a logo the image is made invisible rather than gone, so it still takes its space
        // in the row.
        if (!TextUtils.isEmpty(imageUrl)) {
          vh.mImage.setVisibility(View.VISIBLE);
          ImageLoader.getInstance(context)
              .getPicasso()
              .load(imageUrl)
              .transform(new ImageTransform())
              .into(vh.mImage);
        } else {
          vh.mImage.setVisibility(View.INVISIBLE);
        }

        text = CursorUtils.getString(cursor, "name");
      } else {
        CardImageLoader.getInstance(context).load(cursor, vh.mImage);

        String retailer = CursorUtils.getString(cursor, "retailer_name");
        text = CursorUtils.getString(cursor, "card_name");
        // With retailer "Shop" and card "Gold", the title is "Shop" and the subtitle "Gold". With
        // no retailer name, the card name becomes the title and the subtitle is hidden.
        if (!TextUtils.isEmpty(retailer)) {
          subText = text;
          text = retailer;
        }
      }

      // The check is taken from selectedIds on each bind, so a recycled view never shows a stale
      // check.
      vh.mCheckbox.setChecked(selectedIds.contains(vh.id));
      vh.mText.setText(text);
      if (TextUtils.isEmpty(subText)) {
        vh.mSubText.setVisibility(View.GONE);
      } else {
        vh.mSubText.setVisibility(View.VISIBLE);
        vh.mSubText.setText(subText);
      }
    }
  }

  /**
   * Holds one row's views, filled by ButterKnife.bind, plus the _id of the row currently bound to
   * it.
   */
  static class ViewHolder {

    @Bind(R.id.checkbox)
    public CheckBox mCheckbox;

    @Bind(R.id.text_1)
    public TextView mText;

    @Bind(R.id.text_2)
    public TextView mSubText;

    @Bind(R.id.image_card)
    public ImageView mImage;

    /**
     * A boxed Long compared by value in the HashSet; bindView sets it before any click can read
     * it.
     */
    public Long id;

    public ViewHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }
}
