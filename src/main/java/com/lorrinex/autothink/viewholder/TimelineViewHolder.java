/*
 * Draws one entry of a vertical timeline: a marker chosen by event status, a connector line shape
 * chosen by position, date and title text, and an icon when pictures exist. The first and last
 * positions get a primary-colored card with white text, and the others keep a white card. Because
 * holders are recycled, bind first restores the default colors and then applies the highlight, so
 * no entry keeps a previous entry's styling.
 */
package com.lorrinex.autothink.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.model.EventStatus;
import com.lorrinex.autothink.model.TimeLineModel;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.view.TimelineView;

public class TimelineViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private CardView cardView;
    private TimelineView timeline;
    private TextView dateText;
    private TextView titleText;
    private ImageView picsImage;

    public TimelineViewHolder(Context context, View itemView, int viewType) {
        super(itemView);

        this.context = context;
        cardView = itemView.findViewById(R.id.cv_content);
        dateText = itemView.findViewById(R.id.text_timeline_date);
        titleText = itemView.findViewById(R.id.text_timeline_title);
        timeline = itemView.findViewById(R.id.timeline);
        picsImage = itemView.findViewById(R.id.iv_pics);

        // The line type set from viewType here is only a start, because bind overwrites it on
        // every call according to position.
        timeline.setLineType(viewType);
    }

    public void bind(TimeLineModel timeLineModel, int position, int size) {
        // Default colors are restored before the position check so middle entries undo any earlier
        // highlight.
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
        dateText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        titleText.setTextColor(context.getResources().getColor(R.color.black));
        picsImage.setVisibility(timeLineModel.isPicsAvailable() ? View.VISIBLE : View.GONE);
        // First and last entries are highlighted
        if (position == 0) {
            // A list with one entry matches position 0 first, so it gets line type 1 rather than
            // 2.
            timeline.setLineType(1);
            cardView.setCardBackgroundColor(AppColors.primaryColor);
            dateText.setTextColor(context.getResources().getColor(R.color.white));
            titleText.setTextColor(context.getResources().getColor(R.color.white));

        } else if (position == size - 1) {
            timeline.setLineType(2);
            cardView.setCardBackgroundColor(AppColors.primaryColor);
            dateText.setTextColor(context.getResources().getColor(R.color.white));
            titleText.setTextColor(context.getResources().getColor(R.color.white));

        } else {
            timeline.setLineType(0);
        }

        // Any status other than INACTIVE or ACTIVE, including null, gets the plain marker.
        if (timeLineModel.getStatus() == EventStatus.INACTIVE) {
            timeline.setMarker(context.getResources().getDrawable(R.drawable.ic_marker_inactive));
        } else if (timeLineModel.getStatus() == EventStatus.ACTIVE) {
            timeline.setMarker(context.getResources().getDrawable(R.drawable.ic_marker_active));
        } else {
            timeline.setMarker(context.getResources().getDrawable(R.drawable.ic_marker));
        }

        // A null or empty date hides the date text, so the title stands alone on the card.
        if (timeLineModel == null || timeLineModel.getDate() == null || timeLineModel.getDate().isEmpty()) {
            dateText.setVisibility(View.GONE);
        } else {
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(timeLineModel.getDate());
        }

        titleText.setText(timeLineModel.getMessage());
    }
}
