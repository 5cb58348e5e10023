/*
 * Syncs history from the server into the local store as a retained background task.
 * getLastModified turns the newest local timestamp into an HTTP-style date, and the server returns
 * records based on it. GetAllHistoryResponseHandler then writes those records through the content
 * resolver. The Boolean outcome is stored in result and delivered from inside doInBackground,
 * which returns null. The watcher sees true after a successful sync or a Not Modified reply, and
 * false after any other failure.
 */
package com.brabera.beepngo.history;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.protocol.HistoryData;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.responsehandler.GetAllHistoryResponseHandler;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchHistoryAsyncTaskFragment extends AsyncTaskSupportFragment {

  private static final Logger logger = LoggerFactory.getLogger(FetchHistoryAsyncTaskFragment.class);
  private Boolean result = null;
  private String errorMessage = null;

  public Boolean getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  protected AsyncTask<Bundle, ?, ?> createTask() {
    final Context context = getActivity().getApplicationContext();
    return new AsyncTask<Bundle, Void, Void>() {

      @Override
      protected Void doInBackground(Bundle... args) {
        BraberaRestApi serverApi = BraberaRestApiFactory.getInstance(context);
        Boolean moreDataAvailable = Boolean.FALSE;
        try {
          final List<? extends HistoryData> serverHistory =
              serverApi.getMyAccountHistory(getLastModified());
          HistoryData[] data;
          // A null list becomes an empty array, so the handler still runs and the outcome counts
          // as success.
          if (serverHistory != null) {
            data = serverHistory.toArray(new HistoryData[serverHistory.size()]);
          } else {
            data = new HistoryData[0];
          }
          // update our local cache with these history records
          final GetAllHistoryResponseHandler handler = new GetAllHistoryResponseHandler();
          handler.processResponse(context, data);
          moreDataAvailable = Boolean.TRUE;
        } catch (BraberaServerErrorException e) {
          logger.error("Unable to sync history data.", e);
          // Not Modified: the local history is already up to date
          if (e.httpResponseCode == HttpStatus.SC_NOT_MODIFIED) {
            moreDataAvailable = true;
          }
          // Only a server error carries a message; the other caught exceptions leave errorMessage
          // null and result false.
          errorMessage = e.errorMessage;
        } catch (IOException e) {
          logger.error("Unable to sync history data.", e);
        } catch (RemoteException e) {
          logger.error("Unable to sync history data.", e);
        } catch (OperationApplicationException e) {
          logger.error("Unable to sync history data.", e);
        }
        result = moreDataAvailable;
        deliverResult();
        return null;
      }

      private String getLastModified() {
        String lastModified = null;
        // Looks only at rows with history_source=0 and reads the single MAX(timestamp) value as
        // column 0.
        Cursor cursor = context.getContentResolver().query(BeepNGoProviderContract.HistoryTable.CONTENT_URI,
            new String[]{"MAX(timestamp) AS max_timestamp"},
            "history_source=0", null, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            // Timestamps are stored in seconds, so multiplying by 1000 gives the milliseconds Date
            // expects; a stored 1500 becomes 1500000 ms.
            final long lastModifiedMillis = cursor.getLong(0) * 1000;
            // A zero or negative value leaves lastModified null, so the server is asked with no
            // date.
            if (lastModifiedMillis > 0) {
              Date lastModifiedDate = new Date(lastModifiedMillis);
              // Locale.US keeps day and month names in English whatever the device locale. The
              // zone is GMT.
              SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
              format.setTimeZone(TimeZone.getTimeZone("GMT"));
              lastModified = format.format(lastModifiedDate);
            }
          }
          cursor.close();
        }
        logger.debug("::getLastModified {}", lastModified);
        return lastModified;
      }
    };
  }

}
