/*
 * Shows one notification with its title, message and how long ago it was created. For untyped or
 * new-allocation notifications, the scheduled date is appended to the message. The delete listener
 * comes from whoever creates the holder and is attached once. bind stores the notification id in
 * the delete icon's tag, so that shared listener can tell which row was tapped.
 */
package com.lorrinex.autothink.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.model.NotificationModel;
import com.lorrinex.autothink.util.DateUtils;

public class NotificationViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private LinearLayout itemLayout;
    private TextView titleText;
    private TextView messageText;
    private TextView timeText;
    private ImageView deleteImage;

    public NotificationViewHolder(Context context, View itemView, View.OnClickListener deleteClickListener) {
        super(itemView);

        this.context = context;
        itemLayout = itemView.findViewById(R.id.ll_notification_item);
        titleText = itemView.findViewById(R.id.tv_title);
        messageText = itemView.findViewById(R.id.tv_message);
        timeText = itemView.findViewById(R.id.tv_notification_time);
        deleteImage = itemView.findViewById(R.id.iv_delete);
        // The listener is attached once per holder; only the tag changes on each bind.
        deleteImage.setOnClickListener(deleteClickListener);
    }

    public void bind(NotificationModel data) {
        // The white background is reset on every bind so recycled rows start from the same state.
        itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

        titleText.setText(data.getTitle());
        // The date is appended when the type is null, empty or "NEWALLOC" in any case. Without a
        // scheduled date, message "X" becomes "X " with a trailing space.
        if (TextUtils.isEmpty(data.getNotificationType()) || data.getNotificationType().equalsIgnoreCase("NEWALLOC")) {
            messageText.setText(String.format("%s %s", data.getMessage(), data.getScheduledDate() == null ? "" : DateUtils.formatDateTime(data.getScheduledDate())));
        } else {
            messageText.setText(data.getMessage());
        }

        timeText.setText(DateUtils.getTimeAgo(data.getCreated_at(), context));
        // The id tag is how the shared delete listener identifies the notification to remove.
        deleteImage.setTag(data.getId());
    }
}
