/*
 * Marks a beam results callback; implementations must be Parcelable.
 */
package com.brabera.beepngo.beaming;

import android.os.Parcelable;

public interface BeamResultsCallback extends Parcelable {
}
