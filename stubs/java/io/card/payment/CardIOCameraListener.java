// Stand-in for the camera listener type of card.io (io.card.payment, card scanning SDK), in the form the app's
// scanner/CameraScanner calls it: frame, edge, card and barcode events of the camera scan.
package io.card.payment;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface CardIOCameraListener {
    void onFirstFrame(int orientation);

    void onEdgeUpdate(DetectionInfo detectionInfo);

    void onCardDetected(Bitmap image, DetectionInfo detectionInfo);

    void onBarcodeDetected(String digits, String symbolName);

    void onBarcodeUpdate(Rect barcode);
}
