/*
 * Adds auth and device headers to each request, looking up the token and device info afresh on
 * every call.
 */
package com.brabera.beepngo.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.user.UserManager;

import retrofit.RequestInterceptor;

public class BraberaRequestInterceptor implements RequestInterceptor {

	private final Context mContext;
	
	public BraberaRequestInterceptor(Context context) {
		// Holds the application context, not a shorter-lived caller context.
		mContext = context.getApplicationContext();
	}
	
	@Override
	public void intercept(RequestFacade request) {
		UserManager userManager = UserManager.getInstance(mContext);
		DeviceManager deviceManager = DeviceManager.getInstance(mContext);
		
		String authToken = userManager.getAuthToken();
		// No AUTHTOKEN header for a null or empty token; DEVICEINFO is always sent.
		if (!TextUtils.isEmpty(authToken)) {
			request.addHeader("AUTHTOKEN", authToken);
		}
		
		// Device info.
		request.addHeader("DEVICEINFO", deviceManager.getDeviceInfoJson());
	}

}
