/*
 * Binds TimeLineModel items to item_time_line_list rows through TimelineViewHolder. Each bind
 * passes the row's position and the total count along with the model.
 */
package com.lorrinex.autothink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.viewholder.TimelineViewHolder;
import com.lorrinex.autothink.model.TimeLineModel;

import java.util.List;

public class TimeLineAdapter extends RecyclerView.Adapter<TimelineViewHolder> {

    private List<TimeLineModel> timelines;
    private Context context;

    public TimeLineAdapter(Context context, List<TimeLineModel> timelines) {
        this.timelines = timelines;
        this.context = context;
    }
    @Override
    public void onBindViewHolder(TimelineViewHolder holder, int position) {
        // The last row receives position equal to getItemCount() - 1, e.g. 4 of 5.
        holder.bind(timelines.get(position), position, getItemCount());
    }

    @Override
    public int getItemCount() {
        return timelines.size();
    }

    @Override
    public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_line_list, parent, false);
        // getItemViewType is not overridden here, so this call returns RecyclerView's default 0
        // whatever viewType is.
        return new TimelineViewHolder(context, itemView, getItemViewType(viewType));
    }
}
