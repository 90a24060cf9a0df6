/*
 * Gathers the photos, signature and comments for one job event and records a pending upload for
 * it. initViews reads the job id and event code from the launching intent, loads that event's
 * rules, prunes untracked files from the event's folder and ticks the photo and signature rows
 * whose requirements are already met. Tapping a row opens the photo list, signature capture or
 * signature preview. onActivityResult then recounts photos or stores the returned signature,
 * updating photosSufficient, signaturePath and the tick icons. The done action checks both
 * requirements, replaces the stored upload record and returns the job id, event code and photo
 * count to the caller.
 */
package com.lorrinex.autothink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.dao.FilesUploadDao;
import com.lorrinex.autothink.dao.PhotoDetailsDao;
import com.lorrinex.autothink.data.JobEventManager;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.PhotoDetailsEntity;
import com.lorrinex.autothink.model.Event;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadDetailsActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = UploadDetailsActivity.class.getSimpleName();
    private RelativeLayout signatureLayout, photoLayout;
    private EditText commentsInput;
    /**
     * Stays null until loaded from the photo store or returned by SignatureActivity, and saving is
     * refused while it is null.
     */
    private String signaturePath;
    private String eventCode;
    private String jobId;
    private FilesUploadDao uploadStore;
    private Event event;
    private PhotoDetailsDao photoStore;
    /**
     * True once the stored image count reaches the event minimum, or when the event takes no
     * photos; the signature row refuses to open while it is false.
     */
    private boolean photosSufficient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_details);
        initViews();
        registerJobReceiver();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideKeyboard(commentsInput);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_done_all) {
            if (!validateBeforeSave())
                return true;
            hideKeyboard(commentsInput);
            
            String comments = commentsInput.getText().toString();
            int picsCount = getPhotoCount();
            // Clears any earlier upload record for this job and event before the insert, so saving
            // again does not keep the old record alongside the new one.
            uploadStore.deleteByKeys(jobId, eventCode);
            FilesUploadInfo upInfo = buildUploadInfo(jobId, eventCode, comments, picsCount);
            uploadStore.insert(upInfo);
            Intent intent = new Intent();
            // The result extras reuse the keys this screen was launched with, plus the photo count
            // read from the store just above.
            intent.putExtra("key_pref_event_code", eventCode);
            intent.putExtra("photos_count", picsCount);
            intent.putExtra("key_pref_job_id", jobId);
            setResult(RESULT_OK, intent);
            finish();
        }

        return true;
    }

    /**
     * The event code is stored as the event status, and the upload status always starts at the
     * fixed value 1000.
     */
    private FilesUploadInfo buildUploadInfo(String jobId, String eventStatus, String comments, int picsCount) {
        FilesUploadInfo filesUploadInfo = new FilesUploadInfo();
        filesUploadInfo.setJobId(jobId);
        filesUploadInfo.setEventStatus(eventStatus);
        filesUploadInfo.setComments(comments);
        filesUploadInfo.setPicsCount(picsCount);
        filesUploadInfo.setFilesUploadStatus(1000);
        return filesUploadInfo;
    }

    /**
     * The photo minimum is checked before the signature, so only one toast shows at a time: with a
     * minimum of 2 and one stored image, the photo message appears even if no signature exists
     * yet.
     */
    private boolean validateBeforeSave() {
        int photoCount = getPhotoCount();
        if (photoCount < event.getMinPhotosCount()) {
            Toast.makeText(UploadDetailsActivity.this, "Please upload photos", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (signaturePath == null) {
            Toast.makeText(UploadDetailsActivity.this, "Please upload signature", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private int getPhotoCount() {
        // Counts only entries tagged "image", so the signature entry kept in the same store does
        // not count toward the photo minimum.
        return photoStore.countPhotos(jobId, eventCode, "image", "");
    }

    @Override
    public void onBackPressed() {
        // Returns no data, so the caller receives RESULT_CANCELED and nothing is saved.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_photo:
                // Request code 1005 is routed to the onActivityResult branch that recounts photos
                // from the store.
                Intent imIntent = new Intent(this, PhotosListActivity.class);
                imIntent.putExtra("key_pref_is_pick_up", true);
                imIntent.putExtra("is_from_upload_details", true);
                imIntent.putExtra("key_pref_event_code", eventCode);
                imIntent.putExtra("key_pref_job_id", jobId);
                startActivityForResult(imIntent, 1005);
                break;
            case R.id.rl_signature:
                // The signature can only be captured after the photo requirement has been met.
                if (!photosSufficient) {
                    Toast.makeText(this, getResString(R.string.add_photos_first), Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no signature yet, capture runs under request code 1006. Otherwise the
                // existing file opens in an editable preview started without a result, so
                // onActivityResult does not update signaturePath afterward.
                if (TextUtils.isEmpty(signaturePath)) {
                    Intent intent = new Intent(this, SignatureActivity.class);
                    intent.putExtra("key_pref_event_code", eventCode);
                    intent.putExtra("key_pref_job_id", jobId);
                    startActivityForResult(intent, 1006);
                } else {
                    Intent previewIntent = new Intent(this, PhotoPreviewActivity.class);
                    previewIntent.putExtra("path", signaturePath);
                    previewIntent.putExtra("is_enable_edit", true);
                    previewIntent.putExtra("is_signature_edit", true);
                    previewIntent.putExtra("key_pref_event_code", eventCode);
                    previewIntent.putExtra("key_pref_job_id", jobId);
                    startActivity(previewIntent);
                }
                break;
        }
    }

    /**
     * Order matters here: the job id and event code must be read before the event lookup, and both
     * stores must be assigned before syncUploadFiles and getPhotoCount use them. For example, with
     * a minimum of 3 and 3 stored images, photosSufficient becomes true and the photo row is
     * ticked.
     */
    private void initViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, "Upload Details");
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();
        Bundle extras = getIntent().getExtras();
        jobId = extras.getString("key_pref_job_id");
        eventCode = extras.getString("key_pref_event_code");
        JobEventManager mManager = new JobEventManager(this);
        event = mManager.getEvent(eventCode);
        signatureLayout = findViewById(R.id.rl_signature);
        signatureLayout.setOnClickListener(this);
        photoLayout = findViewById(R.id.rl_photo);
        photoLayout.setOnClickListener(this);
        commentsInput = findViewById(R.id.et_comments);
        uploadStore = database.filesDao();
        photoStore = database.photoDao();
        boolean hasPhotos = event.hasPhotos();
        boolean hasSignature = event.hasSignature();
        syncUploadFiles();
        if (hasSignature) {
            loadSignaturePath();
            signatureLayout.setVisibility(View.VISIBLE);
            // The row is ticked only when the stored path still exists on disk.
            if (signaturePath != null) {
                File signatureFile = new File(signaturePath);
                if (signatureFile.exists()) {
                    setLayoutChecked(signatureLayout, true);
                }
            }
        } else {
            signatureLayout.setVisibility(View.GONE);
        }
        if (hasPhotos) {
            photoLayout.setVisibility(View.VISIBLE);
            if (getPhotoCount() >= event.getMinPhotosCount()) {
                photosSufficient = true;
                setLayoutChecked(photoLayout, true);
            }
        } else {
            photoLayout.setVisibility(View.GONE);
            // Events without photos count as sufficient so the signature row can be opened
            // directly.
            photosSufficient = true;
        }
    }

    /**
     * With no photo records, the whole filesDir/jobId/eventCode folder is removed. Otherwise any
     * file there whose absolute path is not recorded is deleted: if the folder holds a.jpg and
     * b.jpg but only a.jpg is recorded, b.jpg goes.
     */
    private void syncUploadFiles() {
        List<PhotoDetailsEntity> images = photoStore.getPhotos(jobId, eventCode);
        if (AppUtils.isEmpty(images)) {
            deleteJobDirectory();
        } else {
            File mRootDir = getFilesDir();
            File jobDir = new File(mRootDir + "/" + jobId + "/" + eventCode);
            if (jobDir.exists() && jobDir.listFiles().length > 0) {
                deleteUnlistedFiles(extractPhotoPaths(images), jobDir.listFiles());
            }
        }
    }

    private void deleteJobDirectory() {
        File mRootDir = getFilesDir();
        File jobDir = new File(mRootDir + "/" + jobId + "/" + eventCode);
        if (jobDir.exists()) {
            File[] files = jobDir.listFiles();
            for (File file : files) {
                if (file.exists()) {
                    file.delete();
                }
            }
            jobDir.delete();
        }
    }

    /**
     * Matching is an exact string comparison against getAbsolutePath, so a recorded path is kept
     * only if it is stored in that same absolute form.
     */
    private void deleteUnlistedFiles(List<String> photos, File files[]) {
        if (files != null && photos != null) {
            for (File file : files) {
                String fileName = file.getAbsolutePath();
                if (!photos.contains(fileName)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Only the first signature entry is used when the store returns several.
     */
    private void loadSignaturePath() {
        List<PhotoDetailsEntity> signatures = photoStore.getPhotoList(jobId, eventCode, "signature");
        if (!AppUtils.isEmpty(signatures)) {
            PhotoDetailsEntity signatureEntity = signatures.get(0);
            if (signatureEntity != null) {
                signaturePath = signatureEntity.getPhotoPath();
            }
        }
    }
    @Override
    void onNewJobAllocated() {

    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        // The screen closes only when both ids are non-empty and equal, meaning the job being
        // edited was deleted.
        if (!TextUtils.isEmpty(deletedJobId)
                && !TextUtils.isEmpty(runningJobId)
                && runningJobId.equals(deletedJobId)) {
            finish();
        }
    }

    /**
     * The touch is dispatched first. Then, if an EditText held focus and an ACTION_UP lands
     * outside the focused view's bounds, the keyboard is hidden.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // hide keyboard when click anywhere else in touch screen
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            if (w == null)
                return ret;
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the view's parent coordinates: a view at screen
            // x 100 with left 20 and a touch at raw x 90 gives x = 10, which is below 20 and so
            // counts as outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, or results without data, leave the counts, paths and icons unchanged.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1005) {
                // Recounts from the store instead of reading a count from the returned intent, so
                // deletions made in the photo list are reflected too.
                int picCount = getPhotoCount();
                if (picCount < event.getMinPhotosCount()) {
                    photosSufficient = false;
                    setLayoutChecked(photoLayout, false);
                } else {
                    photosSufficient = true;
                    setLayoutChecked(photoLayout, true);
                }
            } else if (requestCode == 1006) {
                signaturePath = data.getStringExtra("key_pref_signature_path");
                File file = new File(signaturePath);
                if (file.exists()) {
                    // An existing signature entry gets the new path, otherwise a fresh entry is
                    // built. Both branches save through insert.
                    PhotoDetailsEntity photo = photoStore.getPhoto(jobId, eventCode, "signature");
                    if (photo == null) {
                        photo = createSignatureEntity();
                        photoStore.insert(photo);
                    } else {
                        photo.setPhotoPath(signaturePath);
                        photoStore.insert(photo);
                    }
                    setLayoutChecked(signatureLayout, true);
                } else {
                    setLayoutChecked(signatureLayout, false);
                }
            }
        }
    }

    private void setLayoutChecked(RelativeLayout layout, boolean checked) {
        // Assumes the row's first child is the ImageView that shows the check state.
        ImageView img = (ImageView) layout.getChildAt(0);
        if (img != null) {
            if (checked) {
                img.setImageResource(R.drawable.ic_check_circle_black_24dp);
            } else {
                img.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
            }
        }
    }

    private PhotoDetailsEntity createSignatureEntity() {
        return new PhotoDetailsEntity(jobId, eventCode, signaturePath, true, "", "signature");
    }

    /**
     * Skips entries with empty paths and returns an empty list for null or empty input.
     */
    List<String> extractPhotoPaths(List<PhotoDetailsEntity> photos) {
        List<String> paths = new ArrayList<>();
        if (!AppUtils.isEmpty(photos)) {
            for (PhotoDetailsEntity photo : photos) {
                String path = photo.getPhotoPath();
                if (!TextUtils.isEmpty(path)) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }
}
