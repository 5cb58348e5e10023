/*
 * Opens the first back camera that will open, turns its preview to match the display and starts it
 * on the fragment's surface once that surface exists. getScanRect must be called with the view's
 * size before any frame is read, because it stores the guide in sensor shares that onPreviewFrame,
 * detectEdges and cropToCard all read. Each examined frame is checked for a barcode and then, if
 * enabled, for card edges. Both the still capture and the edge-triggered capture pass their image
 * through cropToCard. The previewing, capturing and scanning flags are shared by the surface
 * callbacks, capture and the frame handler, and release ends all use of the camera.
 */
package com.brabera.beepngo.scanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import io.card.payment.CardIOCameraListener;
import io.card.payment.DetectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The back camera behind ScanCardImageFragment, on Android's android.hardware.Camera: preview on the
 * fragment's surface, torch, a still capture of the card inside the scan rect, and on preview frames
 * barcode reading (ZXing) and, when enabled, edge detection along the scan rect, which captures the card
 * by itself once all four edges hold. Events reach the listener on the thread that made the scanner.
 */
@SuppressWarnings("deprecation")
public class CameraScanner implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final Logger LOG = LoggerFactory.getLogger(CameraScanner.class);

    /** ISO/IEC 7810 ID-1 card, 85.60 x 53.98 mm. */
    private static final float CARD_ASPECT = 85.60f / 53.98f;
    /**
     * The guide fills this share of the view's limiting side. In a 1080x1920 view, min(1080, 1920
     * x 1.586) = 1080, so the card is 918 px wide.
     */
    private static final float CARD_SHARE_OF_VIEW = 0.85f;
    /** Mean luminance step across the guide line that counts as a card edge. */
    private static final int EDGE_CONTRAST = 24;
    /** Processed frames in a row with all four edges before the card is taken. */
    private static final int STABLE_FRAMES = 4;
    /** Every n-th preview frame is examined. */
    private static final int FRAME_STEP = 3;

    private final CardIOCameraListener listener;
    private final MultiFormatReader barcodeReader = new MultiFormatReader();
    /**
     * Null when no back camera could be opened, or after release; each public method checks it
     * first.
     */
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Degrees (0, 90, 180 or 270) by which the screen shows the sensor frame turned clockwise;
     * edge mapping, cropping and toSensor all depend on it.
     */
    private int displayOrientation;
    private SurfaceHolder holder;
    /**
     * True from beginPreview until the preview stops or a still picture is taken; it blocks a
     * second start and any capture without a running preview.
     */
    private boolean previewing;
    /**
     * Never set back to true, so onFirstFrame fires once per scanner.
     */
    private boolean firstFrame = true;
    private boolean scanning = true;
    /**
     * Set while a still picture is pending; frames are not analysed and no second capture starts
     * meanwhile.
     */
    private boolean capturing;
    private boolean edgeDetection;
    /**
     * Counts only frames that passed the earlier checks in onPreviewFrame, because the increment
     * sits last in the short-circuit condition.
     */
    private int frameCount;
    private int stableFrames;
    /**
     * The same text read again in a row is not reported twice; a different code replaces it.
     */
    private String lastBarcode;
    /** The scan rect in preview-frame (sensor) coordinates, each side as a share of the frame. */
    private RectF sensorScanRect;

    public CameraScanner(Activity activity, CardIOCameraListener listener) {
        this.listener = listener;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back-facing camera that opens; a camera that throws is logged and the
        // search goes on.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    LOG.warn("Camera {} could not be opened", id, e);
                }
            }
        }
        if (camera != null) {
            // Display rotation constants run 0 to 3, so multiplying by 90 gives degrees.
            int displayDegrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
            // Example: a sensor mounted at 90 on a display at rotation 0 gives 90; with the
            // display at rotation 1 (90 degrees) it gives 0.
            displayOrientation = (info.orientation - displayDegrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is set only where supported; otherwise the camera keeps its
            // default mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        }
    }

    public boolean isCameraAvailable() {
        return camera != null;
    }

    public boolean isFlashSupported() {
        // False when there is no camera or the device reports no flash modes.
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean isFlashOn() {
        // Reads the live parameters each time, so it reflects the mode last set by toggleFlash.
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public void toggleFlash() {
        if (camera != null && isFlashSupported()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(isFlashOn() ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    public void setEdgeDetectionEnabled(boolean enabled) {
        edgeDetection = enabled;
        // Resetting the count stops frames seen before a toggle from counting toward an automatic
        // capture.
        stableFrames = 0;
        if (!enabled) {
            // Replaces the last edge state reported by detectEdges with a newly built
            // DetectionInfo.
            listener.onEdgeUpdate(new DetectionInfo());
        }
    }

    /** Starts the preview now if the surface exists, else as soon as it is created. */
    public void startPreview(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        // The callback is added first so surfaceCreated can start the preview later; if both paths
        // run, beginPreview ignores the second call because previewing is already true.
        holder.addCallback(this);
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            beginPreview();
        }
    }

    /**
     * The card-shaped guide, centred in a view of the given size; frames are read inside it from now on.
     */
    public Rect getScanRect(int width, int height) {
        int cardWidth = Math.round(Math.min(width, height * CARD_ASPECT) * CARD_SHARE_OF_VIEW);
        // Continuing the example: 918 / 1.586 rounds to 579, giving the rect (81, 670, 999, 1249).
        int cardHeight = Math.round(cardWidth / CARD_ASPECT);
        Rect scanRect = new Rect((width - cardWidth) / 2, (height - cardHeight) / 2,
                (width + cardWidth) / 2, (height + cardHeight) / 2);
        // With a zero-sized view no sensor rect is stored, and frames stay unread until a real
        // size arrives.
        if (width > 0 && height > 0) {
            sensorScanRect = toSensor(scanRect.left / (float) width, scanRect.top / (float) height,
                    scanRect.right / (float) width, scanRect.bottom / (float) height);
        }
        return scanRect;
    }

    /** Takes a still picture; the card inside the scan rect goes to onCardDetected. */
    public void capture() {
        if (camera == null || !previewing || capturing) {
            return;
        }
        capturing = true;
        try {
            // Android stops the preview when it takes a picture, which is why the callback clears
            // previewing; nothing here restarts it.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] jpeg, Camera c) {
                    previewing = false;
                    capturing = false;
                    Bitmap picture = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (picture != null) {
                        listener.onCardDetected(cropToCard(picture), new DetectionInfo());
                    }
                }
            });
        } catch (RuntimeException e) {
            // If takePicture throws, capturing is cleared so a later capture can try again.
            capturing = false;
            LOG.error("Picture could not be taken", e);
        }
    }

    /** Frames keep showing but are no longer read for barcodes or edges. */
    public void pauseScanning() {
        scanning = false;
    }

    public void release() {
        if (holder != null) {
            holder.removeCallback(this);
        }
        if (camera != null) {
            // The frame callback is removed before stopping, so no frame arrives while the camera
            // is being released.
            camera.setPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        beginPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    private void beginPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            // Without a display surface the preview is not started, and previewing stays false so
            // a later surfaceCreated can retry.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LOG.error("Camera preview could not be shown", e);
            return;
        }
        // Frame buffers use this size, read after the display is set and before frames start
        // arriving.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
        previewing = true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        if (firstFrame) {
            firstFrame = false;
            listener.onFirstFrame(displayOrientation);
        }
        // With FRAME_STEP 3, the counted frames 3, 6, 9 and so on are examined; the rest return
        // early.
        if (!scanning || capturing || sensorScanRect == null || previewSize == null || data == null
                || ++frameCount % FRAME_STEP != 0) {
            return;
        }
        int width = previewSize.width;
        int height = previewSize.height;
        // Turns the sensor shares into pixels; with a 640x480 frame and a left share of 0.1, the
        // rect starts at x 64.
        Rect frameRect = new Rect(Math.round(sensorScanRect.left * width), Math.round(sensorScanRect.top * height),
                Math.round(sensorScanRect.right * width), Math.round(sensorScanRect.bottom * height));
        readBarcode(data, width, height, frameRect);
        // scanning is checked again because a listener reacting to onBarcodeDetected may have
        // paused scanning meanwhile.
        if (edgeDetection && scanning) {
            detectEdges(data, width, height, frameRect);
        }
    }

    private void readBarcode(byte[] data, int width, int height, Rect r) {
        // Reads only the luminance plane, cropped to the scan rect, without mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                r.left, r.top, r.width(), r.height(), false);
        try {
            Result result = barcodeReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            if (!result.getText().equals(lastBarcode)) {
                lastBarcode = result.getText();
                listener.onBarcodeDetected(result.getText(), result.getBarcodeFormat().toString());
            }
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            // Clears the reader's state so each frame is decoded on its own.
            barcodeReader.reset();
        }
    }

    /**
     * An edge is seen where the luminance just inside a side of the scan rect differs enough from just
     * outside it. Sides are found on the sensor frame and reported as the screen shows them.
     */
    private void detectEdges(byte[] data, int width, int height, Rect r) {
        // The sample band is a sixteenth of the rect's shorter side, at least 2 px; a 400x250 rect
        // gives 15.
        int band = Math.max(2, Math.min(r.width(), r.height()) / 16);
        // Entries are the sensor frame's top, right, bottom and left sides, each comparing a band
        // just outside the rect with one just inside it.
        boolean[] sensorEdges = {
                edge(data, width, height, new Rect(r.left, r.top - band, r.right, r.top), new Rect(r.left, r.top, r.right, r.top + band)),
                edge(data, width, height, new Rect(r.right, r.top, r.right + band, r.bottom), new Rect(r.right - band, r.top, r.right, r.bottom)),
                edge(data, width, height, new Rect(r.left, r.bottom, r.right, r.bottom + band), new Rect(r.left, r.bottom - band, r.right, r.bottom)),
                edge(data, width, height, new Rect(r.left - band, r.top, r.left, r.bottom), new Rect(r.left, r.top, r.left + band, r.bottom))};
        int turns = displayOrientation / 90;
        DetectionInfo info = new DetectionInfo();
        // Example with displayOrientation 90 (turns 1): the screen's top takes sensorEdges[3], the
        // sensor's left side, which a clockwise quarter turn brings to the top.
        info.topEdge = sensorEdges[(4 - turns) % 4];
        info.rightEdge = sensorEdges[(5 - turns) % 4];
        info.bottomEdge = sensorEdges[(6 - turns) % 4];
        info.leftEdge = sensorEdges[(7 - turns) % 4];
        listener.onEdgeUpdate(info);

        boolean all = info.topEdge && info.rightEdge && info.bottomEdge && info.leftEdge;
        stableFrames = all ? stableFrames + 1 : 0;
        // Four examined frames in a row is twelve preview frames at FRAME_STEP 3; any frame
        // missing an edge restarts the count.
        if (stableFrames >= STABLE_FRAMES) {
            stableFrames = 0;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The NV21 frame is compressed to JPEG and decoded again, so the frame reaches
            // cropToCard as a bitmap just as a still picture does.
            new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            if (frame != null) {
                listener.onCardDetected(cropToCard(frame), info);
            }
        }
    }

    private static boolean edge(byte[] data, int width, int height, Rect outside, Rect inside) {
        return Math.abs(meanLuminance(data, width, height, outside) - meanLuminance(data, width, height, inside))
                >= EDGE_CONTRAST;
    }

    private static int meanLuminance(byte[] data, int width, int height, Rect area) {
        // Clamping drops the parts of a band that fall outside the frame; a band entirely outside
        // counts no pixels and averages to 0.
        int left = Math.max(0, area.left);
        int top = Math.max(0, area.top);
        int right = Math.min(width, area.right);
        int bottom = Math.min(height, area.bottom);
        long sum = 0;
        int count = 0;
        // Sampling every second pixel in each direction reads about a quarter of the band.
        for (int y = top; y < bottom; y += 2) {
            for (int x = left; x < right; x += 2) {
                sum += data[y * width + x] & 0xff;
                count++;
            }
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    /** The part of a sensor-oriented image inside the scan rect, turned the way the screen shows it. */
    private Bitmap cropToCard(Bitmap image) {
        // Falls back to the whole image when getScanRect has not yet set a rect.
        RectF share = sensorScanRect != null ? sensorScanRect : new RectF(0f, 0f, 1f, 1f);
        int left = Math.round(share.left * image.getWidth());
        int top = Math.round(share.top * image.getHeight());
        // Keeps the crop inside the image and at least 1 px wide and high.
        int width = Math.max(1, Math.min(image.getWidth() - left, Math.round(share.width() * image.getWidth())));
        int height = Math.max(1, Math.min(image.getHeight() - top, Math.round(share.height() * image.getHeight())));
        Matrix rotation = new Matrix();
        // Rotating within createBitmap gives the crop the orientation the screen shows.
        rotation.postRotate(displayOrientation);
        return Bitmap.createBitmap(image, left, top, width, height, rotation, true);
    }

    /**
     * Maps a rect given as shares of the screen view to shares of the sensor frame, which the display
     * shows turned clockwise by displayOrientation.
     */
    private RectF toSensor(float left, float top, float right, float bottom) {
        switch (displayOrientation) {
            case 90:
                // Example at 90: the view rect (0.1, 0.2, 0.9, 0.8) maps to the sensor rect (0.2,
                // 0.1, 0.8, 0.9).
                return new RectF(top, 1f - right, bottom, 1f - left);
            case 180:
                return new RectF(1f - right, 1f - bottom, 1f - left, 1f - top);
            case 270:
                return new RectF(1f - bottom, left, 1f - top, right);
            default:
                return new RectF(left, top, right, bottom);
        }
    }
}
