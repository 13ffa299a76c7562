/*
 * Acts as the single entry point of a health-data SDK. initialize builds a singleton, picks the
 * login and API base addresses for the chosen deployment, and prefetches the developer settings.
 * authorize shows a WebView login dialog and exchanges the code returned by the login page for an
 * access token stored in preferences. The data methods read that token and call APIManager,
 * turning each GeneralResponse with status code 0 into onSuccess and any other outcome into an
 * ErrorInfo. Activity and weight history first consult the cached developer settings to choose
 * between a Bluetooth sync, an optional upload and a plain server fetch.
 */
package com.ixsanex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsanex.sdk.ble.BandManager;
import com.ixsanex.sdk.callback.ActivityHistoryCallback;
import com.ixsanex.sdk.callback.AllDayHeartRateCallback;
import com.ixsanex.sdk.callback.BaseCallback;
import com.ixsanex.sdk.callback.CheckAuthorizeCallback;
import com.ixsanex.sdk.callback.DataCallback;
import com.ixsanex.sdk.callback.DeviceCallback;
import com.ixsanex.sdk.callback.LoginCallback;
import com.ixsanex.sdk.callback.LogoutCallback;
import com.ixsanex.sdk.callback.SleepDurationHistoryCallback;
import com.ixsanex.sdk.callback.WeightHistoryCallback;
import com.ixsanex.sdk.callback.WorkoutCallback;
import com.ixsanex.sdk.config.Config;
import com.ixsanex.sdk.exception.MissingAttributeException;
import com.ixsanex.sdk.exception.UnInitializedExeception;
import com.ixsanex.sdk.internalcallback.BluetoothCallback;
import com.ixsanex.sdk.internalcallback.GetDeveloperCallback;
import com.ixsanex.sdk.internalmodel.ActivityBandData;
import com.ixsanex.sdk.internalmodel.DeveloperSettings;
import com.ixsanex.sdk.internalmodel.UserWeightData;
import com.ixsanex.sdk.manager.APIManager;
import com.ixsanex.sdk.manager.IxsanexBluetoothConnectionManager;
import com.ixsanex.sdk.model.IxsanexDevice;
import com.ixsanex.sdk.model.IxsanexSetting;
import com.ixsanex.sdk.model.AuthData;
import com.ixsanex.sdk.model.DailyActivity;
import com.ixsanex.sdk.model.DeploymentType;
import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.GeneralResponse;
import com.ixsanex.sdk.model.RawHeartRateData;
import com.ixsanex.sdk.model.WeightData;
import com.ixsanex.sdk.utils.IxsanexPreferencesManager;
import com.ixsanex.sdk.utils.DeveloperSettingsHelper;
import com.ixsanex.sdk.utils.GeneralUtil;
import com.ixsanex.sdk.utils.GeneralUtils;
import com.ixsanex.sdk.utils.GsonHelper;
import com.ixsanex.sdk.utils.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * One instance is shared through static getInstance; its fields hold the deployment, the URLs, the
 * client credentials and the dialogs reused across login attempts.
 */
@SuppressWarnings("squid:S1191")
public class IxsanexManager {
    /**
     * Rebuilt by getSettings on every call, either from stored JSON or from Config defaults, so
     * this value is only as fresh as the last getSettings call.
     */
    private IxsanexSetting ixsanexSetting;
    /**
     * Replaced on each initialize call, which drops any dialogs and settings held by the previous
     * instance.
     */
    private static IxsanexManager instance;
    /**
     * Chooses the URLs in the constructor and tells the developer-settings request whether this is
     * PRODUCTION.
     */
    private DeploymentType deploymentType;
    private static Logger logger = Logger.getInstance();
    /**
     * The login dialog currently built by showDialogBuilder; the close button, the URL handler and
     * the error handler all dismiss this same field.
     */
    private AlertDialog alertDialog;
    /**
     * MessageFormat template: {0} takes the client ID and {1} the language; the initial value
     * equals the DEVELOPMENT one, which the private no-argument constructor leaves in place.
     */
    private String mServerUrl = "https://staging.healthsdk.example/app2/ExternalLogin?clientID={0}&locale={1}";
    /**
     * Base address returned by getServerUrlAPI; the constructor overwrites it together with
     * mServerUrl, so the two always point at the same server.
     */
    private String serverUrlAPI = "https://staging.healthsdk.example/app2/ext";
    /**
     * Created lazily on the first showProgressDialog call and then reused, so it stays bound to
     * the Activity that was passed first.
     */
    private ProgressDialog progressDialog;
    /**
     * Marked volatile so that the flag set in initialize is seen by getInstance calls made on
     * other threads.
     */
    private volatile boolean initialized;
    /**
     * Set only by initialize, after the constructor has run.
     */
    private Application application;
    /**
     * Supplies the client ID for the login URL and is sent with the token exchange and the
     * developer-settings request.
     */
    private AuthData authData;

    public Application getApplication() {
        return application;
    }

    /**
     * Returns the API base chosen in the constructor, either the DEVELOPMENT or PRODUCTION address
     * or the ixsanex.serverUrl override with "/ext" appended.
     */
    public String getServerUrlAPI() {
        return serverUrlAPI;
    }

    public static IxsanexManager getInstance() {
        // The initialized flag is set only by initialize, so any call made before initialize
        // throws UnInitializedExeception instead of returning a half-built object.
        if (instance == null || !instance.initialized) {
            throw new UnInitializedExeception();
        }
        return instance;
    }

    private IxsanexManager() {
    }

