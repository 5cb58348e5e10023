/*
 * Lets the user line a card photo up under a fixed mask and writes the cropped, rounded-corner
 * result as a PNG file. A caller builds the launch intent with createIntent, giving the image Uri,
 * output path, orientation and scale flag. onCreate binds the views and routes drag gestures and
 * three seek bars to transforms on AdjustCardImageView. Once the mask is laid out, it fixes the
 * pivot at the mask's centre, and it decodes the image on a background thread. Saving turns the
 * preview matrix into output-sized coordinates and renders off the UI thread. It then returns
 * RESULT_OK with the launch intent, whose output path getOutputFileUri reads back.
 */
package com.brabera.beepngo.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustCardImageActivity extends MaterialDesignToolbarActivity {
    private static final Logger logger = LoggerFactory.getLogger(AdjustCardImageActivity.class);

    /**
     * Each extra key is prefixed with the class name so it cannot clash with extras other
     * components put in the same intent.
     */
    private static final String orientationExtraKey = AdjustCardImageActivity.class.getName() + ".EXTRA_ORIENTATION";
    private static final String outputFileExtraKey = AdjustCardImageActivity.class.getName() + ".EXTRA_OUTPUT_FILE";
    private static final String scaleToViewportExtraKey = AdjustCardImageActivity.class.getName() + ".EXTRA_SCALE_TO_VIEWPORT";

    @Bind(R.id.preview) AdjustCardImageView mPreviewImageView;
    @Bind(R.id.scan_card_viewport) ImageView mMaskImageView;
    @Bind(R.id.zoom_seek_bar) SeekBar mZoomSeekBar;
    @Bind(R.id.rotate_seek_bar) SeekBar mRotateSeekBar;
    @Bind(R.id.skew_seek_bar) SeekBar mSkewSeekBar;

    /**
     * Read from the launch intent in onCreate; when true, the mask's bounds are handed to the
     * preview as its scale base after the first layout.
     */
    private boolean scaleToViewport;

    /**
     * The output file goes in as an absolute path string. onSaveFinished returns this same intent
     * as the result, so the extras written here are what the caller gets back.
     */
    public static Intent createIntent(Context context, Uri imageUri, File outputFile, int orientation, boolean scaleToViewport) {
        Intent intent = new Intent(context, AdjustCardImageActivity.class);
        intent.setData(imageUri);
        intent.putExtra(orientationExtraKey, orientation);
        intent.putExtra(outputFileExtraKey, outputFile.getAbsolutePath());
        intent.putExtra(scaleToViewportExtraKey, scaleToViewport);
        return intent;
    }

    /**
     * Works on the result intent because a successful save returns the launch intent, which still
     * carries the output path extra.
     */
    public static Uri getOutputFileUri(@NonNull Intent resultIntent){
        if(resultIntent == null){
            throw new NullPointerException("intent");
        }
        return Uri.fromFile(new File(resultIntent.getStringExtra(outputFileExtraKey)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_card_image);

        scaleToViewport = getIntent().getBooleanExtra(scaleToViewportExtraKey, false);

        // Binding has to follow setContentView so the views exist; every listener below relies on
        // these fields.
        ButterKnife.bind(this);
        setActionBarTitle(getResources().getString(R.string.title_adjust_card_picture));

        View rootView = findViewById(R.id.root_layout);
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here claims the touch stream. Otherwise the touch listener would
                // return false on ACTION_DOWN, later move events would not reach the detector, and
                // onScroll would never fire.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector's distances are the previous position minus the current one, so
                // dragging right gives a negative distanceX; they are passed on unchanged.
                mPreviewImageView.translateBy(distanceX, distanceY);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        mPreviewImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        mZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                logger.debug("zoom onProgressChanged {}", progress);

                // Maps progress linearly around 50: progress 50 gives scale 1.0, 0 gives 0.5 and
                // 80 gives 1.3.
                float scale = 1;
                if(progress >= 0){
                    int steps = progress-50;
                    scale = 1+(steps/100f);
                }
                mPreviewImageView.setScaleAbsolute(scale);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mRotateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            final float maxZ = 15f;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                logger.debug("rotate onProgressChanged {}", progress);
                // map progress onto [-maxZ, maxZ] range
                float rotZ = maxZ*(progress-50)/50f;
                // Progress 50 gives 0, progress 0 gives -15 and progress 75 gives 7.5.
                mPreviewImageView.setRotationZAxis(rotZ);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSkewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            final float maxX = .05f;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // map progress onto [-maxX, maxX] range
                float rotX = ((maxX * (progress-50) * -1)/50f);
                logger.debug("skew onProgressChanged {}", rotX);
                // The sign is inverted: progress 0 gives 0.05, 100 gives -0.05 and 75 gives
                // -0.025.
                mPreviewImageView.setRotationXAxis(rotX);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // ImageView applies its image matrix only in MATRIX mode, and AdjustCardImageView's
        // transforms are shown through that matrix.
        mPreviewImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // An intent without the orientation extra is treated as orientation 0.
        mPreviewImageView.setBaseOrientation(getIntent().getIntExtra(orientationExtraKey, 0));

        // Window positions are only valid after layout, so the mask's offset inside the preview is
        // measured here. The pivot is the mask's centre in preview coordinates. For example, a
        // mask at window x 100 with width 600 over a preview at x 0 gives pivot x 400.
        mMaskImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] maskLocation = new int[2];
                int[] previewImgLocation = new int[2];

                mMaskImageView.getLocationInWindow(maskLocation);
                mPreviewImageView.getLocationInWindow(previewImgLocation);

                mPreviewImageView.setPivot(maskLocation[0]-previewImgLocation[0]+(right-left)/2f,
                        maskLocation[1] - previewImgLocation[1]+(bottom-top)/2f);
                // The listener is removed after its first call, so later layout changes leave the
                // pivot and scale base where they are.
                mMaskImageView.removeOnLayoutChangeListener(this);
                if(scaleToViewport){
                    // The rectangle is the mask's bounds in the preview's own coordinate space.
                    mPreviewImageView.setScaleRectBase(new RectF(maskLocation[0]-previewImgLocation[0],
                            maskLocation[1]-previewImgLocation[1],
                            maskLocation[0]-previewImgLocation[0]+(right-left),
                            maskLocation[1]-previewImgLocation[1]+(bottom-top)));
                }
            }
        });

        // Decoding runs on the thread pool; onPostExecute runs on the UI thread, where the preview
        // can be touched. The image Uri is the intent's data.
        new AsyncTask<Uri, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Uri... params) {
                return decodeBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                setBitmap(bitmap);
            }

            // Decodes in two passes. The first reads only the dimensions to choose a sample size;
            // the second decodes the pixels. The descriptor is opened again for the second pass
            // because the first one has been read and closed.
            protected Bitmap decodeBitmap(Uri... params) {
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                ParcelFileDescriptor fileDescriptor = null;
                try {
                    fileDescriptor = openDescriptor(params[0]);
                    BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                    fileDescriptor.close();
                    // The target is twice the larger of the screen width and the card's target
                    // width. For example, a 1080 screen and an 856 card give 2160.
                    int desiredWidth = Math.max(getResources().getDisplayMetrics().widthPixels,
                            getResources().getDimensionPixelSize(R.dimen.card_image_target_width));
                    desiredWidth *= 2;
                    int orientation = getIntent().getIntExtra(orientationExtraKey, 0);
                    // At 0 or 180 degrees the stored width is the displayed width; at 90 or 270
                    // the stored height is.
                    int currentWidth = (orientation % 180) == 0 ? options.outWidth : options.outHeight;
                    logger.debug("Image orientation:{} rotated width:{} Desired width={}", orientation, currentWidth, desiredWidth);
                    options.inSampleSize = (int) (currentWidth / desiredWidth);

                    // Subtracting one errs toward a larger decoded image, and the floor of 1 keeps
                    // the value valid. An 8000-wide image gives 8000/2160 = 3, then 2; a 3000-wide
                    // one gives 1, then 1.
                    options.inSampleSize = Math.max(1, options.inSampleSize-1);
                    options.inJustDecodeBounds = false;
                    logger.debug("Opening image {}. Sample Size:{}", params[0], options.inSampleSize);

                    // This call can throw InterruptedException, which is caught below.
                    PointF maxBitmapSize = AdjustCardImageView.getMaxBitmapSize();
                    fileDescriptor = openDescriptor(params[0]);
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                    if (bitmap != null) {
                        logger.debug("Bitmap size:{} {}", bitmap.getWidth(), bitmap.getHeight());
                        // if bitmap is bigger than max we can support, scale it down
                        if (bitmap.getWidth() > maxBitmapSize.x || bitmap.getHeight() > maxBitmapSize.y) {
                            logger.debug("Bitmap is higher than max size: {}", maxBitmapSize);
                            // Taking the smaller ratio keeps the aspect ratio and fits both
                            // limits. For a 4096x4096 limit, a 5000x3000 bitmap gets 0.8192 and
                            // becomes 4096x2457.
                            float scaleFactor = Math.min(maxBitmapSize.x / bitmap.getWidth(),
                                    maxBitmapSize.y / bitmap.getHeight());
                            Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap,
                                    (int) (bitmap.getWidth() * scaleFactor),
                                    (int) (bitmap.getHeight() * scaleFactor),
                                    false);
                            // createScaledBitmap can return the same instance when the size is
                            // unchanged, so the source is recycled only when a new bitmap came
                            // back.
                            if (scaledBmp != bitmap) {
                                bitmap.recycle();
                            }
                            bitmap = scaledBmp;
                        }
                    } else {
                        logger.error("Bitmap is NULL.");
                    }

                } catch (IOException e) {
                    // On these failures the method returns whatever bitmap it holds, possibly
                    // null, and setImageBitmap then shows that.
                    logger.error("Could not open image:" + params[0], e);
                } catch (InterruptedException e) {
                    logger.error("Thread interrupted while getting max size.");
                } finally {
                    // Closes whichever descriptor is still open when an exception skipped the
                    // explicit close, or the second descriptor on success.
                    IOUtils.closeQuietly(fileDescriptor);
                }
                return bitmap;
            }

            protected void setBitmap(Bitmap bitmap) {
                mPreviewImageView.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getData());
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * A Uri without a scheme, or with the file scheme, is opened straight from its path; any other
     * scheme goes through the ContentResolver in read mode. The caller owns the returned
     * descriptor and must close it.
     */
    private ParcelFileDescriptor openDescriptor(Uri uri) throws IOException {

        ParcelFileDescriptor fd;
        if(uri.getScheme() == null || "file".equals(uri.getScheme()) ){
            fd = ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else{
            fd = getContentResolver().openFileDescriptor(uri, "r");
        }
        return fd;
    }

    @OnClick(R.id.discard)
    public void onClickCancel(View view) {
        // Cancelling returns no data intent, so getOutputFileUri must not be called on this
        // outcome.
        setResult(RESULT_CANCELED);
        finish();
    }
    @OnClick(R.id.save)
    public void performSaveToFile() {
        final Drawable drawable = mPreviewImageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Resources res = getResources();
            final int targetWidth = res.getDimensionPixelSize(R.dimen.card_image_target_width);
            final int targetHeight = res.getDimensionPixelSize(R.dimen.card_image_target_height);
            final int cornerRadius = res.getDimensionPixelSize(R.dimen.card_image_corner_radius);

            logger.debug("targetWidth:{} targetHeight:{} cornerRadius:{}",
                    targetWidth, targetHeight, cornerRadius);

            int[] maskLocation = new int[2];
            int[] previewImgLocation = new int[2];

            mMaskImageView.getLocationInWindow(maskLocation);
            mPreviewImageView.getLocationInWindow(previewImgLocation);

            // Maps on-screen mask pixels to output pixels. A 600 px wide mask and an 856 px target
            // give about 1.427.
            float scaleFactor = targetWidth / (float) mMaskImageView.getWidth();
            logger.debug("scaleFactor:{}", scaleFactor);
            final Matrix xferMatrix = mPreviewImageView.getScaledMatrix(scaleFactor);
            logger.debug("Pre translate xferMatrix: {}", xferMatrix);

            // Shifts the scaled image by the mask's scaled offset within the preview, so the
            // mask's top-left corner lands at output (0,0). A mask 50 px right of the preview with
            // factor 2 shifts by -100.
            xferMatrix.postTranslate(-scaleFactor * (maskLocation[0] - previewImgLocation[0]),
                    -scaleFactor * (maskLocation[1] - previewImgLocation[1]));

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return saveBitmap(params);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    onSaveFinished(success);
                }

                // Draws an opaque rounded rectangle, then draws the photo with SRC_IN, so pixels
                // appear only inside the rectangle and the corners stay transparent. ARGB_8888 and
                // PNG keep that alpha.
                protected Boolean saveBitmap(Void... params) {
                    Boolean result = false;
                    FileOutputStream fw = null;
                    Bitmap src = ((BitmapDrawable) drawable).getBitmap();

                    final Bitmap roundBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(roundBitmap);
                    Paint paint = new Paint();
                    final RectF rectF = new RectF(0, 0, targetWidth, targetHeight);
                    final float roundPx = cornerRadius;

                    paint.setAntiAlias(true);
                    // Starts from a fully transparent canvas, so everything outside the rounded
                    // rectangle stays see-through.
                    canvas.drawARGB(0, 0, 0, 0);

                    paint.setColor(Color.BLACK);
                    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

                    // With SRC_IN, the source keeps only the pixels where the destination, the
                    // black rounded rectangle, is opaque.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(src, xferMatrix, paint);

                    try {
                        String path = getIntent().getStringExtra(outputFileExtraKey);
                        logger.debug("target file:" + path);
                        File outputFile = new File(path);
                        // A missing file is created first. A directory at the path is refused with
                        // an IOException, which is logged, and the result stays false.
                        if (!outputFile.exists()) {
                            outputFile.createNewFile();
                        } else if (outputFile.isDirectory()) {
                            throw new IOException("Cannot overwrite a directory. File:" + outputFile);
                        }
                        logger.debug("Writing to file:{}", outputFile);
                        fw = new FileOutputStream(outputFile);
                        // PNG is lossless, so the quality value of 100 has no effect; result holds
                        // compress's success flag.
                        result = roundBitmap.compress(Bitmap.CompressFormat.PNG, 100, fw);
                    } catch (IOException e) {
                        logger.error("Failed to write BMP to file.", e);
                    } finally {
                        IOUtils.closeQuietly(fw);
                    }
                    return result;
                }

                protected void onSaveFinished(Boolean result) {
                    // Only a successful save closes the screen and returns the launch intent with
                    // its output path; on failure the activity stays open so the user can try
                    // again.
                    if (Boolean.TRUE.equals(result)) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
    }
}
