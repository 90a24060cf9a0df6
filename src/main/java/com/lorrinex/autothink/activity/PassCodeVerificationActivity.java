package com.lorrinex.autothink.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.listener.SelectionListener;
import com.lorrinex.autothink.listener.StatusListener;
import com.lorrinex.autothink.model.Environment;
import com.lorrinex.autothink.model.PassCodeVerificationModel;
import com.lorrinex.autothink.model.PasscodeVerificationResponseModel;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.model.User;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.receiver.SmsRetrieverReceiver;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.view.OtpTextView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This class is for on entering the OTP for mobile number and to setup profile Information.
 */
public class PassCodeVerificationActivity extends BaseActivity implements View.OnClickListener, ApiCallback, SelectionListener, StatusListener {

    private static final String TAG = PassCodeVerificationActivity.class.getSimpleName();
    private OtpTextView otpView;
    private TextView timerText, sentToText, reEnterNumberText;
    private Button verifyButton, resendButton;
    private CountDownTimer resendTimer;
    private Toolbar toolbar;
    private TimedCallback apiHelper;
    private PrefsStore prefsStore;
    private String mobileNumber, enteredOtp, deviceToken;
    private SmsRetrieverReceiver smsReceiver;
    private Environment environment;

    /**
     * Cancels the resend timer if it is running.
     */
    private void cancelResendTimer() {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    /**
     * Reads the Intent, binds the views and prepares the API helper.
     */
    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, "Verification Code");
        // The mobile number must come in the Intent extras. The screen throws when the extras are
        // missing.
        mobileNumber = getIntent().getExtras().getString("key_pref_mobile_number");
        otpView = findViewById(R.id.et_otp);
        timerText = findViewById(R.id.tv_timer);
        sentToText = findViewById(R.id.tv_sent_to_mobile_number);
        // Every "number" in the hint text is swapped for the real mobile number. This uses
        // replaceAll, so the pattern is a regex.
        String sentMsg = getResString(R.string.one_time_password_hint).replaceAll("number", mobileNumber);
        sentToText.setText(sentMsg);
        verifyButton = findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(this);
        resendButton = findViewById(R.id.btn_resend_code);
        resendButton.setOnClickListener(this);
        reEnterNumberText = findViewById(R.id.tv_re_enter_number);
        reEnterNumberText.setOnClickListener(this);
        // The environment is required, and its protocol plus base URL set the API service used on
        // this screen.
        environment = (Environment) getIntent().getSerializableExtra("dealer_ship");
        initApiService(String.format("%s%s", environment.getProtocol(), environment.getBaseUrl()));
        prefsStore = new PrefsStore(getApplicationContext(), getPackageName());
        apiHelper = new TimedCallback(this, helper);
        deviceToken = AppUtils.getDeviceToken(this);
        otpView.setOtpListener(this);
        // Starts the SMS retriever, so an incoming OTP message can reach SmsRetrieverReceiver.
        startSmsRetriever();
    }

    /**
     * This Method is to checking whether the entered OTP size are equal to 6.
     *
     * @return true if the entered OTP has 6 characters.
     */
    private boolean isOtpComplete() {
        // The OTP must be exactly 6 characters. This throws if enteredOtp is still null.
        return !enteredOtp.isEmpty() && enteredOtp.length() == 6;
    }

    /**
     * Method to register SMS receiver.
     */
    private void registerSmsReceiver() {
        IntentFilter filter = new IntentFilter();
        // This is the broadcast action sent by the Play services SMS retriever when it catches a
        // matching message.
        filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        smsReceiver = new SmsRetrieverReceiver(this);
        registerReceiver(smsReceiver, filter);
    }

    /**
     * Stores the selected environment's URL and client credentials, then opens the location permission screen.
     */
    private void saveEnvironmentAndSession() {


        String url = String.format("%s%s", environment.getProtocol(), environment.getBaseUrl());
        session.setBaseUrl(url);
        session.setClientId(environment.getClientId());
        session.setClientSecret(environment.getClientSecret());
        session.setServiceProviderName(environment.getShortName());
        AppUrls.apiBaseUrl = url;
        AppUrls.StagingConfig.clientId = environment.getClientId();
        AppUrls.StagingConfig.clientSecret = environment.getClientSecret();
        // Token refreshes send these; App fills them from the session on later starts.
        AppUrls.Credentials.clientId = environment.getClientId();
        AppUrls.Credentials.clientSecret = environment.getClientSecret();

        // Navigation starts before the theme colour is reset, and the activity finishes inside it.
        goToLocationPermission();

        AppColors.resetThemeColors();

    }

    /**
     * This method is to navigate LocationPermissionActivity.
     */
    private void goToLocationPermission() {
        cancelResendTimer();
        // Marks the device as registered, so later launches can skip this flow.
        prefsStore.putBoolean("key_pref_is_registered", true);
        Intent goToLocation = new Intent(this, LocationPermissionActivity.class);
        // Clears the back stack, so going back cannot return to the OTP screen.
        goToLocation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(goToLocation);
        finish();
    }

    /**
     * Unregister  Sms receiver.
     */
    private void unregisterSmsReceiver() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // and that is ignored here.
            unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Disables the resend button and starts the resend countdown.
     */
    private void startResendCooldown() {
        // Resend stays disabled for 30 seconds. The onFinish of startResendTimer enables it again.
        resendButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
        resendButton.setEnabled(false);
        resendButton.setClickable(false);
        timerText.setVisibility(View.VISIBLE);
        // The timer text is set right away, so "00:30" shows before the first tick.
        timerText.setText(formatCountdown(30000L));
        startResendTimer(30000L);
    }

    /**
     * Method to call verify the otp by passing request params to API.
     */
    private void verifyOtp() {
        callApi(apiService.verifyOtp(buildVerifyParams(mobileNumber, enteredOtp)), apiHelper, "verify_otp");
    }

    /**
     * Method to call send the otp by passing request params to API.
     */
    private void resendVerificationCode(String mobileNumber) {
        callApi(apiService.sendVerificationCode(AppUtils.buildSendParams(mobileNumber, deviceToken)), apiHelper, "send_verification_code");
    }

    /**
     * Starts the SMS retriever so the OTP can be read automatically.
     */
    public void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Both callbacks go to empty handlers, so the result of starting the retriever
                // does not change the screen.
                onSmsRetrieverStarted(aVoid);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onDone();
            }
        });
    }

    /**
     * This method is used for handling click events
     *
     * @param v which view is clicking.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_verify) {
            enteredOtp = otpView.getOTP();
            if (isOtpComplete()) {
                verifyOtp();
            } else {
                Toast.makeText(PassCodeVerificationActivity.this, getString(R.string.otp_error_message), Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == R.id.btn_resend_code) {
            // Resend is skipped when no number came in the Intent.
            if (mobileNumber != null) {
                resendVerificationCode(mobileNumber);
            }
        } else if (viewId == R.id.tv_re_enter_number) {
            onBackPressed();
        }
    }

    /**
     * On Create method of PassCodeVerificationActivity
     *
     * @param savedInstanceState saved state of the instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_code_verification);
        setupViews();
        // The first OTP is taken as already sent, so resend starts locked for 30 seconds. Before
        // the first tick the timer text keeps its layout value.
        startResendTimer(30000L);
    }

    /**
     * On Destroy method of PassCodeVerificationActivity
     */
    @Override
    protected void onDestroy() {
        // Cancels the countdown so it stops updating views after the activity is destroyed.
        cancelResendTimer();
        super.onDestroy();
    }

    /**
     * onStart method of PassCodeVerificationActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is only registered while the screen is visible. It is paired with onStop.
        registerSmsReceiver();
    }

    /**
     * onStop method of PassCodeVerificationActivity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterSmsReceiver();
    }

    /**
     * Receives the entered OTP and verifies it when it is complete.
     *
     * @param code the entered OTP.
     */

    @Override
    public void onSelected(String code) {
        enteredOtp = code;
        // This is called by the OTP view. An incomplete code shows the error toast instead of
        // sending a request.
        if (isOtpComplete()) {
            verifyOtp();
        } else {
            Toast.makeText(PassCodeVerificationActivity.this, getString(R.string.otp_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the OTP field from the received message text.
     *
     * @param msg received message; the OTP is its second word.
     */

    @Override
    public void onMessage(String msg) {
        if (msg != null && !msg.isEmpty()) {
            // The OTP is taken as the second word of the message, split on single spaces. A
            // message with only one word throws ArrayIndexOutOfBoundsException.
            String number = msg.split(" ")[1];
            otpView.setOTP(number);
        }
    }

    /**
     * This method is to converting InMillis to time.
     *
     * @param millis Input to convert
     */
    private String formatCountdown(long millis) {
        // For example, 30000 ms gives 30 seconds, 0 hours and 0 minutes, which prints "00:30".
        // Hours are dropped from the output.
        int seconds = (int) millis / 1000;
        int hours = seconds / (60 * 60);
        int minutes = (seconds / 60) - (hours * 60);
        seconds = seconds - (hours * 60 * 60) - (minutes * 60);
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * This method used for on successful response getting from server
     *
     * @param call     its retrofit call interface
     * @param response whose response has to be got
     * @param actionId unique id for the api call
     */
    @Override
    public void onResponse(Call call, Response response, String actionId) {
        dismissProgressDialog();
        if (response.isSuccessful()) {
            if (actionId.equalsIgnoreCase("send_verification_code")) {
                // Each successful resend starts a new 30 second lock.
                startResendCooldown();
            } else if (actionId.equalsIgnoreCase("verify_otp")) {
                PasscodeVerificationResponseModel responseModel = (PasscodeVerificationResponseModel) response.body();
                // The session is stored before navigating. If the body holds no token, the user
                // still moves on.
                saveUserSession(responseModel);
                saveEnvironmentAndSession();
            }
        } else {
            try {
                String errorMessage = response.errorBody().string();
                helper.logApiError(call, response.code(), null, errorMessage, false);
                showApiError(errorMessage, response.code());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {

    }

    /**
     * Builds the request parameters for verifying the OTP.
     *
     * @param mobileNumber the mobile number the OTP was sent to.
     * @param otp          the entered OTP.
     */
    private Map<String, String> buildVerifyParams(String mobileNumber, String otp) {
        Map<String, String> map = new HashMap<>();
        map.put("client_id", AppUrls.StagingConfig.clientId);
        map.put("client_secret", AppUrls.StagingConfig.clientSecret);
        map.put("mobile_number", mobileNumber);
        map.put("otp", otp);
        map.put("os_version", AppUtils.getOsVersion());
        map.put("os_type", AppUtils.getOsType());
        map.put("device_name", AppUtils.getDeviceName());
        map.put("device_token", AppUtils.getDeviceToken(this));
        return map;
    }

    /**
     * This method used for when app got failed response from the server error code.
     * @param call       its retrofit call interface
     * @param t          For getting the exception
     * @param actionType unique id for the api call
     */

    @Override
    public void onFailure(Call call, Throwable t, String actionType) {
        dismissProgressDialog();
        helper.logApiError(call, 0, t, null, true);
        // The toast is skipped while finishing, since the screen is going away.
        if (!isFinishing()) {
            Toast.makeText(getApplicationContext(), getResString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method is to start resend OTP timer and run until the timer equal to 0.
     *
     * @param time Default timer to run.
     */
    private void startResendTimer(long time) {
        // Any running timer is cancelled first, so only one countdown updates the text.
        cancelResendTimer();
        resendTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String timeFormat = formatCountdown(millisUntilFinished);
                timerText.setText(timeFormat);
            }

            @Override
            public void onFinish() {
                timerText.setVisibility(View.GONE);
                resendButton.setEnabled(true);
                resendButton.setClickable(true);
                resendButton.setTextColor(getResources().getColor(R.color.black));
            }
        }.start();
    }

    public void onSmsRetrieverStarted(Void aVoid) {
    }

    @Override
    public void onDone() {

    }

    /**
     * Method to save user details into prefs.
     *
     * @param responseModel Model class to get the parameters.
     */
    private void saveUserSession(PasscodeVerificationResponseModel responseModel) {
        if (responseModel != null) {
            List<PassCodeVerificationModel> passCodeVerificationModels = responseModel.getAuthTokensList();
            if (passCodeVerificationModels != null && passCodeVerificationModels.size() > 0) {
                // Only the first auth token entry is used.
                PassCodeVerificationModel passCodeVerificationModel = responseModel.getAuthTokensList().get(0);
                if (passCodeVerificationModel != null) {
                    TokenModel tokenModel = passCodeVerificationModel.getToken();
                    if (tokenModel != null) {
                        session.setMobileNumber(mobileNumber);
                        // The stored auth value is the token type and access token joined by a
                        // space, for example "Bearer abc".
                        session.setAccessToken(tokenModel.getTokenType() + " " + tokenModel.getAccessToken());
                        session.setRefreshToken(tokenModel.getRefreshToken());
                        session.setUserId(tokenModel.getUserId());
                        User user = passCodeVerificationModel.getUser();
                        if (user != null) {
                            user.setUserId(tokenModel.getUserId());
                            session.setCurrentUser(user);
                            session.setFcmToken(user.getPushNotificationToken());
                            StringBuilder fullName = new StringBuilder();
                            if (!TextUtils.isEmpty(user.getFirstName())) {
                                fullName.append(user.getFirstName());
                            }
                            if (!TextUtils.isEmpty(user.getLastName())) {
                                // When there is no first name, the full name starts with a space.
                                fullName.append(" " + user.getLastName());
                            }
                            session.setUserName(fullName.toString());
                            session.setSignedIn(user.isSignIn());
                        }
                    }
                }
            }
        }
    }

    @Override
    void onNewJobAllocated() {

    }

    @Override
    public void onCleared() {

    }

}
