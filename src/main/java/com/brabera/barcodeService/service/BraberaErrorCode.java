package com.brabera.barcodeService.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Error codes in this class represent erroneous conditions detected by the
 * barcode service application. BraberaErrorCode extends Parcelable so it can be passed to
 * applications via BarcodeListener interface.
 *
 */
public enum BraberaErrorCode implements Parcelable {

	/**
	 * No error
	 */
	NO_ERROR,

	/**
	 * Device running the application, the service or the barcode
     * scanning is not capable of supporting this service.
     *
	 */
	DEVICE_NOT_CAPABLE,



    /**
	 * The service is reported as not installed.
	 */
	SERVICE_NOT_INSTALLED,

    /**
     * API version of the client application is incompatible with the API version
     * report by the Barcode Service on the current device. This signals a major
     * version change and requires that the client application updated accordingly
     */
    SERVICE_NOT_COMPATIBLE,


    /**
	 * The service has failed to initialize.
	 */
	SERVICE_NOT_INITIALIZED,

	/**
	 * Network not available.
	 */
	NETWORK_NOT_AVAILABLE,

	/**
	 * Credentials not matching.
	 */
	APP_CREDENTIALS_REVOKED,

	/**
	 * Client application not authorized to performed the requested operation
	 * due to invalid appId or geo-fencing restrictions.
	 */
	APP_CREDENTIALS_UNAUTHORIZED,


    /**
	 * Indicates a beaming service has not been started.
	 */
	BEAM_NOT_STARTED,

    /**
     * Beam in progress.
     */
    BEAM_IN_PROGRESS,

    /**
	 * Error reported from the beaming platform. If this special error is received,
	 * please stop the session, and start a new beaming session.
	 */
	BEAM_PLATFORM_ERROR,

	/**
	 * Security-level does not meet minimum requirements.
	 */
	BEAM_SECURITY_ERROR,

	/**
	 * Invalid session id
	 */
	INVALID_SESSION_ID,

    /**
	 * Any other error.
	 */
	OTHER_ERROR;


    /**
     * @hide
     */
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<BraberaErrorCode> CREATOR =
			new Parcelable.Creator<BraberaErrorCode>() {
		// Decoding goes through fromOrdinal, so the wire form is just the ordinal.
		public BraberaErrorCode createFromParcel(Parcel source) {
			return BraberaErrorCode.fromParcel(source);
		}

		public BraberaErrorCode[] newArray(int size) {
			return new BraberaErrorCode[size];
		}
	};

    /**
     * @hide
     */
	public static BraberaErrorCode fromParcel(Parcel source) {
		// Reads the single int written by writeToParcel.
		return BraberaErrorCode.fromOrdinal(source.readInt());
	}

    /**
     * @hide
     */
	public static BraberaErrorCode fromOrdinal(int i) {
		// An ordinal at or past the number of constants (14 here) maps to OTHER_ERROR. This lets a
		// peer with extra constants still be decoded.
		BraberaErrorCode[] codes = BraberaErrorCode.values();
		return (i >= codes.length) ? BraberaErrorCode.OTHER_ERROR : codes[i];
	}

    @Override
	public int describeContents() {
		return 0;
	}

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is sent. Reordering or inserting constants changes what both sides read
		// unless both are rebuilt together.
		dest.writeInt(ordinal());
	}
}
