/*
 * Runs the history deletion as a retained background task. The server is asked to remove history,
 * and only when it answers with status "success" are the local history rows deleted through the
 * content resolver. onPostExecute stores the Boolean outcome and calls deliverResult, so result
 * stays null until the task has finished. The watching activity can therefore tell a finished task
 * from a running one.
 */
package com.brabera.beepngo.history;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.RemoveHistoryRequestData;
import com.brabera.beepngo.protocol.SimpleResponse;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteHistoryAsyncTaskFragment extends AsyncTaskSupportFragment {

  private static final Logger logger = LoggerFactory.getLogger(DeleteHistoryAsyncTaskFragment.class);
  /**
   * Null while running, then true only if the server reported success.
   */
  private Boolean result = null;
  private String errorMessage = null;

  @SuppressWarnings("unchecked")
  @Override
  protected AsyncTask<Bundle, ?, ?> createTask() {
    final Context context = getActivity().getApplicationContext();
    return new AsyncTask<Bundle, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Bundle... args) {
        BraberaRestApi serverApi = BraberaRestApiFactory.getInstance(context);
        boolean doDelete = false;
        try {
          SimpleResponse response = serverApi.removeHistory(new RemoveHistoryRequestData());
          // Any other status, including null, leaves doDelete false and skips the local delete.
          doDelete = ("success".equals(response.getStatus()));
          logger.debug("Delete history result:{}", response.getStatus());
          if (doDelete) {
            // Null selection and arguments apply no row filter to the history table URI.
            int count =
                context.getContentResolver().delete(BeepNGoProviderContract.HistoryTable.CONTENT_URI,
                    null,
                    null);
            logger.debug("Deleted {} history records.", count);
          }
        } catch (BraberaServerErrorException e) {
          logger.error("Error clearing history.", e);
          // Only a server error supplies a message; an I/O failure returns false and leaves
          // errorMessage null.
          errorMessage = e.errorMessage;
        } catch (IOException e) {
          logger.error("Error clearing history.", e);
        }
        return doDelete;
      }

      @Override
      protected void onPostExecute(Boolean deleteResult) {
        result = deleteResult;
        deliverResult();
      }
    };
  }

  public Boolean getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

}
