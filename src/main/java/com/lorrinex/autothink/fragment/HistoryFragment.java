/*
 * Shows the completed jobs for one chosen day in a list and lets the user change the day with a
 * date picker. bindViews starts from the current day, and each date change runs syncSelectedDate
 * and then updateDateViews. That shows the date and has the host HistoryActivity send the jobs
 * request with this fragment's TimedCallback. Replies come back to onResume's neighbours
 * onResponse or onFailure: a success fills the list, a 401 triggers a token refresh through the
 * same callback followed by a reload, and a failed refresh logs the user out. Tapping a row opens
 * JobTrackingActivity for that job.
 */
package com.lorrinex.autothink.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.activity.HistoryActivity;
import com.lorrinex.autothink.activity.JobTrackingActivity;
import com.lorrinex.autothink.adapter.JobListAdapter;
import com.lorrinex.autothink.data.DateRangeValidator;
import com.lorrinex.autothink.listener.RecyclerTouchListener;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.JobsResponse;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.DateUtils;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class HistoryFragment extends BaseFragment implements ApiCallback, View.OnClickListener {
    private RelativeLayout calendarLayout;
    private TextView dateText, noDataText;
    private RecyclerView recyclerView;
    /**
     * The adapter is built on this same list, so a tapped position indexes the job shown in that
     * row.
     */
    private List<Job> jobs;
    private JobListAdapter adapter;
    private Date selectedDate;
    private TimedCallback requestCallback;
    /**
     * The tag of the request that last got a 401, read after a successful token refresh to decide
     * whether to reload.
     */
    private String lastRequestTag;
    /**
     * The selected day as epoch milliseconds. selectedDate is derived from it by syncSelectedDate,
     * so the two must be updated together.
     */
    private long selectedMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_calendar) {
            showDatePicker();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        bindViews(view);
        return view;
    }

    private void updateDateViews() {
        // Both the label and the request date come from selectedDate, so syncSelectedDate must run
        // first whenever selectedMillis changes.
        dateText.setText(DateUtils.formatDayMonthYear(selectedDate));
        loadJobs(DateUtils.formatDate(selectedDate));
    }

    private void showDatePicker() {
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        builder.setTheme(R.style.DatePickerDialogTheme);
        // The picker opens on the current selection, and DateRangeValidator decides which days can
        // be picked.
        builder.setSelection(selectedMillis);
        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
        constraintsBuilder.setValidator(new DateRangeValidator());
        builder.setCalendarConstraints(constraintsBuilder.build());
        MaterialDatePicker<Long> picker = builder.build();
        picker.show(getParentFragmentManager(), picker.toString());
        // The picker returns the picked day's midnight in UTC; the device's offset is taken off so
        // the same day is formatted in the device time zone. The date is synced first because
        // updateDateViews formats and requests using selectedDate.
        picker.addOnPositiveButtonClickListener(selection -> {
            // Example: in a zone at UTC+5:30 the offset is 19,800,000 ms, so a pick returned as
            // 00:00 UTC becomes 18:30 UTC the day before, which is 00:00 local time on the picked
            // day.
            selectedMillis = selection - TimeZone.getDefault().getOffset(selection);
            syncSelectedDate();
            updateDateViews();
        });
    }

    private void bindViews(View view) {
        calendarLayout = view.findViewById(R.id.rl_calendar);
        calendarLayout.setOnClickListener(this);
        dateText = view.findViewById(R.id.tv_date);
        noDataText = view.findViewById(R.id.tv_no_data_found);
        noDataText.setText(getResourceString(R.string.no_completed_jobs_msg));
        recyclerView = view.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                // The job is stored under the key bundle_service_obj, which the opened activity
                // must read with the same key.
                bundle.putSerializable("bundle_service_obj", jobs.get(position));
                Intent intent = new Intent(getActivity(), JobTrackingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // The callback must exist before updateDateViews runs, because that call starts a request
        // that reports back through it.
        requestCallback = new TimedCallback(this, errorHandler);
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        // The first load uses the current moment rather than midnight; the formatted date still
        // names today.
        selectedMillis = currentCalendar.getTimeInMillis();
        syncSelectedDate();
        updateDateViews();
    }

    private void loadJobs(String date) {
        Call<JobsResponse> call =
                apiService.getCompletedJobs(userSession.getAccessToken(), userSession
                        .getUserId(), date, 30);
        ((HistoryActivity) getActivity()).callApi(call, requestCallback, "user_completed_appointments");
    }

    @Override
    public void onResponse(Call call, Response response, String apiTag) {
        // The progress dialog is dismissed before anything else in both callbacks, whatever the
        // outcome.
        if (getActivity() != null) {
            ((HistoryActivity) getActivity()).dismissProgressDialog();
        }

        if (response.isSuccessful()) {
            if (apiTag.equals("user_completed_appointments")) {
                JobsResponse jobsResponse = (JobsResponse) response.body();
                // An empty list still takes the list branch and shows an empty list; only a null
                // job list shows the no-data text.
                jobs = jobsResponse.getJobList();

                if (jobs != null) {
                    noDataText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter = new JobListAdapter(getContext(), jobs);
                    recyclerView.setAdapter(adapter);

                } else {
                    // Show error view indicating to user no jobs assigned to user
                    noDataText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            } else if (apiTag.equals("refresh_token")) {
                // The new token is saved before any retry, so updateDateViews sends the jobs
                // request only after the token is stored.
                AppUtils.saveToken((TokenModel) response.body(), getContext());
                // After a token refresh, jobs are reloaded only when the recorded failed tag
                // equals "user_completed_appointments", the tag of this fragment's job request.
                if (lastRequestTag.equals("user_completed_appointments")) {
                    updateDateViews();
                }
            }
        } else if (response.code() == 401 && getActivity() != null) {
            // A 401 on the refresh call itself means the session cannot be renewed, so the user is
            // logged out. Any other 401 records the tag and tries a token refresh first. Once
            // detached, it takes the error branch.
            if (apiTag.equalsIgnoreCase("refresh_token")) {
                // Logout user
                AppUtils.clearSession(getContext());
                ((HistoryActivity) getActivity()).logout();
            } else {
                lastRequestTag = apiTag;
                ((HistoryActivity) getActivity()).refreshToken(getContext(), requestCallback);
            }
        } else if (apiTag.equalsIgnoreCase("refresh_token") && response.code() == 400 && getActivity() != null) {
            AppUtils.clearSession(getContext());
            ((HistoryActivity) getActivity()).logout();
        } else {
            try {
                // If reading the error body throws, the IOException skips both the view changes
                // and the log call, and only the stack trace is printed.
                String errorBody = response.errorBody().string();
                noDataText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                errorHandler.logApiError(call, response.code(), null, errorBody, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String tag) {
        if (getActivity() != null) {
            ((HistoryActivity) getActivity()).dismissProgressDialog();
        }
        // A failure with no HTTP response is logged with code 0 and the throwable.
        errorHandler.logApiError(call, 0, t, null, true);
        // The toast needs a context, so it is skipped once the fragment is detached.
        if (getContext() != null)
            Toast.makeText(getContext(), getResourceString(R.string.err_request_cannot_be_processed),
                    Toast.LENGTH_SHORT).show();
    }

    private void syncSelectedDate() {
        // Turns selectedMillis into a Date. The time zone does not change the instant, only how
        // the calendar would read its fields.
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        currentCalendar.setTimeInMillis(selectedMillis);
        selectedDate = currentCalendar.getTime();
    }
}
