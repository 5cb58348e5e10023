/*
 * Shows the history list and keeps it in step with the server. Loader 1 reads the local history
 * details view, newest first, into HistoryAdapter. Creating the screen and each pull-to-refresh
 * start a FetchHistoryAsyncTaskFragment, and the delete menu item, once confirmed in a dialog,
 * starts a DeleteHistoryAsyncTaskFragment. When either task has a result,
 * onSupportTaskFragmentReady removes its fragment and then either restarts loader 1 or shows the
 * server's error message. Two swipe layouts, one around the list and one used as its empty view,
 * trigger the same refresh.
 */
package com.brabera.beepngo.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.home.GlobalSearchActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HistoryActivity to display the list of history records.
 */
@Measured(openEnterAnim = R.anim.slide_in_from_bottom, openExitAnim = R.anim.activity_scale_out, closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.slide_out_to_bottom)
public class HistoryActivity extends MaterialDesignToolbarActivity
    implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, SupportTaskWatcher {

  private static final Logger logger = LoggerFactory.getLogger(HistoryActivity.class);
  @Bind(R.id.swipe_container)
  SwipeRefreshLayout mSwipeLayout;
  @Bind(R.id.empty_swipe_container)
  SwipeRefreshLayout mEmptySwipeLayout;
  @Bind(R.id.list)
  ListView mListView;
  @Bind(R.id.progress_panel)
  View mProgress;
  private HistoryAdapter adapter;

  @Override
  protected String getScreenName() {
    return "history";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_history);
    // Binding must follow setContentView, because the fields are looked up in the inflated layout;
    // before it they are null.
    ButterKnife.bind(this);

    mSwipeLayout.setOnRefreshListener(this);
    CommonUtils.setBrandColorScheme(mSwipeLayout);

    mEmptySwipeLayout.setOnRefreshListener(this);
    CommonUtils.setBrandColorScheme(mEmptySwipeLayout);

    // The adapter starts with no cursor; loader 1 supplies one in onLoadFinished.
    adapter = new HistoryAdapter(this, null);
    mListView.setAdapter(adapter);
    // When the adapter has no rows, the list shows the empty swipe layout instead, so
    // pull-to-refresh still works on an empty history.
    mListView.setEmptyView(mEmptySwipeLayout);

    // Loader id 1 is the only id that onCreateLoader, onLoadFinished, onLoaderReset and
    // restartHistoryLoader handle.
    getSupportLoaderManager().initLoader(1, null, this);

    fetchHistory();
    // The progress panel stays visible until a load returns rows or the fetch task reports a
    // result.
    mProgress.setVisibility(View.VISIBLE);
  }

  @Override
  protected boolean isHomeAsUpEnabled() {
    return true;
  }

  @Override
  public void onStop() {
    super.onStop();
    hideKeyboard();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clears both refresh spinners so neither is left running when the screen returns.
    mSwipeLayout.setRefreshing(false);
    mEmptySwipeLayout.setRefreshing(false);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Any other id yields null.
    return (id == 1
        ? new TimeoutCursorLoader(this,
        BeepNGoProviderContract.HistoryDetailsView.CONTENT_URI,
        null,
        null,
        null,
        "timestamp DESC ")
        : null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case 1:
        // A non-null empty cursor shows the empty view and leaves the progress panel for the fetch
        // to hide; a null cursor takes the else branch.
        if (data != null && (data.getCount() <= 0)) {
          setEmptyViewVisible(true);
        } else {
          mProgress.setVisibility(View.GONE);
          setEmptyViewVisible(false);
        }
        adapter.swapCursor(data);
        break;
    }
  }

  private void setEmptyViewVisible(boolean visible) {
    // The empty view is mEmptySwipeLayout, set in onCreate.
    mListView.getEmptyView()
        .setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    switch (loader.getId()) {
      case 1:
        // Swapping in null makes the adapter drop its reference to the cursor the loader is about
        // to release.
        adapter.swapCursor(null);
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.history_menu, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    switch (id) {
      case R.id.action_search:
        startActivity(new Intent(this, GlobalSearchActivity.class));
        break;
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.action_delete:
        BasicDialog deleteDialog = new BasicDialog();
        deleteDialog.setButtons(R.string.text_delete, R.string.text_cancel);
        deleteDialog.setMessage(0, R.string.prompt_delete_history);
        // onDialogResult matches this tag to recognise the confirmation.
        deleteDialog.show(this, "com.brabera.beepngo.history.DELETE_HISTORY_CONFIRM_FRAGMENT_TAG");
        break;
      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle args) {
    if ("com.brabera.beepngo.history.DELETE_HISTORY_CONFIRM_FRAGMENT_TAG".equals(tag)) {
      // Only the positive button starts the deletion; that case then falls into default, and every
      // other button does nothing.
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          new DeleteHistoryAsyncTaskFragment().show(this,
              "com.brabera.beepngo.history.DELETE_HISTORY_ASYNC_TASK_FRAGMENT_TAG");
        default:
          break;
      }
    } else {
      super.onDialogResult(dialog, which, tag, args);
    }
  }

  @Override
  public void onRefresh() {
    fetchHistory();
  }

  @SuppressWarnings("unchecked")
  private void fetchHistory()
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // The tag check keeps a second refresh from starting another fetch while one is still
    // attached.
    if (fragmentManager.findFragmentByTag("com.brabera.beepngo.history.FETCH_HISTORY_ASYNC_TASK_FRAGMENT_TAG") == null) {
      new FetchHistoryAsyncTaskFragment().show(
          fragmentManager, this, "com.brabera.beepngo.history.FETCH_HISTORY_ASYNC_TASK_FRAGMENT_TAG");
    }
  }

  @Override
  public void onSupportTaskFragmentReady(AsyncTaskSupportFragment taskFragment) {
    if (taskFragment instanceof FetchHistoryAsyncTaskFragment) {
      FetchHistoryAsyncTaskFragment frag = (FetchHistoryAsyncTaskFragment)taskFragment;
      // A null result means the task has not finished, so nothing happens and the fragment stays
      // attached.
      if (frag.getResult() != null) {
        // Removing the fragment frees its tag, so the next fetchHistory call can start a new task.
        frag.remove(getSupportFragmentManager());
        mSwipeLayout.setRefreshing(false);
        mEmptySwipeLayout.setRefreshing(false);
        mProgress.setVisibility(View.GONE);
        if (frag.getResult()) {
          // True means the local store was updated or is already current, so the list is queried
          // again.
          restartHistoryLoader();
        } else {
          String errorMessage = frag.getErrorMessage();
          // Only server errors supply a message; other failures end without a toast.
          if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
      }
    } else if (taskFragment instanceof DeleteHistoryAsyncTaskFragment) {
      DeleteHistoryAsyncTaskFragment frag = (DeleteHistoryAsyncTaskFragment)taskFragment;
      if (frag.getResult() != null) {
        // The delete path leaves the spinners and progress panel alone; it only removes the
        // fragment and then reloads or reports.
        frag.remove(getSupportFragmentManager());
        if (frag.getResult()) {
          restartHistoryLoader();
        } else {
          String errorMessage = frag.getErrorMessage();
          if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  private void restartHistoryLoader() {
    // restartLoader discards the current loader's data and runs the query again, which ends in
    // onLoadFinished.
    getSupportLoaderManager().restartLoader(1, null, this);
  }

}
