package com.lorrinex.autothink.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.adapter.NotificationAdapter;
import com.lorrinex.autothink.data.DateRangeValidator;
import com.lorrinex.autothink.model.NotificationModel;
import com.lorrinex.autothink.model.NotificationResponse;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.DateUtils;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This class is for displaying the list of notifications and to delete the Notifications
 */
public class NotificationsListActivity extends BaseActivity implements View.OnClickListener, ApiCallback {

    /**
     * Shows the server's message or a default text when there is nothing to list; it is hidden
     * while the list has items.
     */
    private TextView emptyStateText, dateText;
    private TimedCallback apiHelper;
    private RecyclerView notificationsRecycler;
    private List<NotificationModel> notifications;
    private NotificationAdapter notificationAdapter;
    private CardView calendarCard;
    private Date selectedDate;
    private long selectedMillis;
    /**
     * retryAction holds the tag of the call that got a 401, so it can be repeated after the token
     * refresh. pendingNotificationId is the id picked for dismissal, and it stays set until the
     * next delete click.
     */
    private String retryAction, pendingNotificationId;

    /**
     * Binds the views and sets up the list, the adapter and the API helper.
     */
    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        setupToolbar(findViewById(R.id.toolbar), getResString(R.string.notifications));
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();
        calendarCard = findViewById(R.id.cv_calendar);
        calendarCard.setOnClickListener(this);
        dateText = findViewById(R.id.tv_notification_date);
        emptyStateText = findViewById(R.id.tv_no_data_found);
        emptyStateText.setText(getResString(R.string.no_notifications_msg));
        notificationsRecycler = findViewById(R.id.rv_notifications_list);
        notificationsRecycler.setHasFixedSize(true);
        notifications = new ArrayList<>();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        notificationsRecycler.setLayoutManager(layoutManager);
        notificationAdapter = new NotificationAdapter(this, notifications);
        notificationAdapter.setOnClickListener(this);
        notificationsRecycler.setAdapter(notificationAdapter);
        apiHelper = new TimedCallback(this, helper);
        // This starts the picker on the current moment. No date is shown until the user picks one,
        // so the first load asks for no date.
        selectedMillis = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
    }

    /**
     * Shows the selected date and loads the notifications for it.
     */
    private void loadNotificationsForSelectedDate() {
        // When no date is picked, null is passed on and becomes an empty date string in
        // fetchNotifications.
        String inputDate = null;
        if (selectedDate != null) {
            dateText.setText(DateUtils.formatDayMonthYear(selectedDate));
            inputDate = DateUtils.formatDate(selectedDate);
        }
        fetchNotifications(inputDate);
    }

    /**
     * Converts the selected time in millis to a date and reloads the list.
     */
    private void applySelectedDate() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(selectedMillis);
        selectedDate = cal.getTime();
        loadNotificationsForSelectedDate();
    }

    /**
     * This method is for displaying the Calendar View
     */
    private void showDatePicker(){
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        builder.setTheme(R.style.DatePickerDialogTheme);
        // The picker opens on the last picked day, or on today when nothing has been picked yet.
        builder.setSelection(selectedMillis);
        CalendarConstraints.Builder constraints = new CalendarConstraints.Builder();
        // DateRangeValidator limits which days can be picked in the calendar.
        constraints.setValidator(new DateRangeValidator());
        builder.setCalendarConstraints(constraints.build());
        MaterialDatePicker<Long> datePicker = builder.build();
        datePicker.show(getSupportFragmentManager(), datePicker.toString());
        // The selection is the picked day's midnight in UTC; the device's offset is taken off so
        // the same day is formatted in the device time zone, and it is turned back into a Date
        // before the list is reloaded.
        datePicker.addOnPositiveButtonClickListener(selection -> {
            selectedMillis = selection - TimeZone.getDefault().getOffset(selection);
            applySelectedDate();
        });
    }

    /**
     * Requests the dismissal of a notification.
     *
     * @param pushNotificationId unique id of push notifications.
     */
    private void dismissNotification(String pushNotificationId) {
        Call<?> deleteCall = apiService.deleteNotification(session.getAccessToken(),pushNotificationId);
        callApi(deleteCall, apiHelper, "dismiss_notifications");
    }

    /**
     * Requests the notifications for the given date.
     *
     * @param date for fetching the notifications for the list.
     */
    private void fetchNotifications(String date) {
        // A missing date is sent as an empty string so the request always carries a date value.
        if(date == null) {
            date = "";
        }
        // This asks for 20 items for the given date.
        Call<?> getCall = apiService.getNotifications(session.getAccessToken(),session.getUserId(), 20,date);
        callApi(getCall,apiHelper,"get_notifications");
    }

    /**
     * Asks the user to confirm the deletion of the pending notification.
     *
     * @param msg confirmation message to display.
     */
    private void confirmDelete(String msg) {
        // The dialog is skipped for an empty message, or when the activity is finishing, since
        // showing a window then could fail.
        if (TextUtils.isEmpty(msg) || isFinishing()) {
            return;
        }
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getResString(R.string.ok), (dialog, id) -> {
                    dialog.cancel();
                    dismissNotification(pendingNotificationId);
                }).setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        alertDialogBuilder.create().show();
    }

    /**
     * Removes the notification with the given id from the list.
     *
     * @param id unique id of push notifications.
     */
    private void removeNotificationById(String id) {

        // Only the first match is removed. Ids are compared with equals, so a null id on an item
        // would throw.
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).getId().equals(id)) {
                notifications.remove(i);
                break;
            }
        }
        // The list is redrawn after removal, and the empty text appears once the last item is
        // gone.
        displayNotifications(notifications);
    }

    /**
     * This method used for on successful response getting from server
     *
     * @param call     its retrofit call interface
     * @param response whose response has to be got
     * @param tag      unique id for the api call
     */
    @Override
    public void onResponse(Call call, Response response, String tag) {
        // The progress dialog is dismissed before any branching, so it closes on every outcome.
        dismissProgressDialog();

        if (response.isSuccessful()) {
            if (tag.equals("get_notifications")) {
                NotificationResponse body = (NotificationResponse) response.body();
                if(body != null) {
                    // This replaces the field with the server's list object, or an empty list when
                    // there is none, so later removals change that list.
                    notifications = body.getNotificationsList() != null ? body.getNotificationsList() : new ArrayList<>();
                    if (notifications != null && notifications.size() > 0) {
                        emptyStateText.setVisibility(View.GONE);
                        notificationsRecycler.setVisibility(View.VISIBLE);
                        displayNotifications(notifications);
                    } else if (!TextUtils.isEmpty(body.getMessage())) {
                        // The adapter drops the previous day's items; the message replaces the
                        // default empty text.
                        displayNotifications(notifications);
                        notificationsRecycler.setVisibility(View.GONE);
                        emptyStateText.setVisibility(View.VISIBLE);
                        emptyStateText.setText(body.getMessage());
                    } else {
                        displayNotifications(notifications);
                    }
                }
            } else if (tag.equals("dismiss_notifications")) {
                // The server confirmed the dismissal, so the same item is dropped locally without
                // a reload.
                removeNotificationById(pendingNotificationId);
            } else if (tag.equalsIgnoreCase("refresh_token")) {
                AppUtils.saveToken((TokenModel) response.body(), this);
                // After a refresh, only the failed action is repeated. A retried fetch asks again
                // for the picked date, or for none when no date has been picked.
                if(retryAction.equals("get_notifications")) {
                    loadNotificationsForSelectedDate();
                }else if(retryAction.equals("dismiss_notifications")) {
                    dismissNotification(pendingNotificationId);
                }
            }
        } else if(response.code() == 401) {
            if(tag.equalsIgnoreCase("refresh_token")) {
                AppUtils.clearSession(this);
                logout();
            } else {
                retryAction = tag;
                refreshToken(this,apiHelper);
            }
        } else if(tag.equalsIgnoreCase("refresh_token") && response.code() == 400) {
            AppUtils.clearSession(this);
            logout();
        }else {
            try {
                // The error body can only be read once. It is logged first and then shown to the
                // user.
                String errorMessage = response.errorBody().string();
                helper.logApiError(call, response.code(), null, errorMessage, false);
                showApiError(errorMessage, response.code());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles clicks on the calendar card and on the delete icons.
     *
     * @param v clicked view.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cv_calendar) {
            showDatePicker();
        } else if (viewId == R.id.iv_delete) {
            // Each delete icon carries its notification id as its tag.
            pendingNotificationId = v.getTag().toString();
            confirmDelete(getResString(R.string.delete_notification_msg));
        }
    }

    /**
     * Sets up the screen and loads the notifications.
     *
     * @param savedInstanceState saved state of the instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_list);
        setupViews();
        // The first load runs without a date, so the list is not filtered to a day.
        fetchNotifications(null);
    }

    /**
     * Closes the screen when the home button is pressed.
     *
     * @param item selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method used for when app got failed response from the server error code.
     * @param call       its retrofit call interface
     * @param t          For getting the exception
     * @param actionType unique id for the api call
     */
    @Override
    public void onFailure(Call call, Throwable t, String actionType) {
        helper.logApiError(call, 0, t, null, true);
        dismissProgressDialog();
        Toast.makeText(getApplicationContext(), getResString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {

    }

    /**
     * This method is for displaying the list of notifications
     */
    private void displayNotifications(List<NotificationModel> notifications) {
        // A null list leaves the adapter unchanged.
        if (notifications != null) {
            notificationAdapter.setNotifications(notifications);
            notificationAdapter.notifyDataSetChanged();
            // This checks the field and not the argument. Both refer to the same list in every
            // call made here.
            if (this.notifications.size() == 0) {
                notificationsRecycler.setVisibility(View.GONE);
                emptyStateText.setVisibility(View.VISIBLE);
                emptyStateText.setText(getResString(R.string.no_more_notifications_msg));
            }
        }
    }

    @Override
    void onNewJobAllocated() {

    }
}
