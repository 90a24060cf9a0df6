/*
 * The first screen of a new driver, and where logout lands. The driver enters a mobile number and
 * picks an environment from the bundled settings asset; an empty or short number is refused with
 * a message. Otherwise the verification code is requested from that environment's server and
 * PassCodeVerificationActivity is opened with the number (key_pref_mobile_number) and the chosen
 * environment (dealer_ship). The terms link opens WebPageActivity.
 */
package com.lorrinex.autothink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorrinex.autothink.App;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.model.Environment;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, ApiCallback {

    private static final int MIN_NUMBER_LENGTH = 10;

    private EditText mobileNumberText;
    private Spinner environmentSpinner;
    private List<Environment> environments = new ArrayList<>();
    private String mobileNumber;
    private Environment environment;

    /**
     * Lists the environments of the bundled settings asset (App.readEnvironments).
     */
    private void loadEnvironments() {
        try {
            environments = App.readEnvironments(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<String> names = new ArrayList<>();
        for (Environment item : environments) {
            names.add(item.getName());
        }
        environmentSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mobileNumberText = findViewById(R.id.et_mobile_number);
        environmentSpinner = findViewById(R.id.sp_environment);
        findViewById(R.id.btn_send_code).setOnClickListener(this);
        findViewById(R.id.tv_terms).setOnClickListener(this);
        loadEnvironments();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_code) {
            mobileNumber = mobileNumberText.getText().toString().trim();
            if (mobileNumber.length() < MIN_NUMBER_LENGTH) {
                Toast.makeText(this, getString(R.string.mobile_number_error), Toast.LENGTH_SHORT).show();
                return;
            }
            environment = environments.get(environmentSpinner.getSelectedItemPosition());
            // The code check (PassCodeVerificationActivity.buildVerifyParams) sends these as the client.
            AppUrls.StagingConfig.clientId = environment.getClientId();
            AppUrls.StagingConfig.clientSecret = environment.getClientSecret();
            initApiService(String.format("%s%s", environment.getProtocol(), environment.getBaseUrl()));
            callApi(apiService.sendVerificationCode(AppUtils.buildSendParams(mobileNumber, AppUtils.getDeviceToken(this))),
                    new TimedCallback(this, helper), "send_verification_code");
        } else if (v.getId() == R.id.tv_terms) {
            // The terms page needs no extras: WebPageActivity loads its fixed address.
            startActivity(new Intent(this, WebPageActivity.class));
        }
    }

    @Override
    public void onResponse(Call call, Response response, String tag) {
        dismissProgressDialog();
        if (response.isSuccessful()) {
            Intent intent = new Intent(this, PassCodeVerificationActivity.class);
            intent.putExtra("key_pref_mobile_number", mobileNumber);
            intent.putExtra("dealer_ship", environment);
            startActivity(intent);
        } else {
            try {
                showApiError(response.errorBody().string(), response.code());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String tag) {
        dismissProgressDialog();
        if (!isFinishing()) {
            Toast.makeText(this, getString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
    }

    @Override
    void onNewJobAllocated() {
    }
}
