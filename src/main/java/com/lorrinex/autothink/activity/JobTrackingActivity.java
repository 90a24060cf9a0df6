/*
 * Shows a job's event timeline, built from the Job passed in the intent extras. Recorded history
 * is merged with the event sequence that JobEventManager gives for the job type, between a fixed
 * BEGIN entry and a fixed END entry. onCreate must call setupViews before buildTimeline: that
 * step creates eventConfig, which createTimeLineModel uses, and sets up recyclerView, which
 * receives the adapter. Tapping a completed event that has proof opens PhotosListActivity for that
 * event, and the screen closes if onJobDeleted reports that this job was deleted.
 */
package com.lorrinex.autothink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.adapter.TimeLineAdapter;
import com.lorrinex.autothink.data.JobEventManager;
import com.lorrinex.autothink.listener.RecyclerTouchListener;
import com.lorrinex.autothink.model.Event;
import com.lorrinex.autothink.model.EventStatus;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.JobEvents;
import com.lorrinex.autothink.model.TimeLineModel;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobTrackingActivity extends BaseActivity {

    private final String logTag = JobTrackingActivity.class.getSimpleName();
    private Toolbar toolbar;
    private ArrayList<TimeLineModel> timeLineModels;
    private RecyclerView recyclerView;
    private TimeLineAdapter timeLineAdapter;
    private Job job;
    private JobEventManager eventConfig;
    private String jobId;

    /**
     * Sets up the toolbar, the connection banner, the vertical list and the touch listener, and
     * creates eventConfig; nothing here depends on the job.
     */
    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getResString(R.string.appointment_events));
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        eventConfig = new JobEventManager(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes timeLineModels, the same list handed to the adapter, so the
                // tapped row and the model stay in step.
                TimeLineModel timeLineModel = timeLineModels.get(position);

                if ((!timeLineModel.getEventCode().equals("BEGIN") &&
                        !timeLineModel.getEventCode().equals("END"))) {
                    // Photos open only for events that are completed and whose picsAvailable flag
                    // was set when the model was built.
                    if (timeLineModel.getStatus() == EventStatus.COMPLETED && timeLineModel.isPicsAvailable()) {
                        openEventPhotos(timeLineModel.getEventCode());
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                //Do nothing
            }
        }));
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        // The screen closes only when both ids are non-empty and equal.
        if (!TextUtils.isEmpty(deletedJobId) && !TextUtils.isEmpty(runningJobId)) {
            if (runningJobId.equals(deletedJobId)) {
                finish();
            }
        }
    }

    @Override
    void onNewJobAllocated() {

    }

    private void buildTimeline() {
        // The job comes from the "bundle_service_obj" extra. Without it no adapter is set and the
        // list stays empty.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            job = (Job) bundle.getSerializable("bundle_service_obj");
        }

        timeLineModels = new ArrayList<>();
        if (null != job) {
            jobId = job.getId();
            //add default event
            timeLineModels.add(createTimeLineModel(getResString(R.string.service_start_message), "", "BEGIN", EventStatus.COMPLETED));

            // A "Completed" job lists all of its history and then a completed END. Any other
            // status adds the remaining events from the configured sequence and an inactive END.
            if (job.getStatus().equals("Completed")) {
                addHistoryEvents();
                timeLineModels.add(createTimeLineModel(getResString(R.string.service_end_message), "", "END", EventStatus.COMPLETED));
            } else {
                addRemainingEvents(eventConfig.getEventSequence(job.getJobType()));
                timeLineModels.add(createTimeLineModel(getResString(R.string.service_end_message), "", "END", EventStatus.INACTIVE));
            }
            timeLineAdapter = new TimeLineAdapter(getApplicationContext(), timeLineModels);
            recyclerView.setAdapter(timeLineAdapter);
        }
    }

    private TimeLineModel createTimeLineModel(String message, String date, String eventCode, EventStatus eventStatus) {
        // SSDELY never has photos; for every other code, eventConfig.requiresProof decides.
        boolean picsAvailable = !eventCode.equals("SSDELY") ? eventConfig.requiresProof(eventCode) : false;
        return new TimeLineModel(message, date, eventCode, eventStatus, picsAvailable);
    }

    private void addHistoryEvents() {
        // Adds every history entry as completed. Its event code comes from getEventStatus and its
        // date, a UTC timestamp string, is formatted by DateUtils.parseUtcToLocal.
        for (JobEvents jobEvents : job.getEvents()) {
            timeLineModels.add(createTimeLineModel(jobEvents.getEventMessage(), DateUtils.parseUtcToLocal(jobEvents.getDate()), jobEvents.getEventStatus(), EventStatus.COMPLETED));
        }
    }

    private void openEventPhotos(String eventCode) {
        Intent intent = new Intent(this, PhotosListActivity.class);
        // Fixed extras tell PhotosListActivity which job and event to list; the job id is the one
        // read from the intent.
        intent.putExtra("key_pref_is_pick_up", false);
        intent.putExtra("is_from_upload_details", false);
        intent.putExtra("key_pref_job_id", jobId);
        intent.putExtra("key_pref_event_code", eventCode);
        startActivity(intent);
    }

    /**
     * Adds the history as completed, finds the last history code in the sequence, and adds every
     * later step: the first as ACTIVE and the rest as INACTIVE. For example, with the sequence
     * [A,B,C,D] and history ending in B, the index is 1, so C is ACTIVE and D is INACTIVE. If the
     * last code is not in the sequence, indexOf returns -1 and all steps are added starting from
     * index 0.
     */
    private void addRemainingEvents(String[] orderOfEvents) {
        List<JobEvents> historyEvents = job.getEvents();
        if (null != historyEvents && historyEvents.size() > 0) {
            for (int i = 0; i < historyEvents.size(); i++) {
                JobEvents events = historyEvents.get(i);
                timeLineModels.add(createTimeLineModel(events.getEventMessage(), DateUtils.parseUtcToLocal(events.getDate()), events.getEventStatus(), EventStatus.COMPLETED));
            }
            List<String> eventList = Arrays.asList(orderOfEvents);
            //get Index of last element of history
            int lastEventIndex = eventList.indexOf(historyEvents.get(historyEvents.size() - 1).getEventStatus());

            for (int i = lastEventIndex + 1; i < orderOfEvents.length; i++) {
                Event event = eventConfig.getEvent(orderOfEvents[i]);

                TimeLineModel timeLineModel = i == (lastEventIndex + 1) ?
                        createTimeLineModel(event.getMessage(), "", orderOfEvents[i], EventStatus.ACTIVE) :
                        createTimeLineModel(event.getMessage(), "", orderOfEvents[i], EventStatus.INACTIVE);

                timeLineModels.add(timeLineModel);
            }
        } else {
            // With no history the list is emptied, including the BEGIN entry added earlier, so
            // after the caller appends END only that entry remains.
            timeLineModels.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_tracking);
        // Views and eventConfig must exist before buildTimeline builds the models and sets the
        // adapter.
        setupViews();
        buildTimeline();
        registerJobReceiver();
    }
}
