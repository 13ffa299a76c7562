/*
 * Builds and sends the server requests, one method per server action. Each method joins the base
 * URL from getServerUrlAPI() with an action name and fills a GeneralRequest with only the fields
 * that action uses. It then serializes the request to JSON through GsonHelper and passes the URL,
 * an empty header set, the body and the caller's callback to ServerManager.sendRequestPost. No
 * method returns a value, so results can reach the caller only through the callback.
 * doGetAccessToken and doGetDeveloperSettings send application auth data, and every other method
 * sends an access token instead.
 */
package com.ixsanex.sdk.manager;

import com.ixsanex.sdk.IxsanexManager;
import com.ixsanex.sdk.callback.BaseCallback;
import com.ixsanex.sdk.internalmodel.UserWeightData;
import com.ixsanex.sdk.model.AuthData;
import com.ixsanex.sdk.model.DailyActivity;
import com.ixsanex.sdk.model.ExternalUserSession;
import com.ixsanex.sdk.model.GeneralRequest;
import com.ixsanex.sdk.utils.GsonHelper;
import com.ixsanex.sdk.utils.Logger;

import java.text.MessageFormat;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static com.ixsanex.sdk.model.GeneralRequest.Action.*;

public class APIManager {

    private static Logger logger = Logger.getInstance();

    public static final String TAG_LOG = "APIManager";

    /**
     * Content type for every request body. OkHttp encodes the JSON string as UTF-8 because of the
     * charset given here.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static APIManager instance = new APIManager();

    public static APIManager getInstance() {
        return instance;
    }

    /**
     * Posts to the getAccessToken action with the application auth data and an ExternalUserSession
     * built from userId. This request carries no access token.
     */
    public void doGetAccessToken(AuthData authData, String userId, BaseCallback callback) {
        logger.info(TAG_LOG, "doGetAccessToken Method running");

        // MessageFormat puts the base URL in {0} and the enum constant name in {1}, so a base URL
        // B gives "B/getAccessToken". A trailing slash on B would produce a double slash.
        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), GeneralRequest.Action.getAccessToken.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setApplication(authData);

        ExternalUserSession externalUserSession = new ExternalUserSession(userId);
        generalRequest.setExternalUserSession(externalUserSession);

        // Builds an empty header set, so the token and all other data travel only in the JSON
        // body.
        Headers headers = new Headers.Builder().build();