    /**
     * Both fields are stored before the switch; a null deploymentType makes the enum switch throw
     * NullPointerException, so initialize never completes in that case.
     */
    private IxsanexManager(DeploymentType deploymentType, AuthData authData) {
        this.deploymentType = deploymentType;
        this.authData = authData;
        // A deployment type that matches neither case keeps the field defaults, which are the
        // DEVELOPMENT addresses.
        switch (deploymentType) {
            case DEVELOPMENT:
                mServerUrl = "https://staging.healthsdk.example/app2/ExternalLogin?clientID={0}&locale={1}";
                serverUrlAPI = "https://staging.healthsdk.example/app2/ext";
                break;
            case PRODUCTION:
                mServerUrl = "https://live.healthsdk.example/ExternalLogin?clientID={0}&locale={1}";
                serverUrlAPI = "https://live.healthsdk.example/ext";
                break;
        }
        // Setting ixsanex.serverUrl (e.g. "http://127.0.0.1:8099") points both URLs at a local
        // replacement of the vendor server, keeping their paths.
        String localServer = System.getProperty("ixsanex.serverUrl");
        if (localServer != null) {
            mServerUrl = localServer + "/ExternalLogin?clientID={0}&locale={1}";
            serverUrlAPI = localServer + "/ext";
        }
    }

    /**
     * this method must be called before using any functionality provided by this SDK
     * @param deploymentType - either DEVELOPMENT or PRODUCTION
     * @param authData - holds the ClientID of the integrating app.
     * @param application - current Application
     *
     * Example of how to use:
     *
     * IxsanexManager.initialize(DeploymentType.DEVELOPMENT,new AuthData("YOUR_CLIENT_ID"), Application);
     *
     */

