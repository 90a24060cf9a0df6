/*
 * Fragment that lists the user's jobs vertically and opens the tracking screen when a job with
 * status "InProgress" is tapped. The first time it becomes visible, it builds a jobs request and
 * hands it to the host HistoryActivity; that activity must be the attached one, because every call
 * casts to it. Results come back through requestCallback into onResponse or onFailure, keyed by a
 * tag. A 401 saves the tag, asks the activity to refresh the token, and on a successful refresh
 * replays the jobs request. A failed refresh clears the session and logs out, and other errors
 * show the empty-state text.
 */
package com.lorrinex.autothink.fragment;

import android.widget.Toast;

public class UpcomingJobsFragment extends com.lorrinex.autothink.fragment.BaseFragment implements com.lorrinex.autothink.network.ApiCallback {

    /**
     * This flag is static, so it is shared by every instance in the process. Once set, later
     * visible fragments do not request again, and nothing shown here resets it.
     */
    public static boolean dataRequested;

    private java.util.List<com.lorrinex.autothink.model.Job> jobs;
    private androidx.recyclerview.widget.RecyclerView recyclerView;
    private com.lorrinex.autothink.adapter.JobListAdapter adapter;
    private android.widget.TextView noDataText;
    /**
     * Built in initViews. Responses for both the jobs request and the token refresh arrive through
     * it.
     */
    private com.lorrinex.autothink.network.TimedCallback requestCallback;
    /**
     * Tag of the request that got a 401, kept so the refresh response can decide whether to replay
     * it.
     */
    private String pendingRequestTag;

    private void initViews(android.view.View view) {
        noDataText = view.findViewById(com.lorrinex.autothink.R.id.tv_no_data_found);
        noDataText.setText(getResourceString(com.lorrinex.autothink.R.string.no_pending_jobs_msg));
        recyclerView = view.findViewById(com.lorrinex.autothink.R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        androidx.recyclerview.widget.LinearLayoutManager linearLayoutManager = new androidx.recyclerview.widget.LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(androidx.recyclerview.widget.LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnItemTouchListener(new com.lorrinex.autothink.listener.RecyclerTouchListener(getContext(), recyclerView, new com.lorrinex.autothink.listener.RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(android.view.View view, int position) {
                // Only an exact, case-sensitive "InProgress" status opens tracking; taps on other
                // jobs do nothing.
                if (jobs.get(position).getStatus().equals("InProgress")) {
                    android.os.Bundle mBundle = new android.os.Bundle();
                    // The whole Job is passed as a Serializable under the key
                    // "bundle_service_obj".
                    mBundle.putSerializable("bundle_service_obj", jobs.get(position));
                    android.content.Intent intent = new android.content.Intent(getActivity(), com.lorrinex.autothink.activity.JobTrackingActivity.class);
                    intent.putExtras(mBundle);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(android.view.View view, int position) {
            }

        }));
        requestCallback = new com.lorrinex.autothink.network.TimedCallback(UpcomingJobsFragment.this, errorHandler);
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requests only on the first time the fragment becomes visible. Setting the flag before
        // loading stops repeated visibility changes from sending duplicate requests.
        if (isVisibleToUser && !dataRequested) {
            dataRequested = true;
            loadJobs();
        }
    }

    public void loadJobs() {
        // Sends the access token, the user id and the literal 20 as they are. The tag
        // "user_appointments" routes the result to the first switch case.
        retrofit2.Call<com.lorrinex.autothink.model.JobsResponse> call = apiService.getJobs(userSession.getAccessToken(),
                userSession.getUserId(), 20);
        ((com.lorrinex.autothink.activity.HistoryActivity) getActivity()).callApi(call, requestCallback, "user_appointments");
    }

    @androidx.annotation.Nullable
    @Override
    public android.view.View onCreateView(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup container, @androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(com.lorrinex.autothink.R.layout.fragment_up_coming, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResponse(retrofit2.Call call, retrofit2.Response response, String tag) {
        // The progress dialog belongs to the activity, so it is dismissed only while the fragment
        // is attached.
        if (getActivity() != null)
            ((com.lorrinex.autothink.activity.HistoryActivity) getActivity()).dismissProgressDialog();
        if (response.isSuccessful()) {
            switch (tag) {
                case "user_appointments":
                    jobs = ((com.lorrinex.autothink.model.JobsResponse) response.body()).getJobList();
                    if (jobs != null) {
                        // A non-null list, even an empty one, goes to the adapter. Only a null
                        // list shows the no-data text.
                        adapter = new com.lorrinex.autothink.adapter.JobListAdapter(getContext(), jobs);
                        recyclerView.setAdapter(adapter);
                    } else {
                        showEmptyState();
                    }
                    break;
                case "refresh_token":
                    // Stores the new token before replaying, so loadJobs reads the refreshed
                    // access token from userSession.
                    com.lorrinex.autothink.util.AppUtils.saveToken((com.lorrinex.autothink.model.TokenModel) response.body(), getContext());
                    // The original request is replayed only when the saved tag equals
                    // "user_appointments"; any other pending tag is not retried here.
                    if (pendingRequestTag.equals("user_appointments")) loadJobs();
                    break;
            }
        } else if (response.code() == 401 && getActivity() != null) {
            // A 401 on the refresh call itself means the session cannot be renewed, so local user
            // data is cleared and the user is logged out. Once detached, it takes the error branch.
            if (tag.equalsIgnoreCase("refresh_token")) {
                com.lorrinex.autothink.util.AppUtils.clearSession(getContext());
                ((com.lorrinex.autothink.activity.HistoryActivity) getActivity()).logout();
            } else {
                // The refresh result returns through requestCallback; a successful "refresh_token"
                // response then replays the saved tag.
                pendingRequestTag = tag;
                ((com.lorrinex.autothink.activity.HistoryActivity) getActivity()).refreshToken(getContext(), requestCallback);
            }
        } else if (tag.equalsIgnoreCase("refresh_token") && response.code() == 400 && getActivity() != null) {
            // A 400 on the refresh call also ends the session. A 400 on any other tag falls
            // through to the error branch below.
            com.lorrinex.autothink.util.AppUtils.clearSession(getContext());
            ((com.lorrinex.autothink.activity.HistoryActivity) getActivity()).logout();
        } else {
            try {
                // The error body is read first. A read failure skips both the empty state and the
                // logging and only prints the stack trace.
                String errorBody = response.errorBody().string();
                showEmptyState();
                // For example, a 404 on "user_appointments" shows the empty state but is not
                // logged, while a 500 on it, or a 404 on any other tag, is logged as well.
                if (response.code() == 404 && tag.equals("user_appointments")) {
                    // an empty job list is not reported as an error
                } else
                    errorHandler.logApiError(call, response.code(), null, errorBody, false);
            } catch (java.io.IOException exception) {
                exception.printStackTrace();
            }

        }
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable t, String tag) {
        if (getActivity() != null)
            ((com.lorrinex.autothink.activity.HistoryActivity) getActivity()).dismissProgressDialog();
        // Network failures are logged with code 0 and the throwable in place of a response.
        errorHandler.logApiError(call, 0, t, null, true);
        // The toast needs a context, so it is skipped once the fragment is detached.
        if (getContext() != null)
            android.widget.Toast.makeText(getContext(), getResourceString(com.lorrinex.autothink.R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
    }

    private void showEmptyState() {
        // Hides the list and shows the no-data text. Nothing shown switches them back, so a later
        // successful load sets the adapter on a hidden list.
        noDataText.setVisibility(android.view.View.VISIBLE);
        recyclerView.setVisibility(android.view.View.GONE);
    }
}
