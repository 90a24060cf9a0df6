/*
 * Shows PhotoDetailsEntity slots as item_uploaded_photo cards, each either a loaded photo when the
 * entity is marked uploaded or an empty slot showing its description. Tapping a photo opens
 * PhotoPreviewActivity with editing turned off. Tapping an empty slot asks the host to capture a
 * photo and records that slot in selectedPosition. The delete button appears only when showDelete
 * is set; it asks for confirmation and then clears or removes the entry and hands a copy to the
 * host. The context must be a PhotosListActivity for the capture and delete paths, both of which
 * cast it.
 */
package com.lorrinex.autothink.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.activity.PhotoPreviewActivity;
import com.lorrinex.autothink.activity.PhotosListActivity;
import com.lorrinex.autothink.entity.PhotoDetailsEntity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    /**
     * Adapter position of the empty slot tapped most recently; it is assigned only in onClick and
     * starts at 0.
     */
    public int selectedPosition;
    private Context context;
    private List<PhotoDetailsEntity> photos;
    private int imageHeight;
    private boolean showDelete;

    public PhotoAdapter(Context context, List<PhotoDetailsEntity> photos, int imageHeight, boolean showDelete) {
        this.context = context;
        this.photos = photos;
        this.imageHeight = imageHeight;
        this.showDelete = showDelete;
    }

    /**
     * If the file is missing on disk, a toast is shown and the list is left unchanged. Otherwise
     * the entry is cleared back to an empty slot, removed if it has no description, and a copy of
     * its former state goes to the host.
     */
    private void deletePhoto(int position) {
        File file = new File(photos.get(position).getPhotoPath());
        if (file.exists()) {
            PhotoDetailsEntity oldPhoto = photos.get(position);
            try {
                // The copy is taken before the path and upload flag are cleared, so removePhoto
                // receives the old values.
                PhotoDetailsEntity photoCopy = (PhotoDetailsEntity) oldPhoto.clone();
                oldPhoto.setPhotoPath(null);
                oldPhoto.setFileUploaded(false);

                // An entry with a description stays in the list and, with its upload flag now
                // false, bind draws it as an empty slot; an entry without one is dropped.
                if (TextUtils.isEmpty(oldPhoto.getDescription()))
                    photos.remove(oldPhoto);

                // A full refresh covers both outcomes, the changed row and the removed row.
                notifyDataSetChanged();
                ((PhotosListActivity) context).removePhoto(photoCopy);
            } catch (CloneNotSupportedException e) {
                // clone runs first in the block, so on this failure the entry is left untouched
                // and the host is not called.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, "Some thing went wrong, Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        holder.bind(photos.get(position));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_uploaded_photo, parent, false);
        return new PhotoViewHolder(itemView);
    }

    /**
     * The dialog cannot be dismissed by tapping outside or back, so only Yes or No closes it;
     * position is the value captured at tap time.
     */
    private void showDeleteDialog(Context context, int position) {

        new MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                .setMessage(
                        context.getResources().getString(R.string.delete_photo)
                )
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.yes),
                        (dialogInterface, i) -> {
                            deletePhoto(position);
                            dialogInterface.dismiss();
                        }).setNegativeButton(context.getResources().getString(R.string.no), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        })
                .create()
                .show();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private RelativeLayout imageLayout, deleteLayout, noContentLayout;
        private TextView descriptionText, photoDescText;
        private CardView cardView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv_content);
            // Integer third of imageHeight, e.g. 1500 gives 500 px; the width comes from the
            // layout.
            cardView.getLayoutParams().height = imageHeight / 3;

            imageView = itemView.findViewById(R.id.iv_photo);
            imageView.setOnClickListener(this);

            descriptionText = itemView.findViewById(R.id.tv_description);
            photoDescText = itemView.findViewById(R.id.tv_photo_desc);

            deleteLayout = itemView.findViewById(R.id.rl_delete);
            deleteLayout.setOnClickListener(this);

            imageLayout = itemView.findViewById(R.id.rl_img_lay);

            noContentLayout = itemView.findViewById(R.id.rl_no_content);
            noContentLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The photo, delete and empty-slot views all share this holder as their click listener
            // and are told apart by id.
            switch (v.getId()) {
                case R.id.iv_photo:
                    Intent intent = new Intent(context, PhotoPreviewActivity.class);
                    // The preview gets only the file path, with both edit flags off.
                    intent.putExtra("path", photos.get(getAdapterPosition()).getPhotoPath());
                    intent.putExtra("is_enable_edit", false);
                    intent.putExtra("is_signature_edit", false);
                    context.startActivity(intent);
                    break;
                case R.id.rl_delete: {
                    showDeleteDialog(context, getAdapterPosition());
                    break;
                }
                case R.id.rl_no_content: {

                    ((PhotosListActivity) context).capturePhoto();
                    // Recorded after capturePhoto is called, so whatever runs inside that call still
                    // sees the previously selected position.
                    selectedPosition = getAdapterPosition();
                    break;
                }
            }

        }

        void bind(PhotoDetailsEntity photoDetailsEntity) {
            // Show the delete button if showDelete option is true
            if (showDelete) {
                deleteLayout.setVisibility(View.VISIBLE);
                photoDescText.setVisibility(View.VISIBLE);
            } else {
                deleteLayout.setVisibility(View.GONE);
                photoDescText.setVisibility(View.GONE);
            }

            // For uploaded photos, the description label's visibility is recomputed from the text,
            // overriding the showDelete choice above. Empty slots keep that choice and put the
            // description in descriptionText instead.
            if (photoDetailsEntity.isFileUploaded()) {
                imageLayout.setVisibility(View.VISIBLE);
                noContentLayout.setVisibility(View.GONE);

                photoDescText.setVisibility(TextUtils.isEmpty(photoDetailsEntity.getDescription()) ? View.GONE : View.VISIBLE);
                photoDescText.setText(photoDetailsEntity.getDescription());

                // Same Glide pattern as elsewhere: CENTER_INSIDE for the placeholder, then FIT_XY
                // with the placeholder cleared once the image is ready, returning false so Glide
                // still sets it.
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context)
                        .load(photoDetailsEntity.getPhotoPath());
                request.placeholder(R.drawable.ic_loading);
                request.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        imageView.setImageResource(0);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        return false;
                    }
                });
                request.into(imageView);

            } else {
                imageLayout.setVisibility(View.GONE);
                noContentLayout.setVisibility(View.VISIBLE);
                descriptionText.setText(photoDetailsEntity.getDescription());
            }
        }
    }
}