    public static void initialize(DeploymentType deploymentType, AuthData authData, Application application) {
        instance = new IxsanexManager(deploymentType, authData);
        instance.initialized = true;
        instance.application = application;
        // Both callbacks are empty, so the only effect is the caching done inside
        // getDeveloperSettings; a failure here goes unreported, and later calls fetch the settings
        // again when the cache is still empty.
        getInstance().getDeveloperSettings(new GetDeveloperCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(ErrorInfo error) {

            }
        });
    }

    /**
     * this method will return stored IxsanexSetting, or a default one if none is stored.
     */

    public IxsanexSetting getSettings() {

        // The stored JSON is parsed again on every call and replaces the cached ixsanexSetting. The
        // defaults from Config are used only while nothing is stored.
        if (IxsanexPreferencesManager.getInstance().getUserSettings() != null) {
            // Each call reads and parses the stored JSON afresh. Once getDeveloperSettings has
            // seeded the user settings from the general settings, those replace the Config
            // defaults.
            ixsanexSetting = GsonHelper.getInstance().parseJSONString(IxsanexPreferencesManager.getInstance().getUserSettings(), IxsanexSetting.class);
        } else {
            ixsanexSetting = new IxsanexSetting(Config.SERVER_TIMEOUT, Config.DEFAULT_LANGGUAGE);
        }
        return ixsanexSetting;
    }

    /**
     * Passed through to APIManager.doGetDevices as a filter; getDevices also writes Tracker or
     * Scale back onto each returned device.
     */
    public enum IxsanexDeviceType {
        Tracker, Scale, All
    }

    /**
     * this method will return user's device based on IxsanexDeviceType either Tracker or Scale devices
     *
     * @param deviceCallback - returning callback handler either onSuccess of onFailed
     */

    public void getDevices(final IxsanexDeviceType ixsanexDeviceType, final DeviceCallback deviceCallback) {
        // Lazy-load guard: when nothing is cached the developer settings are fetched first and the
        // same call is made again with the same arguments, so a fetch failure reaches
        // deviceCallback.onFailed.
        if (DeveloperSettingsHelper.getInstance().getDeveloperSettings() == null) {
            getDeveloperSettings(new GetDeveloperCallback() {
                @Override
                public void onSuccess() {
                    getDevices(ixsanexDeviceType, deviceCallback);
                }

                @Override
                public void onFailed(ErrorInfo error) {
                    deviceCallback.onFailed(error);
                }
            });
        } else {
            // Uses the access token stored by a successful authorize; the server's reply decides
            // what happens when no token is stored.
            APIManager.getInstance().doGetDevices(IxsanexPreferencesManager.getInstance().getUserAccessToken(), ixsanexDeviceType, new BaseCallback() {
                @Override
                public void onRequestSuccess(GeneralResponse generalResponse) {
                    if (generalResponse != null) {
                        // Status code 0 means success; every other code is turned into an
                        // ErrorInfo by GeneralUtils.getErrorInfoByStatus, and a null response
                        // becomes the general error.
                        if (generalResponse.getStatus().getCode().equals(0)) {

                            // Normalises the devices in place. A device that has a MAC address is
                            // treated as a scale: the MAC moves into deviceId and version moves
                            // into firmwareVersion, and both source fields are cleared. For
                            // example, macAddress "M1" with version "2.0" becomes deviceId "M1",
                            // firmwareVersion "2.0", type Scale.
                            for (IxsanexDevice ixsanexDevice : generalResponse.getIxsanexDevices()) {
                                if (ixsanexDevice.getMacAddress() != null) {
                                    ixsanexDevice.setDeviceId(ixsanexDevice.getMacAddress());
                                    ixsanexDevice.setIxsanexDeviceType(IxsanexDeviceType.Scale);
                                    ixsanexDevice.setMacAddress(null);
                                    ixsanexDevice.setFirmwareVersion(ixsanexDevice.getVersion());
                                    ixsanexDevice.setVersion(null);
                                } else {
                                    // A device with neither a MAC address nor a deviceId keeps
                                    // whatever device type it came with.
                                    if (ixsanexDevice.getDeviceId() != null) {
                                        ixsanexDevice.setIxsanexDeviceType(IxsanexDeviceType.Tracker);
                                    }
                                }
                            }

                            // The list passed on is the response's own list, so callers receive
                            // the objects modified above.
                            deviceCallback.onSuccess(generalResponse.getIxsanexDevices());
                        } else {
                            deviceCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                        }
                    } else {
                        deviceCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                    }
                }

                @Override
                public void onRequestFailed(ErrorInfo error) {
                    deviceCallback.onFailed(error);
                }
            });
        }
    }

    /**
     * this method will open Webview with the login page.
     *
     * @param loginCallback - returning callback handler either onSuccess of onFailed
     */

    public void authorize(final LoginCallback loginCallback, final Activity activity) throws MissingAttributeException {

        // Null checks fail fast with a checked exception; the dialog and every later outcome are
        // reported through loginCallback.
        if (activity == null || loginCallback == null) {
            throw new MissingAttributeException("parameter cannot be null");
        }

        showDialogBuilder(activity, loginCallback);
    }

    /**
     * Returns silently when the Activity is null or finishing. Any exception raised while showing
     * the dialog is logged under this method's tag and swallowed.
     */
    public void showProgressDialog(Activity activity) {
        try {
            if (activity == null || activity.isFinishing())
                return;

            // Only the first call creates the dialog and sets the "Authorizing..." message; later
            // calls just show it again.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Authorizing...");
            }

            progressDialog.show();
        } catch (Exception ex) {
            Log.d("showProgressDialog", "exception occur " + (ex.getMessage() != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Does nothing until a progress dialog has been created; the Activity argument is only checked
     * for null.
     */
    public void hideProgressDialog(Activity activity) {
        if (progressDialog != null && activity != null) {
            progressDialog.dismiss();
        }
    }

    private void showDialogBuilder(final Activity activity, final LoginCallback loginCallback) {
        // Checked once before posting and again inside the Runnable, because the Activity can
        // start finishing between the post and the run.
        if (activity.isFinishing())
            return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (activity.isFinishing())
                        return;

                    // Layout and view IDs are looked up by name in the host app's package, so the
                    // host app must provide layout dialog_webview with IDs webviewDialog,
                    // closeButton and editTextWorkAround. A missing name makes getIdentifier
                    // return 0, the inflate or view call then fails, and the catch below logs it
                    // without calling loginCallback.
                    String packageName = activity.getPackageName();
                    final Resources resources = activity.getResources();
                    final LayoutInflater layoutInflater = activity.getLayoutInflater();
                    alertDialog = new AlertDialog.Builder(activity).create();
                    // The window background is made transparent, so only the inflated layout's own
                    // drawing is visible.
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    View hiddenInfo = layoutInflater.inflate(resources.getIdentifier("dialog_webview", "layout", packageName), null);
                    final WebView webView = hiddenInfo.findViewById(resources.getIdentifier("webviewDialog", "id", packageName));
                    TextView closeDialogButton = hiddenInfo.findViewById(resources.getIdentifier("closeButton", "id", packageName));
                    EditText editText = hiddenInfo.findViewById(resources.getIdentifier("editTextWorkAround", "id", packageName));

                    // JavaScript is turned on before any page is loaded into this WebView.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new WebViewClient() {
                        // Uses the String-URL overload of shouldOverrideUrlLoading; every
                        // navigation the page starts goes through handlingOverideUrl, which looks
                        // for a login result.
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return handlingOverideUrl(view, url);
                        }

                        // This older overload covers API levels before 23. From 23 on, the
                        // request-based overload below gets every error, sub-resources included,
                        // and its base forwards only main-page errors here, so only a page that
                        // fails to load closes the dialog and reports 998, once.
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            handleCallbackInternetIssue();
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                        }
                    });
                    // Fills the template with the client ID and the current language. For example,
                    // client ID "abc" and language "en" give
                    // ...ExternalLogin?clientID=abc&locale=en. getSettings may re-read stored
                    // preferences at this point.
                    webView.loadUrl(MessageFormat.format(mServerUrl, authData.getClientID(), getSettings().getLanguage()));

                    // The EditText from the layout is made focusable and given focus before the
                    // dialog is shown.
                    editText.setFocusable(true);
                    editText.requestFocus();

                    // On a touch down or up the WebView requests focus if it lacks it. The
                    // listener returns false, so the WebView still handles the touch itself.
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                            }
                            return false;
                        }
                    });

                    // Closing the dialog by hand is reported as a cancellation, the same outcome
                    // as the page returning code 999 without success.
                    closeDialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            loginCallback.onLoginCancelled();
                        }

                    });
                    alertDialog.setView(hiddenInfo);
                    // Dialog.create() became public only at API 21 (LOLLIPOP), so older versions
                    // skip it and rely on show() to build the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialog.create();
                    }

                    alertDialog.show();

                } catch (Exception ex) {
                    // Any failure while building or showing the dialog ends here; loginCallback is
                    // not invoked, so the caller receives no outcome.
                    Log.d("showDialogBuilder", "exception occur " + (ex.getMessage() != null ? ex.getMessage() :""));
                }
            }

            // Reads the query parameters of each URL the page navigates to. A URL that has a code
            // and a non-empty message is a final result. A URL that has only a title is shown as a
            // native alert. Any other URL is loaded in the same WebView. A true return means the
            // navigation was handled here.
            private boolean handlingOverideUrl(WebView view, String url) {
                try {
                    if (activity.isFinishing())
                        return false;

                    // message starts as "" so that a URL without a message parameter does not
                    // count as a final result.
                    String code = null;
                    String message = "";
                    String title = null;
                    boolean success = false;

                    // A URL with a repeated parameter name gives only the value that
                    // getQueryParameter returns for it; names other than the four below are
                    // ignored.
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        Set<String> params = uri.getQueryParameterNames();
                        for (String param : params) {
                            String parameter = uri.getQueryParameter(param);
                            if (param.equals("code")) {
                                code = parameter;
                            } else if (param.equals("message")) {
                                message = parameter;
                            } else if (param.equals("success")) {
                                // Boolean.parseBoolean yields true only for "true", ignoring case,
                                // so a missing or misspelled success value counts as false.
                                success = Boolean.parseBoolean(parameter);
                            } else if (param.equals("title")) {
                                title = parameter;
                            }
                        }
                    }

                    // For example, ?code=999&message=x&success=false reports a cancellation, while
                    // ?code=K1&message=ok&success=true starts the token exchange with code K1.
                    if (code != null && !message.equals("")) {
                        // The login dialog is closed before any callback runs, so the page cannot
                        // submit a second result.
                        alertDialog.dismiss();

                        if (success) {
                            // The progress dialog is posted to the UI thread; the token request
                            // below is started without waiting for it to appear.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressDialog(activity);
                                }
                            });

                            // Exchanges the one-time code, together with the client credentials,
                            // for the user's access token; the hide calls make sure the progress
                            // dialog is dismissed on both paths.
                            APIManager.getInstance().doGetAccessToken(authData, code, new BaseCallback() {
                                @Override
                                public void onRequestSuccess(GeneralResponse generalResponse) {
                                    hideProgressDialog(activity);
                                    // Assumes the response itself is non-null; only a missing
                                    // status is turned into error 990 "Login Error".
                                    if (generalResponse.getStatus() != null) {
                                        if (generalResponse.getStatus().getCode().equals(0)) {
                                            // Every later data call reads this stored token, so a
                                            // successful login must come before them.
                                            IxsanexPreferencesManager.getInstance().setUserAccessToken(generalResponse.getAccessToken());
                                            loginCallback.onLoginSuccess();
                                        } else {
                                            loginCallback.onLoginFailed(new ErrorInfo(String.valueOf(generalResponse.getStatus().getCode()), generalResponse.getStatus().getMessage()));
                                        }
                                    } else {
                                        loginCallback.onLoginFailed(new ErrorInfo(String.valueOf(990), "Login Error"));
                                    }
                                }

                                @Override
                                public void onRequestFailed(ErrorInfo error) {
                                    hideProgressDialog(activity);
                                    loginCallback.onLoginFailed(error);
                                }
                            });
                        } else {
                            // When success is false, code "999" is the page's cancel signal; any
                            // other code is passed on together with the page's message as a login
                            // failure.
                            if (code.equals("999")) {
                                loginCallback.onLoginCancelled();
                            } else {
                                loginCallback.onLoginFailed(new ErrorInfo(code, message));
                            }
                        }

                        return true;
                    } else if (title != null) {
                        showAlertDialog(activity, title, message);
                        return true;
                    }

                    // This code loads the URL into the view and then falls through to return
                    // false.
                    view.loadUrl(url);

                } catch (Exception ex) {
                    Log.d("handlingOverideUrl", "exception occur " + (ex.getMessage() != null ? ex.getMessage() : ""));
                }
                return false;
            }

            // Invoked only from the older onReceivedError overload; it closes the dialog and
            // reports code 998 "No Internet Connection".
            private void handleCallbackInternetIssue() {
                try {
                    alertDialog.dismiss();
                    loginCallback.onLoginFailed(new ErrorInfo("998", "No Internet Connection"));
                } catch (Exception ex) {
                    Log.d("handleCallbackInternel", "exception occur " + (ex.getMessage() != null ? ex.getMessage() : ""));
                }
            }
        });
    }

    /**
     * this method will return DailyActivity history based on startDate and endDate.
     *
     * @param startDate             the start date of the DailyActivity history that will be returned
     * @param endDate               the end date of the DailyActivity history that will be returned
     * @param activityHistoryCallback  - returning callback handler either onSuccess of onFailed
     */

    public void getActivityHistory(final String startDate, final String endDate, final ActivityHistoryCallback activityHistoryCallback) {

        // Same lazy-load guard as getDevices: the developer settings are fetched once, then the
        // call repeats with the same dates and callback.
        if (DeveloperSettingsHelper.getInstance().getDeveloperSettings() == null) {
            getDeveloperSettings(new GetDeveloperCallback() {
                @Override
                public void onSuccess() {
                    getActivityHistory(startDate, endDate, activityHistoryCallback);
                }

                @Override
                public void onFailed(ErrorInfo error) {
                    activityHistoryCallback.onFailed(error);
                }
            });
        } else {
            // With needToSyncWithDevice set, the user's trackers are looked up first so that the
            // data can come from the band itself. Without it, the history comes straight from the
            // server.
            if (DeveloperSettingsHelper.getInstance().getDeveloperSettings().getTrackerSettings().getNeedToSyncWithDevice()) {
                APIManager.getInstance().doGetDevices(IxsanexPreferencesManager.getInstance().getUserAccessToken(), IxsanexDeviceType.Tracker, new BaseCallback() {
                    @Override
                    public void onRequestSuccess(GeneralResponse generalResponse) {
                        if (generalResponse != null) {
                            if (generalResponse.getStatus().getCode().equals(0) && generalResponse.getIxsanexDevices() != null) {

                                // Only the first device in the list decides the route; an empty
                                // list fails with code 993.
                                if (generalResponse.getIxsanexDevices().size() > 0) {

                                    // For example, "AX-A101-B" (prefix match) and "swift-1"
                                    // (case-insensitive match) go through the Bluetooth sync,
                                    // while "Swift-2" falls back to server data.
                                    if (generalResponse.getIxsanexDevices().get(0).getProductCode().startsWith("AX-A101") || generalResponse.getIxsanexDevices().get(0).getProductCode().equalsIgnoreCase("Swift-1")) {

                                        syncTracker(startDate, endDate, generalResponse, activityHistoryCallback);

                                    } else {
                                        doGetFitness(startDate, endDate, activityHistoryCallback);
                                    }

                                } else {
                                    // Status 0 with an empty list produces 993; a non-zero status
                                    // or a null device list goes to getErrorInfoByStatus in the
                                    // branch below.
                                    activityHistoryCallback.onFailed(new ErrorInfo(String.valueOf(993), "You don't have any tracker right now!"));
                                }

                            } else {
                                activityHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                            }
                        } else {
                            activityHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                        }
                    }

                    @Override
                    public void onRequestFailed(ErrorInfo error) {
                        activityHistoryCallback.onFailed(error);
                    }
                });
            } else {
                // No device sync is configured, so the server's fitness history for the date range
                // is returned unchanged.
                doGetFitness(startDate, endDate, activityHistoryCallback);
            }
        }
    }

    /**
     * Passes the server's fitness list straight to the caller, which can be null if the response
     * carries none.
     */
    private void doGetFitness(String startDate, String endDate, final ActivityHistoryCallback activityHistoryCallback) {
        APIManager.getInstance().doGetFitness(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        activityHistoryCallback.onSuccess(generalResponse.getFitnessDataSyncs());
                    } else {
                        activityHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    activityHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                activityHistoryCallback.onFailed(error);
            }
        });
    }

    /**
     * Syncs the first tracker returned by the raw device lookup, using its deviceId as reported by
     * the server, since this path skips the normalisation done in getDevices.
     */
    private void syncTracker(final String startDate, final String endDate, final GeneralResponse generalResponse, final ActivityHistoryCallback activityHistoryCallback) {
        IxsanexBluetoothConnectionManager.getInstance().syncTracker(BandManager.BAND_TYPE.JStyle, generalResponse.getIxsanexDevices().get(0).getDeviceId(), new BluetoothCallback() {
            @Override
            public void onSuccess(List<ActivityBandData> activityBandDataList, List<UserWeightData> userWeightDataList) {
                List<DailyActivity> dailyActivities = new ArrayList<>();

                // The upload flag decides the result. When it is set, every band record is sent to
                // the server without date filtering, and the caller gets the server's list for the
                // range. Otherwise only records inside the range are converted and returned
                // locally.
                if (DeveloperSettingsHelper.getInstance().getDeveloperSettings().getTrackerSettings().getNeedToSyncWithServer()) {

                    for (ActivityBandData activityBandData : activityBandDataList) {
                        DailyActivity dailyActivity = new DailyActivity();
                        dailyActivity.setSteps(activityBandData.getSteps());
                        dailyActivity.setActiveTime(activityBandData.getActiveTime());
                        // Builds a year-month-day string, with the month and the day formatted by
                        // GeneralUtil.getStringFitnessDate.
                        dailyActivity.setDate(activityBandData.getYear() + "-" + GeneralUtil.getStringFitnessDate(activityBandData.getMonth()) + "-" + GeneralUtil.getStringFitnessDate(activityBandData.getDay()));
                        // Calories are divided by 100 and distance by 100f; for example, a band
                        // distance of 1234 becomes 12.34.
                        dailyActivity.setCalories(activityBandData.getCalories() / 100);
                        dailyActivity.setDistance(activityBandData.getDistance() / 100f);
                        // The tracker's deviceId is attached to each record only on the upload
                        // path; the local-only path leaves it unset.
                        dailyActivity.setStepsTrackerToken(generalResponse.getIxsanexDevices().get(0).getDeviceId());
                        dailyActivities.add(dailyActivity);
                    }
                    updateActivityHistory(startDate, endDate, dailyActivities, activityHistoryCallback);

                } else {
                    // Local-only path: records outside the range are dropped, with true passed as
                    // the fourth argument of isWithinRange.
                    for (ActivityBandData activityBandData : activityBandDataList) {
                        if (GeneralUtil.getInstance().isWithinRange(activityBandData.getDate(), startDate, endDate, true)) {
                            DailyActivity dailyActivity = new DailyActivity();
                            dailyActivity.setSteps(activityBandData.getSteps());
                            dailyActivity.setActiveTime(activityBandData.getActiveTime());
                            dailyActivity.setDate(activityBandData.getYear() + "-" + GeneralUtil.getStringFitnessDate(activityBandData.getMonth()) + "-" + GeneralUtil.getStringFitnessDate(activityBandData.getDay()));
                            dailyActivity.setCalories(activityBandData.getCalories() / 100);
                            dailyActivity.setDistance(activityBandData.getDistance() / 100f);
                            dailyActivities.add(dailyActivity);
                        }

                    }
                    // Returns the filtered list even when it is empty.
                    activityHistoryCallback.onSuccess(dailyActivities);
                }
            }

            @Override
            public void onFailed(ErrorInfo error) {

                // With continueIfSyncFailed set, a Bluetooth failure falls back to the server's
                // fitness data; otherwise the Bluetooth error is passed on.
                if (DeveloperSettingsHelper.getInstance().getDeveloperSettings().getTrackerSettings().getContinueIfSyncFailed()) {
                    doGetFitness(startDate, endDate, activityHistoryCallback);
                } else {
                    activityHistoryCallback.onFailed(error);
                }
            }
        });
    }

    private void syncScale(final String startDate, final String endDate, final GeneralResponse generalResponse, final WeightHistoryCallback weightHistoryCallback) {
        // Uses the first device and the first of its sense users for the height and account ID,
        // and takes the MAC address and password from the raw lookup response, whose MAC field is
        // still filled.
        IxsanexBluetoothConnectionManager.getInstance().syncScale(BandManager.BAND_TYPE.JSCALE, generalResponse.getIxsanexDevices().get(0).getMacAddress(),
                generalResponse.getIxsanexDevices().get(0).getPassword(), generalResponse.getIxsanexDevices().get(0).getSenseUsers().get(0).getHeight(),
                generalResponse.getIxsanexDevices().get(0).getProductCode(), generalResponse.getIxsanexDevices().get(0).getSenseUsers().get(0).getAccountID(), new BluetoothCallback() {
                    @Override
                    public void onSuccess(List<ActivityBandData> activityBandDataList, List<UserWeightData> userWeightDataList) {

                        // When the upload flag is set, all readings go to updateWeightHistory with
                        // no date filtering. Otherwise the stored weight history is cleared and
                        // only readings in range are returned.
                        if (DeveloperSettingsHelper.getInstance().getDeveloperSettings().getScaleSettings().getNeedToSyncWithServer()) {
                            updateWeightHistory(startDate, endDate, userWeightDataList, weightHistoryCallback);
                        } else {
                            IxsanexPreferencesManager.getInstance().setWeightHistoryData(null);
                            List<WeightData> weightDataList = new ArrayList<>();
                            for (UserWeightData userWeightData : userWeightDataList) {
                                // Passes false as the fourth argument of isWithinRange, where the
                                // tracker path passes true.
                                if (GeneralUtil.getInstance().isWithinRange(userWeightData.getDate(), startDate, endDate, false)) {
                                    WeightData weightData = new WeightData();
                                    weightData.setMuscleMass(userWeightData.getMuscleMass());
                                    weightData.setBmi(userWeightData.getMetabolism());
                                    weightData.setBodyFat(userWeightData.getBodyFat());
                                    weightData.setBodyWater(userWeightData.getBodyWater());
                                    weightData.setBoneMass(userWeightData.getBoneMass());
                                    weightData.setDateTime(userWeightData.getDate());
                                    weightData.setWeight(userWeightData.getWeight());
                                    weightDataList.add(weightData);
                                }
                            }
                            // Returns the filtered list, which may be empty, without contacting
                            // the server.
                            weightHistoryCallback.onSuccess(weightDataList);
                        }
                    }

                    @Override
                    public void onFailed(ErrorInfo error) {
                        // Mirrors the tracker fallback: when continueIfSyncFailed is set, a failed
                        // scale sync returns the server's physical history instead.
                        if (DeveloperSettingsHelper.getInstance().getDeveloperSettings().getScaleSettings().getContinueIfSyncFailed()) {
                            doGetPhysicalHistory(startDate, endDate, weightHistoryCallback);
                        } else {
                            weightHistoryCallback.onFailed(error);
                        }
                    }
                });
    }

    /**
     * this method will return WeightData history based on startDate and endDate.
     *
     * @param startDate             the start date of the WeightData history that will be returned
     * @param endDate               the end date of the WeightData history that will be returned
     * @param weightHistoryCallback - returning callback handler either onSuccess of onFailed
     */

    public void getWeightHistory(final String startDate, final String endDate, final WeightHistoryCallback weightHistoryCallback) {

        // Same lazy-load guard as the other history methods, driven by the scale settings rather
        // than the tracker settings.
        if (DeveloperSettingsHelper.getInstance().getDeveloperSettings() == null) {
            getDeveloperSettings(new GetDeveloperCallback() {
                @Override
                public void onSuccess() {
                    getWeightHistory(startDate, endDate, weightHistoryCallback);
                }

                @Override
                public void onFailed(ErrorInfo error) {
                    weightHistoryCallback.onFailed(error);
                }
            });
        } else {
            // Unlike activity history, no product-code check is made; any scale listed first is
            // synced.
            if (DeveloperSettingsHelper.getInstance().getDeveloperSettings().getScaleSettings().getNeedToSyncWithDevice()) {
                APIManager.getInstance().doGetDevices(IxsanexPreferencesManager.getInstance().getUserAccessToken(), IxsanexDeviceType.Scale, new BaseCallback() {
                    @Override
                    public void onRequestSuccess(GeneralResponse generalResponse) {
                        if (generalResponse != null) {
                            if (generalResponse.getStatus().getCode().equals(0) && generalResponse.getIxsanexDevices() != null) {

                                if (generalResponse.getIxsanexDevices().size() > 0) {

                                    syncScale(startDate, endDate, generalResponse, weightHistoryCallback);

                                } else {
                                    // Status 0 with an empty list fails with code 993; a null list
                                    // or a non-zero status goes through getErrorInfoByStatus.
                                    weightHistoryCallback.onFailed(new ErrorInfo(String.valueOf(993), "You don't have any scale right now!"));
                                }
                            } else {
                                weightHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                            }
                        } else {
                            weightHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                        }
                    }

                    @Override
                    public void onRequestFailed(ErrorInfo error) {
                        weightHistoryCallback.onFailed(error);
                    }
                });
            } else {
                // Without device sync, the server's physical history is returned.
                doGetPhysicalHistory(startDate, endDate, weightHistoryCallback);
            }
        }
    }

    /**
     * Fetches the weight records for the range and remaps them before returning.
     * updateWeightHistory applies the same remapping, so callers get the same shape from both
     * paths.
     */
    private void doGetPhysicalHistory(String startDate, String endDate, final WeightHistoryCallback weightHistoryCallback) {
        APIManager.getInstance().doGetPhysicalHistory(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {

                        // Each record's metabolism value is copied into its BMI field, and
                        // metabolism is then set to 0.0.
                        if (generalResponse.getPhysicalHistories() != null) {
                            for (WeightData weightData : generalResponse.getPhysicalHistories()) {
                                weightData.setBmi(weightData.getMetabolism());
                                weightData.setMetabolism(0.0);
                            }
                            weightHistoryCallback.onSuccess(generalResponse.getPhysicalHistories());
                        } else {
                            // A missing list is reported as success with null rather than as a
                            // failure.
                            weightHistoryCallback.onSuccess(null);
                        }
                    } else {
                        weightHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    weightHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                weightHistoryCallback.onFailed(error);
            }
        });
    }

    /**
     * this method will return SleepDuration history based on startDate and endDate.
     *
     * @param startDate                    the start date of the SleepDuration history that will be returned
     * @param endDate                      the end date of the SleepDuration history that will be returned
     * @param sleepDurationHistoryCallback - returning callback handler either onSuccess of onFailed
     */

    public void getSleepDuration(final String startDate, final String endDate, final SleepDurationHistoryCallback sleepDurationHistoryCallback) {

        // Same lazy-load guard; the sleep data itself always comes from the server and involves no
        // device sync.
        if (DeveloperSettingsHelper.getInstance().getDeveloperSettings() == null) {
            getDeveloperSettings(new GetDeveloperCallback() {
                @Override
                public void onSuccess() {
                    getSleepDuration(startDate, endDate, sleepDurationHistoryCallback);
                }

                @Override
                public void onFailed(ErrorInfo error) {
                    sleepDurationHistoryCallback.onFailed(error);
                }
            });
        } else {
            // The response's sleep list is passed on as is and may be null.
            APIManager.getInstance().doGetSleepDuration(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, new BaseCallback() {
                @Override
                public void onRequestSuccess(GeneralResponse generalResponse) {
                    if (generalResponse != null) {
                        if (generalResponse.getStatus().getCode().equals(0)) {
                            sleepDurationHistoryCallback.onSuccess(generalResponse.getSleepDataSyncs());
                        } else {
                            sleepDurationHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                        }
                    } else {
                        sleepDurationHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                    }
                }

                @Override
                public void onRequestFailed(ErrorInfo error) {
                    sleepDurationHistoryCallback.onFailed(error);
                }
            });
        }
    }

    /**
     * Uploads the converted band records for the range; the caller receives the server's resulting
     * list, not the uploaded one.
     */
    private void updateActivityHistory(String startDate, String endDate, List<DailyActivity> dailyActivityList, final ActivityHistoryCallback activityHistoryCallback) {
        APIManager.getInstance().doUpdateActivityHistory(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, dailyActivityList, new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        // The last sync time is recorded only after the server accepts the upload.
                        IxsanexPreferencesManager.getInstance().setLastSyncDate(new Date());
                        activityHistoryCallback.onSuccess(generalResponse.getFitnessDataSyncs());
                    } else {
                        activityHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    activityHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                activityHistoryCallback.onFailed(error);
            }
        });
    }

    /**
     * Uploads raw scale readings and then returns the server's physical history, remapped the same
     * way as doGetPhysicalHistory.
     */
    private void updateWeightHistory(String startDate, String endDate, List<UserWeightData> userWeightDataList, final WeightHistoryCallback weightHistoryCallback) {
        APIManager.getInstance().doUpdatePhysicalHistory(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, userWeightDataList, new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        // The stored weight history is cleared only after a successful upload;
                        // after a failed upload it is left as it was.
                        IxsanexPreferencesManager.getInstance().setWeightHistoryData(null);
                        for (WeightData weightData : generalResponse.getPhysicalHistories()) {
                            weightData.setBmi(weightData.getMetabolism());
                            weightData.setMetabolism(0.0);
                        }
                        weightHistoryCallback.onSuccess(generalResponse.getPhysicalHistories());
                    } else {
                        weightHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    weightHistoryCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                weightHistoryCallback.onFailed(error);
            }
        });
    }

    /**
     * this method will call service to logout.
     *
     * @param logoutCallback - returning callback handler either onLogoutSuccess of onLogoutFailed
     */

    public void logout(final LogoutCallback logoutCallback) {
        // Sends the stored token to the server and reports only the server's answer.
        APIManager.getInstance().doLogout(IxsanexPreferencesManager.getInstance().getUserAccessToken(), new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        logoutCallback.onLogoutSuccess();
                    } else {
                        logoutCallback.onLogoutFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    logoutCallback.onLogoutFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                logoutCallback.onLogoutFailed(error);
            }
        });
    }

    /**
     * this method will check if user still connected to server or not. If not user will need to login and re-authorize
     *
     * @param checkAuthorizeCallback - returning callback handler either onAuthorizationSuccess of onAuthorizationFailed
     */

    public void checkAuthorization(final CheckAuthorizeCallback checkAuthorizeCallback) {
        // Checks whether the stored token is still accepted by the server; a failure means the
        // user has to go through authorize again.
        logger.info("checkAuthorization method called");

        // Same lazy-load guard; a failure to fetch the settings is reported as an authorization
        // failure.
        if (DeveloperSettingsHelper.getInstance().getDeveloperSettings() == null) {
            getDeveloperSettings(new GetDeveloperCallback() {
                @Override
                public void onSuccess() {
                    checkAuthorization(checkAuthorizeCallback);
                }

                @Override
                public void onFailed(ErrorInfo error) {
                    checkAuthorizeCallback.onAuthorizationFailed(error);
                }
            });
        } else {
            APIManager.getInstance().doCheckAuthorized(IxsanexPreferencesManager.getInstance().getUserAccessToken(), new BaseCallback() {
                @Override
                public void onRequestSuccess(GeneralResponse generalResponse) {
                    if (generalResponse != null) {
                        if (generalResponse.getStatus().getCode().equals(0)) {
                            checkAuthorizeCallback.onAuthorizationSuccess();
                        } else {
                            checkAuthorizeCallback.onAuthorizationFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                        }
                    } else {
                        checkAuthorizeCallback.onAuthorizationFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                    }
                }

                @Override
                public void onRequestFailed(ErrorInfo error) {
                    checkAuthorizeCallback.onAuthorizationFailed(error);
                }
            });
        }
    }

    /**
     * Used for messages from the login page; with no Activity nothing is shown.
     */
    private void showAlertDialog(Activity activity, String title, String message) {
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // The button's listener does nothing; an AlertDialog button still closes its
                    // dialog when clicked.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Loads the developer settings for this client, with a flag telling the server whether this is
     * PRODUCTION. On success they are cached twice: in memory through DeveloperSettingsHelper,
     * which the lazy-load guards check, and as JSON in preferences.
     */
    private void getDeveloperSettings(final GetDeveloperCallback developerCallback) {
        logger.info("getDeveloperSettings method called");
        APIManager.getInstance().doGetDeveloperSettings(authData, deploymentType.equals(DeploymentType.PRODUCTION), new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        DeveloperSettings developerSettings = generalResponse.getDeveloperSettings();
                        if (developerSettings != null) {
                            // Setting the in-memory copy is what lets the guarded methods skip the
                            // fetch on their next call.
                            DeveloperSettingsHelper.getInstance().setDeveloperSettings(developerSettings);
                            IxsanexPreferencesManager.getInstance().setDeveloperSettings(GsonHelper.getInstance().parseToJSONString(developerSettings));
                            // The general settings seed the user settings only when none are
                            // stored, so getSettings returns them from then on, while any settings
                            // already stored are kept.
                            if (IxsanexPreferencesManager.getInstance().getUserSettings() == null) {
                                IxsanexPreferencesManager.getInstance().setUserSettings(GsonHelper.getInstance().parseToJSONString(developerSettings.getGeneralSettings()));
                            }
                            // onSuccess is reached only when status is 0 and the settings object
                            // is present.
                            developerCallback.onSuccess();
                        }
                    } else {
                        developerCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    developerCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                developerCallback.onFailed(error);
            }
        });
    }

    /**
     * Unlike the history methods above, this skips the developer-settings guard and calls the
     * server directly with the stored token.
     */
    public void getWorkoutData(String startDate, String endDate, final WorkoutCallback workoutCallback) {
        APIManager.getInstance().doGetWorkoutData(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        // A missing workout list is reported as success with null.
                        if (generalResponse.getWorkouts() != null) {
                            workoutCallback.onSuccess(generalResponse.getWorkouts());
                        } else {
                            workoutCallback.onSuccess(null);
                        }
                    } else {
                        workoutCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    workoutCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                workoutCallback.onFailed(error);
            }
        });
    }

    /**
     * Fetches all-day heart-rate data for the range directly, with no developer-settings guard; a
     * missing list is reported as success with null.
     */
    public void getAllDayHeartRate(String startDate, String endDate, final AllDayHeartRateCallback allDayHeartRateCallback) {
        APIManager.getInstance().doGetAllDayHeartRate(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        if (generalResponse.getAllDayHRDatas() != null) {
                            allDayHeartRateCallback.onSuccess(generalResponse.getAllDayHRDatas());
                        } else {
                            allDayHeartRateCallback.onSuccess(null);
                        }
                    } else {
                        allDayHeartRateCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    allDayHeartRateCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                allDayHeartRateCallback.onFailed(error);
            }
        });
    }

    /**
     * Fetches raw heart-rate data for the range through the generic DataCallback; as in the two
     * methods above, a missing list arrives as success with null.
     */
    public void getDailyRawHeartRate(String startDate, String endDate, final DataCallback<RawHeartRateData> dataCallback) {
        APIManager.getInstance().doGetDailyRawHeartRate(IxsanexPreferencesManager.getInstance().getUserAccessToken(), startDate, endDate, new BaseCallback() {
            @Override
            public void onRequestSuccess(GeneralResponse generalResponse) {
                if (generalResponse != null) {
                    if (generalResponse.getStatus().getCode().equals(0)) {
                        if (generalResponse.getExternalHeartRateDatas() != null) {
                            dataCallback.onSuccess(generalResponse.getExternalHeartRateDatas());
                        } else {
                            dataCallback.onSuccess(null);
                        }
                    } else {
                        dataCallback.onFailed(GeneralUtils.getInstance().getErrorInfoByStatus(generalResponse.getStatus()));
                    }
                } else {
                    dataCallback.onFailed(GeneralUtils.getInstance().getErrorInfoGeneral());
                }
            }

            @Override
            public void onRequestFailed(ErrorInfo error) {
                dataCallback.onFailed(error);
            }
        });
    }
}
