/*
 * Shows a flat list of FileInfo entries in a RecyclerView, each as either a header row (customer
 * name and job event) or a square image tile with a selection checkbox, chosen by the entry's own
 * item type. Image tiles are sized from the screen width passed in and load the file's absolute
 * path through Glide. Checkbox changes are written back into the same list the adapter holds, and
 * the host is then told to refresh its action-mode title. countSelected reads that same list, so
 * it reflects every toggle made on the tiles. The context must be a GalleryActivity, because the
 * checkbox handler casts it.
 */
package com.lorrinex.autothink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.activity.GalleryActivity;
import com.lorrinex.autothink.model.FileInfo;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<FileInfo> files;

    private int screenWidth;

    public GalleryAdapter(List<FileInfo> files, Context context, int screenWidth) {
        this.files = files;
        this.context = context;
        this.screenWidth = screenWidth;
    }

    /**
     * Reads the entry's type through getItemViewType, so a position outside the list throws just
     * as List.get does.
     */
    public boolean isHeaderPosition(int position) {
        return this.getItemViewType(position) == FileInfo.ITEM_HEADER;
    }

    /**
     * Counts only entries that are both selectable and checked, so a checked entry whose selection
     * is disabled is skipped; an empty list gives 0.
     */
    public int countSelected() {
        int count = 0;
        for (FileInfo file : files) {
            if (file.isEnableSelection() && file.isChecked()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than ITEM_HEADER falls through to an image row.
        if(viewType == FileInfo.ITEM_HEADER){
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
            return new HeaderViewHolder(itemView);
        }else{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false);
            return new ImageViewHolder(itemView);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the entry's item type itself, which onCreateViewHolder compares with
        // ITEM_HEADER.
        return files.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileInfo taskFile = files.get(position);
        // Branches on the holder class rather than the view type; onCreateViewHolder builds
        // holders by type, so the cast matches the entry.
        if(holder instanceof HeaderViewHolder){
            ((HeaderViewHolder) holder).bind(taskFile);
        }else
            ((ImageViewHolder) holder).bind(taskFile);
    }



    public class ImageViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private ImageView imageView;
        private CheckBox checkBox;
        private CardView cardView;


        public ImageViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cv_parent);
            // Side length with integer division: screenWidth 1080 gives 360 - 90 = 270 px, and the
            // same value is used for width, so the tile is square.
            cardView.getLayoutParams().height = screenWidth / 3 - (screenWidth / 12);
            cardView.getLayoutParams().width = screenWidth / 3 - (screenWidth / 12);

            checkBox = itemView.findViewById(R.id.cb_selection);
            // Registered once per holder; bind detaches it and reattaches it around its own
            // setChecked call.
            checkBox.setOnCheckedChangeListener(this);

            imageView = itemView.findViewById(R.id.iv_photo);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Uses the holder's current adapter position, since the holder may have been rebound,
            // and passes the same position on to the activity.
            files.get(getAdapterPosition()).setChecked(isChecked);
            ((GalleryActivity)context).updateActionModeTitle(getAdapterPosition());
        }

        private void bind(FileInfo file) {
            // CENTER_INSIDE applies while the placeholder shows; onResourceReady switches to
            // FIT_XY once the real image arrives.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context)
                    .load(file.getFile().getAbsolutePath());
            request.placeholder(R.drawable.ic_loading);
            request.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide.
                    return false;
                }
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // Clears the placeholder; returning false then lets Glide set the loaded
                    // drawable on the view.
                    imageView.setImageResource(0);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    return false;
                }
            });
            request.into(imageView);

            checkBox.setVisibility(file.isEnableSelection() ? View.VISIBLE : View.GONE);
            // Detached so that restoring the model's checked state on a recycled holder does not
            // fire onCheckedChanged and notify the activity.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(file.isChecked());
            checkBox.setOnCheckedChangeListener(this);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView customerNameText, jobEventText;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            customerNameText = itemView.findViewById(R.id.tv_customer_name);
            jobEventText = itemView.findViewById(R.id.tv_job_event);

        }

        /**
         * Fills both header texts from the same entry that marks the header position.
         */
        private void bind(FileInfo file) {
            customerNameText.setText(file.getCustomerName());
            jobEventText.setText(file.getJobEvent());
        }
    }

}
