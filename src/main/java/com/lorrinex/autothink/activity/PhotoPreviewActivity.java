package com.lorrinex.autothink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.view.TouchImageView;

import java.io.File;

/**
 * This class is used for Preview the selected image by user
 */
public class PhotoPreviewActivity extends BaseActivity {

    private Toolbar toolbar;
    private TouchImageView imageView;
    private boolean isEditable, isSignatureEdit;
    private String imagePath, eventCode, jobId;

    /**
     * It reads Intent and bind the id's.
     */
    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, "Preview");
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();
        imageView = findViewById(R.id.iv_preview);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isEditable = bundle.getBoolean("is_enable_edit");
            isSignatureEdit = bundle.getBoolean("is_signature_edit");
            // The job id and event code are read only when editing is enabled. Signature redo
            // forwards them.
            if (isEditable) {
                jobId = bundle.getString("key_pref_job_id");
                eventCode = bundle.getString("key_pref_event_code");
            }
            // A missing path leaves the image empty.
            imagePath = bundle.getString("path", null);
            loadImage();
        } else {
            // With no extras, the screen stays open and shows nothing, and only this toast
            // appears.
            Toast.makeText(this, "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
        }
        registerJobReceiver();
    }

    /**
     * Loads the image at the current path into the preview.
     */
    private void loadImage() {
        if (imagePath != null) {
            DrawableTypeRequest<String> request = Glide.with(this).load(imagePath);
            // Caching is turned off, so a signature redrawn to the same path is loaded fresh from
            // disk.
            request.diskCacheStrategy(DiskCacheStrategy.NONE);
            request.skipMemoryCache(true);
            request.fitCenter();
            request.crossFade();
            request.placeholder(R.drawable.ic_loading);
            request.dontAnimate();
            request.into(imageView);
        }
    }

    /**
     * Returns the signature path as result when editing a signature, or cancels when there is no path, and closes.
     *
     * @param path image path.
     */
    private void finishWithResult(String path) {
        Intent intent = new Intent();
        // With a path, a result is set only for signature edits. Otherwise the result is left at
        // its default.
        if(path != null) {
            if (isSignatureEdit) {
                intent.putExtra("key_pref_signature_path", path);
                setResult(RESULT_OK, intent);
            }
        }else{
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Closes the preview when both values are present and equal.
     *
     * @param deletedJobId id of the deleted job.
     * @param runningJobId id of the running job.
     */
    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        // This closes the preview only when both values are present and equal.
        if (!TextUtils.isEmpty(runningJobId) && !TextUtils.isEmpty(deletedJobId)) {
            if (runningJobId.equals(deletedJobId)) {
                finish();
            }
        }
    }

    /**
     * Shows the new signature returned by SignatureActivity.
     *
     * @param requestCode this activity request code for getting the result
     * @param resCode get the response code and its responsible.
     * @param data for passing the data for the activity.
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resCode, Intent data) {
        super.onActivityResult(requestCode, resCode, data);
        if (resCode == RESULT_OK && data != null) {
            // 1006 is the request code used to start SignatureActivity from the clear action.
            if (requestCode == 1006) {
                String imagePath = data.getStringExtra("key_pref_signature_path");
                // A returned path that does not exist on disk is ignored, and the old image stays.
                // A missing extra would throw here.
                if (new File(imagePath).exists()) {
                    this.imagePath = imagePath;
                    loadImage();
                }
            }
        }
    }

    /**
     * Returns the current image path as result and closes the preview.
     */
    @Override
    public void onBackPressed() {
        // Back always returns through finishWithResult, so the caller gets the current path or a
        // cancel.
        finishWithResult(imagePath);
    }

    /**
     * This method is called automatically during execution
     *
     * @param savedInstanceState navigating old state of instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        setupViews();
    }

    /**
     * Inflates the preview menu when editing is enabled.
     *
     * @param menu which is inflate for the view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isEditable) {
            getMenuInflater().inflate(R.menu.menu_preview, menu);
            return super.onCreateOptionsMenu(menu);
        }
        // When editing is off, no menu is inflated, but the menu is still shown so the toolbar
        // works.
        return true;
    }

    /**
     * Goes back on the home button, or opens SignatureActivity to redo the signature.
     *
     * @param item selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_clear) {
            Intent signatureIntent = new Intent(this, SignatureActivity.class);
            signatureIntent.putExtra("key_pref_event_code", eventCode);
            signatureIntent.putExtra("key_pref_job_id", jobId);
            startActivityForResult(signatureIntent, 1006);
        }
        return true;
    }

    @Override
    void onNewJobAllocated() {

    }
}
