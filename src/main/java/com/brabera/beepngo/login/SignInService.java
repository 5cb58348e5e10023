/*
 * Carries out sign-in and registration requests as service work. Each static starter validates its
 * input, puts the action and a fresh numeric token on an Intent, starts this service and returns
 * that token at once. processIntent picks a handler by action, and each handler fills a request
 * with the device token and registration id and calls the REST API. A non-null user response
 * updates UserManager and starts a full sync. The outcome is posted on the event bus as a
 * SignInResult with the same token, which is how a caller matches a result to its request.
 */
package com.brabera.beepngo.login;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.protocol.AnonymousSignInRequestData;
import com.brabera.beepngo.protocol.AuthenticateUserRequestData;
import com.brabera.beepngo.protocol.FacebookSignInRequestData;
import com.brabera.beepngo.protocol.GoogleSignInRequestData;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.RegisterUserRequestData;
import com.brabera.beepngo.protocol.UserData;
import com.brabera.beepngo.user.AgeRange;
import com.brabera.beepngo.user.Gender;
import com.brabera.beepngo.user.LoginMethod;
import com.brabera.beepngo.user.UserManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignInService extends WakefulIntentService {

    private static final Logger logger =
            LoggerFactory.getLogger(SignInService.class);
    /**
     * Shared by every starter; getAndIncrement gives each call within a process a distinct token,
     * counting up from the time in milliseconds at class initialization, e.g. if that was 1000,
     * three calls return 1000, 1001 and 1002.
     */
    private static final AtomicLong tokenCounter = new AtomicLong(System.currentTimeMillis());

    private static final String ACTION_ANONYMOUS_SIGN_IN =
            "com.brabera.beepngo.login.SignInService.ACTION_ANONYMOUS_SIGN_IN";
    private static final String ACTION_REGISTER_NEW_USER =
            "com.brabera.beepngo.login.SignInService.ACTION_REGISTER_NEW_USER";
    private static final String ACTION_SIGN_IN_EMAIL =
            "com.brabera.beepngo.login.SignInService.ACTION_SIGN_IN_EMAIL";
    private static final String ACTION_SIGN_IN_GOOGLE =
            "com.brabera.beepngo.login.SignInService.ACTION_SIGN_IN_GOOGLE";
    private static final String ACTION_SIGN_IN_FACEBOOK =
            "com.brabera.beepngo.login.SignInService.ACTION_SIGN_IN_FACEBOOK";

    /**
     * Extra keys shared by the static starters and the handlers; renaming a key on one side only
     * makes the handler read null.
     */
    private static final String ARG_SIGNIN_TOKEN = "ARG_SIGNIN_TOKEN";
    private static final String ARG_EMAIL = "ARG_EMAIL";
    private static final String ARG_PASSWORD = "ARG_PASSWORD";
    private static final String ARG_FIRST_NAME = "ARG_FIRST_NAME";
    private static final String ARG_LAST_NAME = "ARG_LAST_NAME";
    private static final String ARG_COUNTRY = "ARG_COUNTRY";
    private static final String ARG_POSTAL_CODE = "ARG_POSTAL_CODE";
    private static final String ARG_GENDER = "ARG_GENDER";
    private static final String ARG_AGE_RANGE = "ARG_AGE_RANGE";
    private static final String ARG_PHONE_NUMBER = "ARG_PHONE_NUMBER";
    private static final String ARG_GOOGLE_ACCESS_TOKEN = "ARG_GOOGLE_ACCESS_TOKEN";
    private static final String ARG_FACEBOOK_ACCESS_TOKEN = "ARG_FACEBOOK_ACCESS_TOKEN";

    /**
     * It declines location updates and ignores every callback, so its only effect is being
     * registered with LocationServiceConnectionManager while this service exists.
     */
    private final LocationServiceConnectionManager.LocationListener locationListener =
            new LocationServiceConnectionManager.LocationListener() {
                @Override
                public boolean wantsLocationUpdates() {
                    return false;
                }

                @Override
                public void onConnected(LocationServiceConnectionManager locationServiceConnectionManager) {
                    // do nothing
                }

                @Override
                public void onDisconnected(LocationServiceConnectionManager locationServiceConnectionManager) {
                    // do nothing
                }

                @Override
                public void onSuspended(LocationServiceConnectionManager locationServiceConnectionManager) {
                    // do nothing
                }

                @Override
                public void onLocationChanged(LocationServiceConnectionManager locationServiceConnectionManager,
                              Location location) {
                    // do nothing
                }
            };

    /**
     * Needs no input check here; whether an anonymous sign-in is allowed is decided later in
     * performAnonymousSignIn, and the caller learns the outcome only through a SignInResult
     * carrying the returned token.
     */
    public static long signInAnonymously(Context context) {
        long token = tokenCounter.getAndIncrement();
        Intent intent = new Intent(context, SignInService.class);
        intent.setAction(ACTION_ANONYMOUS_SIGN_IN);
        intent.putExtra(ARG_SIGNIN_TOKEN, token);
        context.startService(intent);
        return token;
    }

    /**
     * Throws IllegalArgumentException before starting anything if email or password is null or
     * empty; the other fields are optional and are passed through as given, including null.
     */
    public static long registerNewUser(Context context,
                                       String email,
                                       String password,
                                       String firstName,
                                       String lastName,
                                       String country,
                                       String postalCode,
                                       Gender gender,
                                       AgeRange ageRange,
                                       String phoneNumber) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Empty email or password.");
        }

        long token = tokenCounter.getAndIncrement();
        Intent intent = new Intent(context, SignInService.class);
        intent.setAction(ACTION_REGISTER_NEW_USER);
        intent.putExtra(ARG_SIGNIN_TOKEN, token);
        intent.putExtra(ARG_EMAIL, email);
        intent.putExtra(ARG_PASSWORD, password);
        intent.putExtra(ARG_FIRST_NAME, firstName);
        intent.putExtra(ARG_LAST_NAME, lastName);
        intent.putExtra(ARG_COUNTRY, country);
        intent.putExtra(ARG_POSTAL_CODE, postalCode);
        // Gender and age range travel as enum names and are left out when null, so the handler
        // then reads null for them via getStringExtra.
        if (gender != null) {
            intent.putExtra(ARG_GENDER, gender.name());
        }
        if (ageRange != null) {
            intent.putExtra(ARG_AGE_RANGE, ageRange.name());
        }
        intent.putExtra(ARG_PHONE_NUMBER, phoneNumber);
        context.startService(intent);
        return token;
    }

    /**
     * Sends only the credentials, with the same empty-input rule as registerNewUser.
     */
    public static long signInWithEmail(Context context,
                                       String email,
                                       String password) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Empty email or password.");
        }

        long token = tokenCounter.getAndIncrement();
        Intent intent = new Intent(context, SignInService.class);
        intent.setAction(ACTION_SIGN_IN_EMAIL);
        intent.putExtra(ARG_SIGNIN_TOKEN, token);
        intent.putExtra(ARG_EMAIL, email);
        intent.putExtra(ARG_PASSWORD, password);
        context.startService(intent);
        return token;
    }

    /**
     * The id token is stored under the Google access-token key; it must be non-empty or
     * IllegalArgumentException is thrown before the service starts.
     */
    public static long signInWithGoogle(Context context, String idToken) {
        if (TextUtils.isEmpty(idToken)) {
            throw new IllegalArgumentException("Access token must not be empty.");
        }
        long token = tokenCounter.getAndIncrement();
        Intent intent = new Intent(context, SignInService.class);
        intent.setAction(ACTION_SIGN_IN_GOOGLE);
        intent.putExtra(ARG_SIGNIN_TOKEN, token);
        intent.putExtra(ARG_GOOGLE_ACCESS_TOKEN, idToken);
        context.startService(intent);
        return token;
    }

    public static long signInWithFacebook(Context context, String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("Access token must not be empty.");
        }
        long token = tokenCounter.getAndIncrement();
        Intent intent = new Intent(context, SignInService.class);
        intent.setAction(ACTION_SIGN_IN_FACEBOOK);
        intent.putExtra(ARG_SIGNIN_TOKEN, token);
        intent.putExtra(ARG_FACEBOOK_ACCESS_TOKEN, accessToken);
        context.startService(intent);
        return token;
    }

    /**
     * Posted once per handled intent, except when the intent lacks an action or token, or when an
     * exception is caught before a login method is set. token equals the value the starter
     * returned, method is null for an unrecognised action, and success can be true while error is
     * also set.
     */
    public static class SignInResult {
        public final long token;
        public final boolean success;
        public final Exception error;
        public final LoginMethod method;

        SignInResult(long token, boolean success, LoginMethod method, Exception error) {
            this.token = token;
            this.success = success;
            this.error = error;
            this.method = method;
        }
    }

    public SignInService() {
        super("BraberaSyncService");
    }

    /**
     * The listener is registered before any intent is processed, and onDestroy removes it before
     * the base class tears down.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LocationServiceConnectionManager instance =
                LocationServiceConnectionManager.getInstance(this);
        instance.register(locationListener);
    }

    @Override
    public void onDestroy() {
        LocationServiceConnectionManager instance =
                LocationServiceConnectionManager.getInstance(this);
        instance.unregister(locationListener);
        super.onDestroy();
    }

    @Override
    protected void processIntent(Intent intent) {
        String action = null;
        Long token = null;
        UserManager userManager = UserManager.getInstance(this);
        // Obtained from UserManager before the intent is examined, then passed to updateFromServer
        // together with the server response.
        int authToken = userManager.nextToken();
        LoginMethod loginMethod = null;
        boolean success = false;
        try {
            if (intent != null) {
                action = intent.getAction();
                if (intent.hasExtra(ARG_SIGNIN_TOKEN)) {
                    token = intent.getLongExtra(ARG_SIGNIN_TOKEN, 0);
                }
            }
            // An intent without an action or without the token extra ends here with no result
            // posted, so nothing ever arrives for it on the bus.
            if (TextUtils.isEmpty(action) || token == null) {
                return;
            }
            BraberaRestApi api = BraberaRestApiFactory.getInstance(this);
            DeviceManager deviceManager = DeviceManager.getInstance(this);
            UserData response = null;

            // An unrecognised action leaves both response and loginMethod null, so the result
            // posted below reports failure with no method and no error.
            if (ACTION_ANONYMOUS_SIGN_IN.equals(action)) {
                loginMethod = LoginMethod.ANONYMOUS;
                response = performAnonymousSignIn(api, deviceManager, intent);
            } else if (ACTION_REGISTER_NEW_USER.equals(action)) {
                loginMethod = LoginMethod.EMAIL;
                response = performRegistration(api, deviceManager, intent);
            } else if (ACTION_SIGN_IN_EMAIL.equals(action)) {
                loginMethod = LoginMethod.EMAIL;
                response = performEmailSignIn(api, deviceManager, intent);
            } else if (ACTION_SIGN_IN_GOOGLE.equals(action)) {
                loginMethod = LoginMethod.GOOGLE;
                response = performGoogleSignIn(api, deviceManager, intent);
            } else if (ACTION_SIGN_IN_FACEBOOK.equals(action)) {
                loginMethod = LoginMethod.FACEBOOK;
                response = performFacebookSignIn(api, deviceManager, intent);
            }
            if (response != null) {
                // the server accepted the sign-in, so failures below still report success
                success = true;
                userManager.updateFromServer(response, authToken);
                // Any method other than anonymous marks the user as registered; an anonymous
                // sign-in sets the flag to false.
                userManager.setRegistered(loginMethod != LoginMethod.ANONYMOUS);
                SyncManager.getInstance(this).clearOffersAndCardsTimes();
                SyncManager.getInstance(this).syncAll();
            }
            // Reached both after a successful sign-in and when no handler matched or the API
            // returned null; in those last cases success stays false.
            BusProvider.getInstance()
                    .post(new SignInResult(token, success, loginMethod, null));
        } catch (AlreadySignedInException e) {
            logger.error("Unable to complete sign-in action:" + action, e);
            BusProvider.getInstance().post(new SignInResult(token, true, loginMethod, e));
        } catch (IllegalStateException | IOException e) {
            logger.error("Unable to complete sign-in action:" + action, e);
            if (token != null && loginMethod != null) {
                BusProvider.getInstance().post(new SignInResult(token,
                        success,
                        loginMethod,
                        e));
            }
        }
    }

    /**
     * A checked exception, so processIntent can tell a repeat sign-in with the same method apart
     * from real failures.
     */
    private static class AlreadySignedInException extends Exception {
        public AlreadySignedInException(String message) {
            super(message);
        }
    }

    private UserData performAnonymousSignIn(BraberaRestApi api,
                                            DeviceManager deviceManager, Intent intent)
            throws IOException {
        UserManager userManager = UserManager.getInstance(this);
        // Refused if any auth token exists or the user has ever registered; loginMethod is already
        // ANONYMOUS when this IllegalStateException reaches processIntent, so a failed result is
        // still posted.
        if (userManager.hasAuthToken() || userManager.hasEverRegistered()) {
            throw new IllegalStateException("Unable to sign-in anonymously. " +
                    "User has previously signed-in.");
        }
        AnonymousSignInRequestData requestData = new AnonymousSignInRequestData();
        requestData.setDeviceToken(deviceManager.getDeviceToken());
        requestData.setGcmRegistrationId(deviceManager.getGcmRegistrationId());
        return api.doAnonymousSignIn(requestData);
    }

    /**
     * Throws only when an auth token is held and the stored login method equals the requested one;
     * a different method, e.g. Google while signed in by email, goes ahead.
     */
    private void ensureNotSignedIn(LoginMethod loginMethod)
            throws AlreadySignedInException {
        UserManager userManager = UserManager.getInstance(this);
        if (userManager.hasAuthToken()) {
            if (loginMethod.equals(userManager.getLoginMethod())) {
                throw new AlreadySignedInException("Unable to perform " +
                        loginMethod + " login. Already logged in.");
            }
        }
    }

    private UserData performRegistration(BraberaRestApi api, DeviceManager deviceManager,
                                         Intent intent)
            throws IOException, AlreadySignedInException {
        // Registration uses the EMAIL check too, so an existing email session blocks registering
        // another account.
        ensureNotSignedIn(LoginMethod.EMAIL);
        RegisterUserRequestData requestData = new RegisterUserRequestData();
        requestData.setDeviceToken(deviceManager.getDeviceToken());
        requestData.setGcmRegistrationId(deviceManager.getGcmRegistrationId());
        requestData.setEmail(intent.getStringExtra(ARG_EMAIL));
        requestData.setPassword(intent.getStringExtra(ARG_PASSWORD));
        requestData.setFirstName(intent.getStringExtra(ARG_FIRST_NAME));
        requestData.setLastName(intent.getStringExtra(ARG_LAST_NAME));
        requestData.setPhoneNumber(intent.getStringExtra(ARG_PHONE_NUMBER));
        requestData.setCountry(intent.getStringExtra(ARG_COUNTRY));
        requestData.setPostalCode(intent.getStringExtra(ARG_POSTAL_CODE));
        // Sent as the enum name strings, or null when the starter left them out.
        requestData.setGender(intent.getStringExtra(ARG_GENDER));
        requestData.setAgeRange(intent.getStringExtra(ARG_AGE_RANGE));
        return api.registerUser(requestData);
    }

    private UserData performEmailSignIn(BraberaRestApi api, DeviceManager deviceManager,
                                        Intent intent)
            throws IOException, AlreadySignedInException {
        ensureNotSignedIn(LoginMethod.EMAIL);
        AuthenticateUserRequestData requestData = new AuthenticateUserRequestData();
        requestData.setDeviceToken(deviceManager.getDeviceToken());
        requestData.setGcmRegistrationId(deviceManager.getGcmRegistrationId());
        requestData.setEmail(intent.getStringExtra(ARG_EMAIL));
        requestData.setPassword(intent.getStringExtra(ARG_PASSWORD));
        return api.authenticateUser(requestData);
    }

    private UserData performGoogleSignIn(BraberaRestApi api,
                                         DeviceManager deviceManager,
                                         Intent intent)
            throws IOException, AlreadySignedInException {
        ensureNotSignedIn(LoginMethod.GOOGLE);
        GoogleSignInRequestData requestData = new GoogleSignInRequestData();
        requestData.setDeviceToken(deviceManager.getDeviceToken());
        requestData.setGcmRegistrationId(deviceManager.getGcmRegistrationId());
        requestData.setGoogleAccessToken(intent.getStringExtra(ARG_GOOGLE_ACCESS_TOKEN));
        return api.googleSignIn(requestData);
    }

    /**
     * Mirrors the Google handler with only the provider token changed; a null response from
     * facebookSignIn is treated as failure by processIntent.
     */
    private UserData performFacebookSignIn(BraberaRestApi api,
                                           DeviceManager deviceManager,
                                           Intent intent)
            throws IOException, AlreadySignedInException {
        ensureNotSignedIn(LoginMethod.FACEBOOK);
        FacebookSignInRequestData requestData = new FacebookSignInRequestData();
        requestData.setDeviceToken(deviceManager.getDeviceToken());
        requestData.setGcmRegistrationId(deviceManager.getGcmRegistrationId());
        requestData.setFacebookAccessToken(intent.getStringExtra(ARG_FACEBOOK_ACCESS_TOKEN));
        return api.facebookSignIn(requestData);
    }
}
