package com.lorrinex.autothink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The job step that asks the driver to check the vehicle's mileage, colour and year. The home
 * screen passes the whole job (key_pref_job_object) and the event code (key_pref_event_code);
 * the fields start with the job's current values. Update sends the values with the job id to
 * update_vehicle_details and, once the server accepts them, returns RESULT_OK with
 * key_pref_event_code, key_pref_job_id (taken from the job) and photos_count 0, so the home screen
 * submits the event (the values ride along as below). Cancel or back returns RESULT_CANCELED with the values as typed under
 * vehicle_mileage, vehicle_color and vehicle_year; the home screen keeps the non-empty ones in
 * its copy of the job, so they are shown again next time. A 401 refreshes the token and sends
 * again; a refused refresh logs out.
 */
public class UpdateVehicleInfoActivity extends BaseActivity implements View.OnClickListener, ApiCallback {

    private static final String TAG_UPDATE_VEHICLE = "update_vehicle_details";
    private static final String TAG_REFRESH_TOKEN = "refresh_token";

    private TimedCallback apiHelper;
    private EditText mileageInput, colorInput, yearInput;
    private String jobId, eventCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_vehicle_info);
        initViews();
        registerJobReceiver();
    }

    private void initViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getResString(R.string.capture_vehicle_title));
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();

        mileageInput = findViewById(R.id.et_vehicle_mileage);
        colorInput = findViewById(R.id.et_vehicle_color);
        yearInput = findViewById(R.id.et_vehicle_year);
        TextView vehicleNameText = findViewById(R.id.tv_vehicle_name);
        Button updateButton = findViewById(R.id.btn_update_vehicle);
        updateButton.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.btn_cancel_vehicle);
        cancelButton.setOnClickListener(this);

        Intent intent = getIntent();
        eventCode = intent.getStringExtra("key_pref_event_code");
        Job job = (Job) intent.getSerializableExtra("key_pref_job_object");
        if (job != null) {
            jobId = job.getId();
            mileageInput.setText(emptyIfNull(job.getVehicleMileage()));
            colorInput.setText(emptyIfNull(job.getVehicleColor()));
            yearInput.setText(emptyIfNull(job.getVehicleYear()));
            // "make - model", or whichever of the two is known.
            String make = emptyIfNull(job.getVehicleMake());
            String model = emptyIfNull(job.getVehicleModel());
            String name = !make.isEmpty() && !model.isEmpty() ? make + " - " + model : make + model;
            vehicleNameText.setText(name);
            vehicleNameText.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            vehicleNameText.setVisibility(View.GONE);
        }
        apiHelper = new TimedCallback(this, helper);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_update_vehicle) {
            submitVehicleDetails();
        } else if (viewId == R.id.btn_cancel_vehicle) {
            onBackPressed();
        }
    }

    /**
     * Sends the values as typed; the server's answer refuses a bad one.
     */
    private void submitVehicleDetails() {
        hideKeyboard(getCurrentFocus());
        String mileage = text(mileageInput);
        String color = text(colorInput);
        String year = text(yearInput);
        callApi(apiService.updateVehicleDetails(session.getAccessToken(), buildVehicleParams(mileage, color, year)),
                apiHelper, TAG_UPDATE_VEHICLE);
    }

    /**
     * The job id plus the non-empty values, under the job's own field names.
     */
    private Map<String, String> buildVehicleParams(String mileage, String color, String year) {
        Map<String, String> params = new HashMap<>();
        params.put("job_id", jobId);
        if (!mileage.isEmpty()) {
            params.put("vehicle_mileage", mileage);
        }
        if (!color.isEmpty()) {
            params.put("vehicle_color", color);
        }
        if (!year.isEmpty()) {
            params.put("vehicle_year", year);
        }
        return params;
    }

    private static String text(EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * The result both outcomes carry: the step's ids for the home screen and the typed values.
     */
    private Intent buildResult() {
        Intent data = new Intent();
        data.putExtra("key_pref_event_code", eventCode);
        data.putExtra("key_pref_job_id", jobId);
        data.putExtra("photos_count", 0);
        data.putExtra("vehicle_mileage", text(mileageInput));
        data.putExtra("vehicle_color", text(colorInput));
        data.putExtra("vehicle_year", text(yearInput));
        return data;
    }

    @Override
    public void onResponse(Call call, Response response, String tag) {
        dismissProgressDialog();
        if (response.isSuccessful()) {
            if (TAG_UPDATE_VEHICLE.equals(tag)) {
                setResult(RESULT_OK, buildResult());
                finish();
            } else if (TAG_REFRESH_TOKEN.equalsIgnoreCase(tag)) {
                // The only call made here is the update, so that is what is sent again.
                AppUtils.saveToken((TokenModel) response.body(), this);
                submitVehicleDetails();
            }
        } else if (response.code() == 401) {
            if (TAG_REFRESH_TOKEN.equalsIgnoreCase(tag)) {
                AppUtils.clearSession(this);
                logout();
            } else {
                refreshToken(this, apiHelper);
            }
        } else if (TAG_REFRESH_TOKEN.equalsIgnoreCase(tag) && response.code() == 400) {
            AppUtils.clearSession(this);
            logout();
        } else {
            try {
                String errorMessage = response.errorBody().string();
                showApiError(errorMessage, response.code());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String tag) {
        dismissProgressDialog();
        Toast.makeText(this, getResString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, buildResult());
        super.onBackPressed();
    }

    /**
     * Closes the screen when the deleted job is the running one, as the other job screens do.
     */
    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        if (!TextUtils.isEmpty(deletedJobId) && !TextUtils.isEmpty(runningJobId)
                && deletedJobId.equals(runningJobId)) {
            finish();
        }
    }

    @Override
    void onNewJobAllocated() {

    }
}
