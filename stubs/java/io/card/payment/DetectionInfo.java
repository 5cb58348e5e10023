// Stand-in for card.io's io.card.payment.DetectionInfo (card scanning SDK): which card edges the scanner sees.
package io.card.payment;

public class DetectionInfo {
    public boolean topEdge;
    public boolean bottomEdge;
    public boolean leftEdge;
    public boolean rightEdge;

    public DetectionInfo() {
    }
}
