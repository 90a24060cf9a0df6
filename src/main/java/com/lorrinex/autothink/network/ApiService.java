/*
 * Retrofit interface declaring the app's HTTP endpoints: verification code and OAuth token
 * refresh, user profile and avatar, jobs, pickup details, job events, notifications, location
 * tracking, job-request replies and error reports. Each method returns an unexecuted Call that the
 * caller starts with execute or enqueue, for example through TimedCallback. Most calls take the
 * access token as an Authorization header argument. The verification, token, environment,
 * event-properties and webhook calls send no such header.
 */
package com.lorrinex.autothink.network;

import com.lorrinex.autothink.model.Environment;
import com.lorrinex.autothink.model.JobEventProperties;
import com.lorrinex.autothink.model.JobModel;
import com.lorrinex.autothink.model.JobRequestResponse;
import com.lorrinex.autothink.model.JobsResponse;
import com.lorrinex.autothink.model.NotificationResponse;
import com.lorrinex.autothink.model.PasscodeVerificationResponseModel;
import com.lorrinex.autothink.model.PickUpDetailsResponse;
import com.lorrinex.autothink.model.PickUpupdateResponse;
import com.lorrinex.autothink.model.SignInOutResponse;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.model.User;
import com.lorrinex.autothink.model.UserModel;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;
import retrofit2.http.PATCH;

public interface ApiService {
    /**
     * Retrofit resolves a path with a leading slash against the host root and ignores any path in
     * the base URL, while a path without one, like api/v1/users/me, is appended to the base URL's
     * path.
     */
    @POST("/api/v1/driver_latest_locations")
    Call<Object> sendDriverLatestLocations(@Header("Authorization")String authToken, @Body Map<String, Object> trackRequestJson);

    @POST("api/authentication/send_verification_code")
    Call<Object> sendVerificationCode(@Body Map<String, String> params);

    @POST("api/authentication/verify_otp")
    Call<PasscodeVerificationResponseModel> verifyOtp(@Body Map<String, String> otpData);

    @GET("api/v1/users/me")
    Call<User> getCurrentUser(@Header("Authorization")String authToken);

    /**
     * perPage is sent as given alongside the driver_id filter.
     */
    @GET("api/v1/jobs")
    Call<JobsResponse> getJobs(@Header("Authorization")String authToken, @Query("driver_id") String driverId, @Query("per_page") int perPage);

    @GET("api/v1/jobs/completed_jobs")
    Call<JobsResponse> getCompletedJobs(@Header("Authorization")String authToken, @Query("driver_id") String driverId, @Query("date") String doneDate, @Query("per_page") int perPage);

    @PATCH("/api/v1/appointments/update_vehicle_details")
    Call<JobModel> updateVehicleDetails(@Header("Authorization")String authToken, @Body Map<String,String> vehicleParams);

    /**
     * sign_in goes in the URL query as true or false, and the PATCH has no body.
     */
    @PATCH("/api/v1/users/sign_in_off")
    Call<SignInOutResponse> updateSignInStatus(@Header("Authorization")String authToken, @Query("sign_in") boolean signIn);

    @GET("/api/v1/appointments/pickup_data")
    Call<PickUpDetailsResponse> getPickUpDetails(@Header("Authorization")String authToken, @Query("job_id") String jobId, @Query("event_type") String eventType);

    /**
     * Mixes query parameters with a raw RequestBody whose media type the caller sets when building
     * it; notes travel in the URL, not the body.
     */
    @POST("/api/v1/appointments/pickup_details")
    Call<PickUpupdateResponse> updatePickUpDetails(@Header("Authorization")String authToken, @Query("job_id")String jobId, @Query("event_type") String eventtype, @Query("notes")String notes, @Body RequestBody jsonData);

    @GET("/api/v1/notifications")
    Call<NotificationResponse> getNotifications(@Header("Authorization")String authToken, @Query("driver_id")String driverId, @Query("per_page")int perPage, @Query("filtered_date")String filteredDate);


    @DELETE("/api/v1/notifications/{id}")
    Call<NotificationResponse> deleteNotification(@Header("Authorization")String authToken, @Path("id")String id);

    @GET
    @Headers("Content-Type: application/json")
    Call<List<Environment>> getEnvironments(@Url String url);

    @GET
    @Headers("Content-Type: application/json")
    Call<JobEventProperties> getJobEventProperties(@Url String url);

    /**
     * A POST with no body: client id, secret, refresh token and grant type all go in the query
     * string, with no Authorization header.
     */
    @POST("oauth/token")
    Call<TokenModel> refreshToken(@Query("client_id")
                                                        String client_id,
                                                       @Query("client_secret")
                                                        String client_secret,
                                                       @Query("refresh_token")
                                                        String refresh_token,
                                                       @Query("grant_type")
                                                        String grant_type);

    @Multipart
    @PATCH("api/v1/users/{id}")
    Call<User> uploadUserPhoto(@Header("Authorization")String authToken, @Path("id") String id, @Part MultipartBody.Part avatarFile);

    @GET("/api/v1/auto_match/job_request_details")
    Call<JobRequestResponse> getJobRequestDetails(@Header("Authorization")String authToken, @Query("job_request_id")String jobRequestId);

    /**
     * The Gson converter writes the JsonObject body exactly as the caller built it.
     */
    @PATCH("/api/v1/auto_match/accept_reject_job_request")
    Call<Object> acceptRejectJobRequest(@Header("Authorization")String authToken, @Body JsonObject jobRequestJsonObj);

    @PATCH("api/v1/users/{id}")
    Call<User> updateUser(@Header("Authorization")String authToken, @Path("id") String id, @Body Map<String, Object> userParams);

    @PATCH("api/v1/jobs/{id}/change_job_event")
    Call<JobModel> changeJobEvent(@Header("Authorization")String authToken, @Path("id") String id, @Body JsonObject jobEventParams);

    /**
     * All three values travel as query parameters on a bodyless PATCH.
     */
    @PATCH("api/v1/users/add_push_notification_identity")
    Call<UserModel> addPushNotificationIdentity(@Header("Authorization")String authToken, @Query("user_id") String userId, @Query("push_notification_identity") String pushNotificationIdentity, @Query("os_type") String osType);

    /**
     * distance is sent as a string, so the caller chooses its format and units.
     */
    @POST("/api/v1/notifications/notify_drivers_location_customer")
    Call<Object> notifyDriversLocationCustomer(@Header("Authorization")String authToken, @Query("job_id") String jobId, @Query("distance") String distance, @Query("event_status")String eventStatus);

    @PATCH("/api/v1/jobs/{job_id}/location_tracking")
    Call<Object> sendLocationTracking(@Header("Authorization")String authToken, @Path("job_id") String jobId, @Body JsonObject params);

    /**
     * The relative path resolves against whichever base URL the Retrofit instance was built with;
     * RetrofitClients.getSlackInstance uses AppUrls.reportUrl.
     */
    @POST("services/YOUR_WORKSPACE_ID/YOUR_CHANNEL_ID/YOUR_WEBHOOK_TOKEN")
    Call<Object> sendSlackMessage(@Body JsonObject params);

    @POST("/api/v1/users/error_report_data")
    Call<Object> sendErrorReport(@Header("Authorization")String authToken, @Body JsonObject errorData);


}