        // Serialization happens here, after every field is set. A setter called after this line
        // would not reach the server.
        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        // This method returns nothing, so callback is the only path by which the response can
        // reach the caller.
        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Asks the getActivityHistory action for fitness data between startDate and endDate. The dates
     * are passed through as strings with no format check.
     */
    public void doGetFitness(String accessToken, String startDate, String endDate,
                             BaseCallback callback) {

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), getActivityHistory.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);

        Headers headers = new Headers.Builder().build();

        // the access token is kept out of the log
        logger.info(TAG_LOG, "doGetFitness: startDate=" + startDate + ", endDate=" + endDate);

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Requests the caller's devices of one type through the getDevices action.
     */
    public void doGetDevices(String accessToken, IxsanexManager.IxsanexDeviceType deviceType,
                             BaseCallback callback) {

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), getDevices.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        // A null deviceType is not rejected here, and the log line then reads "deviceType=null".
        generalRequest.setDeviceType(deviceType);

        Headers headers = new Headers.Builder().build();

        logger.info(TAG_LOG, "doGetDevices: deviceType=" + deviceType);

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Posts to the getWeightHistory action with the access token and the date range.
     */
    public void doGetPhysicalHistory(String accessToken, String startDate, String endDate,
                                     BaseCallback callback) {

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), getWeightHistory.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);

        Headers headers = new Headers.Builder().build();

        logger.info(TAG_LOG, "doGetPhysicalHistory: startDate=" + startDate + ", endDate=" + endDate);

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Builds the same request as doGetFitness but targets getSleepDuration. It logs only that it
     * ran, not the dates.
     */
    public void doGetSleepDuration(String accessToken, String startDate, String endDate, BaseCallback callback){
        logger.info(TAG_LOG, "doGetSleepDuration Method running");
        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), getSleepDuration.name());
        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);

        Headers headers = new Headers.Builder().build();
        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));
        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Uploads daily activities for the date range to updateActivityHistory. The list travels in
     * the request's fitnessDataSyncs field.
     */
    public void doUpdateActivityHistory(String accessToken, String startDate, String endDate,
                                        List<DailyActivity> dailyActivities, BaseCallback callback) {

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), updateActivityHistory.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);
        // The list is not checked here, so a null or empty list is passed on unchanged to
        // serialization.
        generalRequest.setFitnessDataSyncs(dailyActivities);

        Headers headers = new Headers.Builder().build();

        logger.info(TAG_LOG, "doUpdateActivityHistory: startDate=" + startDate + ", endDate=" + endDate);

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Uploads weight records for the date range to updateWeightHistory. The list travels in the
     * physicalHistories field.
     */
    public void doUpdatePhysicalHistory(String accessToken, String startDate, String endDate,
                                        List<UserWeightData> weightDataList, BaseCallback callback) {

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), updateWeightHistory.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);
        generalRequest.setPhysicalHistories(weightDataList);

        Headers headers = new Headers.Builder().build();

        logger.info(TAG_LOG, "doUpdatePhysicalHistory: startDate=" + startDate + ", endDate=" + endDate);

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);

    }

    /**
     * Asks getDeveloperSettings for the application's settings, sending auth data and the
     * production flag rather than an access token.
     */
    public void doGetDeveloperSettings(AuthData authData, Boolean isProduction, BaseCallback callback) {
        logger.info(TAG_LOG, "doGetDeveloperSettings Method running");

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), getDeveloperSettings.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setApplication(authData);
        // isProduction is a boxed Boolean, so a null is accepted and stored as null rather than
        // false.
        generalRequest.setProduction(isProduction);

        Headers headers = new Headers.Builder().build();

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Posts only the access token to isAuthorized. Interpreting the answer is left to callback.
     */
    public void doCheckAuthorized(String accessToken, BaseCallback callback) {
        logger.info(TAG_LOG, "doCheckAuthorized Method running");

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), isAuthorized.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);

        Headers headers = new Headers.Builder().build();

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);

    }

    /**
     * Posts the access token to the externalLogout action. Nothing held locally is cleared here.
     */
    public void doLogout(String accessToken, BaseCallback callback) {
        logger.info(TAG_LOG, "logout Method running");

        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(), externalLogout.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);

        Headers headers = new Headers.Builder().build();

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Requests workouts for the date range from getWorkouts. The dates are not logged.
     */
    public void doGetWorkoutData(String accessToken, String startDate,
                                 String endDate, BaseCallback callback){
        logger.info(TAG_LOG, "doGetWorkoutData Method running");
        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(),
                getWorkouts.name());

        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);

        Headers headers = new Headers.Builder().build();

        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));

        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Posts to getAllDayHRData with the token and date range, building the body the same way as
     * the other date-range queries.
     */
    public void doGetAllDayHeartRate(String accessToken, String startDate, String endDate,
                                     BaseCallback callback){
        logger.info(TAG_LOG, "doGetAllDayHeartRate Method running");
        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(),
                getAllDayHRData.name());
        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);
        Headers headers = new Headers.Builder().build();
        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));
        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }

    /**
     * Posts to getHeartRateData for raw heart-rate data in the date range.
     */
    public void doGetDailyRawHeartRate(String accessToken, String startDate, String endDate,
                                       BaseCallback callback){
        logger.info(TAG_LOG, "doGetDailyRawHeartRate Method running");
        String url = MessageFormat.format("{0}/{1}", IxsanexManager.getInstance().getServerUrlAPI(),
                getHeartRateData.name());
        GeneralRequest generalRequest = new GeneralRequest();
        generalRequest.setAccessToken(accessToken);
        generalRequest.setStartDate(startDate);
        generalRequest.setEndDate(endDate);
        Headers headers = new Headers.Builder().build();
        RequestBody body = RequestBody.create(JSON, GsonHelper.getInstance().parseToJSONString(generalRequest));
        // Logged after the body is built but before sending, so this line appears whatever happens
        // to the request afterwards.
        logger.info(TAG_LOG, "request: startDate=" + startDate + ", endDate=" + endDate);
        ServerManager.getInstance().sendRequestPost(url, headers, body, callback);
    }
}
