/*
 * Base for card editing screens: subclasses supply the BaseCardUploadData being edited and the
 * screen hooks, and this class fills that data from barcode scans and card images. launchImageCrop
 * finds the front or back image file and starts AdjustCardImageActivity with request code 2 for
 * the front or 3 for the back. onActivityResult stores the cropped file's uri through setImageUri
 * and deletes the earlier cached file. saveCardImage instead rounds a bitmap's corners and writes
 * it on a background task before calling setImageUri. Each setImageUri call posts a CardImageEvent
 * on the bus so listeners can refresh.
 */
package com.brabera.beepngo.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.scanner.AdjustCardImageActivity;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.BitmapUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;

public abstract class EditCardBaseActivity extends MaterialDesignToolbarActivity {

    private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EditCardBaseActivity.class);

    /**
     * Only the most recently started image task is kept, so onDestroy can cancel just that one.
     */
    private AsyncTask<Boolean, Void, Uri> imageTask;

    // posted when the front or back card image changes
    public static class CardImageEvent {
        /**
         * True for the back image, false for the front.
         */
        public final boolean back;

        public CardImageEvent(boolean back) {
            this.back = back;
        }
    }

    public abstract void saveCard();

    public abstract void updateButtons(boolean buttonsEnabled, View frontBtn, View backBtn);
    public abstract void setProgressVisible(boolean visible);
    public abstract boolean validateCard();
    public abstract String getRetailerLogoUrl();

    public abstract BaseCardUploadData getUploadData();

    public void handleScannedBarcode(String barcodeData, String symbology) {
        // A null or empty barcode leaves the upload data unchanged.
        if (StringUtils.isNotEmpty(barcodeData)) {
            LOG.debug("barcode = {}", barcodeData);
            BaseCardUploadData data = getUploadData();
            data.setBarcodeData(barcodeData);
            data.setBarcodeType(BarcodeTypes.normalizeSymbology(symbology));
            // The card number is trimmed using the card type and retailer name already in the
            // upload data, so the result depends on those being set before the scan is handled.
            data.setCardNumber(CardUtils.trimBarcodeForRetailer(
                    data.getCardType(),
                    data.getRetailerName(),
                    barcodeData
            ));
            data.setCardSource("scanned");
        }
    }

    public void setImageUri(Uri imageFile, boolean backImage) {

        // The uri may be null, as when saveCardImage fails to write, and the event is posted in
        // that case too.
        if (backImage) {
            getUploadData().setBackImageFile(imageFile);
        } else {
            getUploadData().setImageFile(imageFile);
        }

        // send image info to potential listeners
        BusProvider.getInstance().post(new CardImageEvent(backImage));
    }

    public void launchImageCrop(boolean backImage) {
        BaseCardUploadData data = getUploadData();

        File cacheFile = null;

        if (backImage) {
            cacheFile = data.getBackImageFileObject();
        } else {
            cacheFile = data.getFrontImageFileObject();
        }

        // When no file object exists yet, the stored uri is mapped to its cache file. If neither
        // is available, no crop screen is started.
        if (cacheFile == null) {
            Uri imageUri = null;
            if (backImage) {
                imageUri = data.getBackImageFile();
            } else {
                imageUri = data.getImageFile();
            }
            if (imageUri != null) {
                cacheFile = CardImageFileCache.getInstance(this).getCacheFile(imageUri);
            }
        }

        if (cacheFile != null) {
            hideKeyboard();

            // The timestamped name gives each crop its own output file in the app's files
            // directory.
            File outputFile = new File(getFilesDir(), System.currentTimeMillis() + "_crop_image.png");
            Intent intent = AdjustCardImageActivity.createIntent(this,
                    Uri.fromFile(cacheFile), outputFile, 0, true);
            startActivityForResult(intent, backImage ? 3 : 2);
        }
    }

    public void saveCardImage(final Bitmap bitmap, final boolean backImage) {
        Resources res = getResources();
        // The corner radius is expressed as a fraction of the target width so rounding scales with
        // the bitmap. For example, a 16 px radius on an 800 px width gives 0.02.
        final float cornerRatio = (float) res.getDimensionPixelSize(R.dimen.card_image_corner_radius) /
                res.getDimensionPixelSize(R.dimen.card_image_target_width);
        imageTask = new AsyncTask<Boolean, Void, Uri>() {
            @Override
            protected Uri doInBackground(Boolean... params) {
                Uri imageFile = null;
                try {
                    Bitmap finalBitmap = BitmapUtils.roundCorners(bitmap, cornerRatio, false);

                    File file = BitmapUtils.saveBitmap(finalBitmap, getFilesDir(),
                            System.currentTimeMillis() + "_card_image.png", true);
                    imageFile = Uri.fromFile(file);

                } catch (IOException e) {
                    // On a write failure the task returns null, and setImageUri then receives null
                    // for that side.
                    LOG.error("Exception while write file", e);
                }
                return imageFile;
            }

            @Override
            protected void onPostExecute(Uri result) {
                // Runs on the UI thread, and only if the task was not cancelled.
                setImageUri(result, backImage);
            }
        };
        imageTask.execute();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
        // onPostExecute, so setImageUri is not called after the activity is gone.
        if (imageTask != null && !imageTask.isCancelled()) {
            imageTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 means the back image and 2 the front, as chosen in launchImageCrop. A cancelled crop
        // changes nothing.
        if (requestCode == 3 || requestCode == 2) { //image crop activity result
            if (resultCode == Activity.RESULT_OK) {
                BaseCardUploadData d = getUploadData();
                Uri croppedImage = AdjustCardImageActivity.getOutputFileUri(data);
                // Read before setImageUri is called for the cropped image, so it names the file in
                // use before the crop.
                File cacheCropFile = (requestCode == 3) ? d.getBackImageFileObject() : d.getFrontImageFileObject();
                setImageUri(croppedImage, requestCode == 3);

                // The old file is deleted only when it is not the crop output itself, so the new
                // image survives.
                if (cacheCropFile != null && !(Uri.fromFile(cacheCropFile).equals(croppedImage))) {
                    cacheCropFile.delete();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
