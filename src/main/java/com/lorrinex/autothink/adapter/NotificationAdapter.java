/*
 * Shows NotificationModel items in item_notification rows through NotificationViewHolder. The
 * click listener is handed to each holder when it is created, so setOnClickListener must be called
 * before rows are built; holders created earlier keep whatever listener existed then, possibly
 * null.
 */
package com.lorrinex.autothink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.viewholder.NotificationViewHolder;
import com.lorrinex.autothink.model.NotificationModel;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<NotificationModel> notifications;
    private View.OnClickListener clickListener;

    public NotificationAdapter(Context context, List<NotificationModel> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    /**
     * Only affects holders created after this call.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(context, view, clickListener);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Only replaces the reference; rows show the new items once the caller notifies the adapter.
     */
    public void setNotifications(List<NotificationModel> notifications) {
        this.notifications = notifications;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((NotificationViewHolder) holder).bind(notifications.get(position));
    }
}
