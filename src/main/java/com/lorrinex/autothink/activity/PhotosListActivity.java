/*
 * Shows the photos for one job event, lets the driver capture more with the camera, and returns
 * the uploaded count to the calling screen. In pick-up mode the list is built from stored photos
 * matched against the event's photo titles, and each capture is compressed and saved through the
 * photo DAO. Otherwise the list is read-only and filled from the pick-up details request answered
 * in onResponse. The adapter, the camera result and the save/restore hooks share photoEntities and
 * the adapter's selectedPosition, where -1 means a new capture is appended rather than placed in
 * an existing row.
 */
package com.lorrinex.autothink.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.dao.FilesUploadDao;
import com.lorrinex.autothink.dao.PhotoDetailsDao;
import com.lorrinex.autothink.data.JobEventManager;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.PhotoDetailsEntity;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.adapter.PhotoAdapter;
import com.lorrinex.autothink.model.Event;
import com.lorrinex.autothink.model.PickUpDetails;
import com.lorrinex.autothink.model.PickUpDetailsResponse;
import com.lorrinex.autothink.model.Pictures;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PhotosListActivity extends BaseActivity implements ApiCallback, View.OnClickListener {
    private final String TAG = PhotosListActivity.class.getSimpleName();

    private TextView noDataText;
    private FloatingActionButton addMoreButton;
    private RecyclerView photosList;
    private Toolbar toolbar;
    private PhotoAdapter photoAdapter;

    /**
     * jobId and eventCode come from the launching intent and key every DAO query, the capture
     * folder and the result extras.
     */
    private String jobId;
    private String eventCode;
    /**
     * Set just before the camera is launched and read back in onActivityResult, so it must survive
     * recreation through the saved state.
     */
    private String currentPhotoPath;
    /**
     * True once an uploaded photo exists; while isFromUploadDetails is also set, back returns a
     * result instead of simply closing.
     */
    private boolean photoCaptured = false;
    private boolean isFromUploadDetails = false;

    private FilesUploadDao filesUploadDao;
    private PhotoDetailsDao photoDao;
    /**
     * The one list shared with the adapter; code adds to it and calls refresh rather than
     * replacing it after the adapter exists.
     */
    private List<PhotoDetailsEntity> photoEntities;
    private Event event;
    private ArrayList<String> photoTitles;

    private boolean isPickUp;
    private TimedCallback requestCallback;
    /**
     * Holds the request that got a 401, so its answer can be retried after the token refresh.
     */
    private String lastRequestName;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_photos_list);
        initViews();
    }

    /**
     * Extras are read without a null check, so this screen must always be started with its bundle.
     */
    private void initViews() {
        Bundle bundle = getIntent().getExtras();
        isPickUp = bundle.getBoolean("key_pref_is_pick_up");
        isFromUploadDetails = bundle.getBoolean("is_from_upload_details");
        filesUploadDao = database.filesDao();
        photoDao = database.photoDao();
        applyStatusBarColor(AppColors.statusBarColor);

        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, "Photos");

        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);

        updateBanner();

        noDataText = findViewById(R.id.tv_no_data);
        noDataText.setVisibility(View.GONE);

        photosList = findViewById(R.id.rv_photos_list);
        photosList.setHasFixedSize(true);

        addMoreButton = findViewById(R.id.fab_add_more);
        addMoreButton.setOnClickListener(this);
        // Both modes call this here, and the non-pick-up branch repeats it; in pick-up mode only
        // updateFabVisibility later takes the other branch.
        addMoreButton.hide();
        requestCallback = new TimedCallback(this, helper);
        eventCode = bundle.getString("key_pref_event_code");
        jobId = bundle.getString("key_pref_job_id");
        JobEventManager manager = new JobEventManager(this);
        // event supplies the photo titles and the min and max counts used throughout, so it must
        // be loaded before either mode is set up.
        event = manager.getEvent(eventCode);

        if (isPickUp) {
            List<PhotoDetailsEntity> physicalPhotos = photoDao.getPhotoList(jobId, eventCode, "image");
            // Titles must be loaded before mergePhotos, which iterates over them.
            loadPhotoTitles();
            mergePhotos(physicalPhotos);
            noDataText.setText("Please capture images from camera");
        } else {
            // Starts empty and is filled when the pick-up details response arrives.
            photoEntities = new ArrayList<>();
            fetchPickUpDetails(jobId, eventCode);
            noDataText.setText("No photos are available");
            addMoreButton.hide();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        photosList.setLayoutManager(layoutManager);
        // photoEntities must already be assigned in both branches, because the adapter is built
        // around this list.
        photoAdapter = new PhotoAdapter(this, photoEntities, screenHeight, isPickUp);
        photosList.setAdapter(photoAdapter);
        refreshPhotoList();
        registerJobReceiver();
    }

    private void loadPhotoTitles() {
        photoTitles = event.getPhotoTitles();
    }

    /**
     * Builds one row per title in title order, then appends leftover stored photos. For example,
     * titles [Front, Back] with stored photos described Back and Extra give [new Front
     * placeholder, stored Back, Extra].
     */
    private void mergePhotos(List<PhotoDetailsEntity> physicalPhotos) {
        Map<String, PhotoDetailsEntity> titleMap = mapByDescription(physicalPhotos);

        photoEntities = new ArrayList<>();
        for (String title : photoTitles) {
            PhotoDetailsEntity entity;
            if (titleMap.containsKey(title)) {
                entity = titleMap.get(title);
                // Removing the matched photo keeps it from being appended again as a leftover
                // below.
                physicalPhotos.remove(entity);
            } else {
                // No stored photo matches this title yet
                entity = new PhotoDetailsEntity(jobId, eventCode, null, false, title, "image");
            }

            photoEntities.add(entity);
        }

        if (!AppUtils.isEmpty(physicalPhotos)) {
            // Add the remaining photos that match no title
            photoEntities.addAll(physicalPhotos);
        }
    }

    /**
     * Toggles between the empty-state text and the list; the capture button is re-evaluated only
     * in pick-up mode.
     */
    private void refreshPhotoList() {
        if (photoEntities != null && photoEntities.size() > 0) {
            noDataText.setVisibility(View.GONE);
            photosList.setVisibility(View.VISIBLE);
            photoAdapter.notifyDataSetChanged();
            if (isPickUp) {
                updateFabVisibility();
            }
        } else {
            noDataText.setVisibility(View.VISIBLE);
            photosList.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done action exists only in pick-up mode, so submitPhotos(false) is never reached
        // from the menu otherwise.
        if (isPickUp) {
            getMenuInflater().inflate(R.menu.menu_photos_list, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done_all:
                submitPhotos(false);
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_add_more:
                // Extra captures are allowed only once every title has a described, uploaded
                // photo; with 3 titles, 2 filled rows show the error instead.
                if (countDescribedUploadedPhotos() == photoTitles.size()) {
                    // -1 tells onActivityResult to append a new entry instead of filling a
                    // selected row.
                    photoAdapter.selectedPosition = -1;
                    capturePhoto();
                } else {
                    showMinPhotosError();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first branch runs only while there is room under the event's maximum and no titled row
     * is still waiting for a photo. With a max of 5 and 3 filled rows, that branch runs; with one
     * empty titled row, the else branch runs.
     */
    private void updateFabVisibility() {
        if (photoEntities.size() < event.getMaxPhotosCount() && !hasUnfilledTitledRow()) {
            if (!addMoreButton.isShown()) {
                addMoreButton.show();
            }
        } else {
            addMoreButton.hide();
        }
    }

    /**
     * Extra captures are stored with an empty description, so they count here only for titled
     * rows. Three filled titles plus one extra give 3 here and 4 in countUploadedPhotos.
     */
    private int countDescribedUploadedPhotos() {
        int count = 0;

        for (PhotoDetailsEntity pde : photoEntities) {
            if (!TextUtils.isEmpty(pde.getDescription()) && pde.isFileUploaded()) {
                count += 1;
            }
        }

        return count;
    }

    @Override
    public void onBackPressed() {
        // Leaving from the upload-details flow after a capture skips the minimum checks and
        // returns the current count.
        if (photoCaptured && isFromUploadDetails) {
            submitPhotos(true);
        } else {
            super.onBackPressed();
        }
    }

    private int countUploadedPhotos() {
        int count = 0;

        for (PhotoDetailsEntity pde : photoEntities) {
            if (pde.isFileUploaded()) {
                count += 1;
            }
        }

        return count;
    }

    /**
     * allowMissing true returns at once; otherwise the titled count must reach the event minimum,
     * and hasMinimumUploadedPhotos then checks the total uploaded count.
     */
    private void submitPhotos(boolean allowMissing) {
        int uploadedCount = countUploadedPhotos();
        Intent intent = new Intent();
        intent.putExtra("key_pref_event_code", eventCode);
        // The caller receives the total uploaded count, extra captures included.
        intent.putExtra("photos_count", uploadedCount);
        intent.putExtra("key_pref_job_id", jobId);

        if (allowMissing) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            if (countDescribedUploadedPhotos() >= event.getMinPhotosCount()) {
                if (hasMinimumUploadedPhotos()) {
                    if (!isFromUploadDetails) {
                        // The delete-by-keys call for this job and event runs before the insert,
                        // so a repeated submit writes the row afresh rather than adding a second
                        // insert alongside it.
                        filesUploadDao.deleteByKeys(jobId, eventCode);
                        filesUploadDao.insert(buildFilesUploadInfo(jobId, eventCode, "",
                                uploadedCount));
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                showMinPhotosError();
            }
        }
    }

    /**
     * Returns true as soon as any row has a description but no uploaded file, which in pick-up
     * mode is a title placeholder not yet filled.
     */
    public boolean hasUnfilledTitledRow() {

        for (PhotoDetailsEntity pde : photoEntities) {
            if (!TextUtils.isEmpty(pde.getDescription()) && !pde.isFileUploaded()) {
                return true;
            }
        }

        return false;
    }

    private FilesUploadInfo buildFilesUploadInfo(String jobId, String eventCode, String comments, int count) {
        FilesUploadInfo filesUploadInfo = new FilesUploadInfo();
        filesUploadInfo.setJobId(jobId);
        filesUploadInfo.setEventStatus(eventCode);
        filesUploadInfo.setComments(comments);
        filesUploadInfo.setPicsCount(count);
        // Status is fixed at 1000 for every row written from this screen.
        filesUploadInfo.setFilesUploadStatus(1000);
        return filesUploadInfo;
    }

    /**
     * Returns false with a toast when fewer than the minimum photos are uploaded, and false
     * without a message if the list was never built.
     */
    private boolean hasMinimumUploadedPhotos() {
        if (photoEntities != null) {
            int minPhotos = event.getMinPhotosCount();
            String message = "Please capture minimum " + minPhotos + " photos.";
            if (countUploadedPhotos() < minPhotos) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void showMinPhotosError() {
        new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setMessage(getResString(R.string.default_photos_error_msg))
                .setCancelable(false)
                .setPositiveButton(getResString(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Without camera permission, the capture continues in onRequestPermissionsResult once the user
     * grants it.
     */
    public void capturePhoto() {
        if (AppUtils.hasCameraPermission(PhotosListActivity.this))
            dispatchTakePhoto();
        else
            requestCameraPermission(PhotosListActivity.this);
    }

    /**
     * Builds the capture target as filesDir/jobId/eventCode/pic plus a yyyyMMdd_HHmmss timestamp
     * and .jpg, creates the folders when missing, and records the path in currentPhotoPath.
     */
    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "pic" + timeStamp;
        File file = getFilesDir();
        file = new File(file + "/" + jobId + "/" + eventCode);

        if (!file.exists()) {
            file.mkdirs();
        }
        currentPhotoPath = String.format("%s/%s.jpg", file.getAbsolutePath(), imageFileName);
        return new File(currentPhotoPath);
    }

    private void dispatchTakePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take the picture, nothing happens and no path is prepared.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = createImageFile();
            if (photoFile != null) {
                // The file is exposed through this FileProvider authority so the camera app can
                // write into app-private storage.
                Uri photoURI = FileProvider.getUriForFile(this, "com.lorrinex.autothink.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 1 is the one onActivityResult acts on.
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            try {
                // An empty path means no capture was prepared, for example if state was lost; a
                // missing file is ignored without a message.
                if (!TextUtils.isEmpty(currentPhotoPath)) {
                    if (new File(currentPhotoPath).exists()) {
                        // From here on the compressed file's path is what is stored and shown.
                        currentPhotoPath = compressImage(currentPhotoPath).getAbsolutePath();
                        if (photoAdapter.selectedPosition == -1) {
                            // New captures have an empty description, so they count as uploaded
                            // but not as filling a title.
                            PhotoDetailsEntity entity = new PhotoDetailsEntity(jobId, eventCode, currentPhotoPath, true, "", "image");
                            photoEntities.add(entity);
                            photoDao.insert(entity);
                        } else {
                            // Fills the row the user selected, keeping its title and marking it
                            // uploaded before it is saved.
                            photoEntities.get(photoAdapter.selectedPosition).setPhotoPath(currentPhotoPath);
                            photoEntities.get(photoAdapter.selectedPosition).setFileUploaded(true);
                            photoDao.insert(photoEntities.get(photoAdapter.selectedPosition));
                        }
                        photoCaptured = true;
                        refreshPhotoList();
                        if (photoAdapter.selectedPosition == -1) {
                            // Runs only for appended captures, with the last index, for example 4
                            // when there are five rows.
                            photosList.scrollToPosition(photoAdapter.getItemCount() - 1);
                        }
                    }
                } else {
                    Toast.makeText(this, "some thing went wrong please try again", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "some thing went wrong please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // Request code 3 is the camera permission request; only the first result is
                // checked.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    dispatchTakePhoto();
                } else {
                    // Permission Denied
                    // Check if user clicked on never ask again
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showSettingsDialog(getResources().getString(R.string.enable_permission_settings_msg));
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the pending capture path so a result arriving after recreation still finds its
        // file.
        if (savedInstanceState.containsKey("current_photo_path")) {
            currentPhotoPath = savedInstanceState.getString("current_photo_path");
        }

        if (savedInstanceState.containsKey("clicked_pos")) {
            // The restored position is applied only if the adapter already exists.
            if (photoAdapter != null) {
                photoAdapter.selectedPosition = savedInstanceState.getInt("clicked_pos");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The selected row is saved only together with a pending path, since it matters only for a
        // capture in progress.
        if (currentPhotoPath != null) {
            savedInstanceState.putString("current_photo_path", currentPhotoPath);
            if (photoAdapter != null) {
                savedInstanceState.putInt("clicked_pos", photoAdapter.selectedPosition);
            }
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Called with an entity that has already been removed; deletion uses its id, and photoCaptured
     * then tracks whether any uploaded photo remains.
     */
    public void removePhoto(PhotoDetailsEntity photo) {
        refreshPhotoList();
        photoDao.deletePhotoById(photo.getId());
        if (countUploadedPhotos() == 0) {
            photoCaptured = false;
        } else {
            photoCaptured = true;
        }
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        // The screen closes when the deleted job, the first value, is the job it shows.
        if (!TextUtils.isEmpty(deletedJobId) && deletedJobId.equals(this.jobId)) {
            finish();
        }
    }

    @Override
    void onNewJobAllocated() {

    }

    @Override
    public void onResponse(Call call, Response response, String requestName) {
        // The progress dialog is dismissed before any branch, so every response ends it.
        dismissProgressDialog();
        if (response.isSuccessful()) {
            if (requestName.equals("get_pick_up_details")) {
                PickUpDetailsResponse pickUpDetailsResponse = (PickUpDetailsResponse) response.body();
                if (pickUpDetailsResponse != null) {
                    PickUpDetails pickUpDetails = pickUpDetailsResponse.getPickUpDetails();

                    // A signature URL, when present, is listed first with type "signature",
                    // followed by each picture that has a URL.
                    if (pickUpDetails.getSignatureUrl() != null) {
                        photoEntities.add(new PhotoDetailsEntity(jobId, eventCode,
                                pickUpDetails.getSignatureUrl(), true, null,
                                "signature"));
                    }

                    for (Pictures pictures : pickUpDetails.getPicturesList()) {
                        if (pictures.getPictureUrl() != null) {
                            // Remote photos are marked uploaded and carry a null description, so
                            // none count toward titled rows.
                            PhotoDetailsEntity entity = new PhotoDetailsEntity(jobId, eventCode,
                                    pictures.getPictureUrl(), true, null, "image");
                            photoEntities.add(entity);
                        }
                    }
                    refreshPhotoList();
                }
            } else if (requestName.equals("refresh_token")) {
                TokenModel token = (TokenModel) response.body();
                AppUtils.saveToken(token, getApplicationContext());
                if (lastRequestName.equals("get_pick_up_details"))
                    fetchPickUpDetails(jobId, eventCode);
            }
        } else {
            // A 401 on a normal request saves its name and starts a token refresh; a 401 on the
            // refresh itself clears the token and logs out.
            if (response.code() == 401) {
                if (requestName.equalsIgnoreCase("refresh_token")) {
                    AppUtils.clearSession(getApplicationContext());
                    logout();
                } else {
                    lastRequestName = requestName;
                    refreshToken(getApplicationContext(), requestCallback);
                }
            } else if (requestName.equalsIgnoreCase("refresh_token")
                    && response.code() == 400) {
                AppUtils.clearSession(this);
                logout();
            } else {
                try {
                    // Other failures are only logged with their error body; the list stays as it
                    // was.
                    String errorBody = response.errorBody().string();
                    helper.logApiError(call, response.code(), null, errorBody, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable throwable, String requestName) {
        // Transport failures are logged with code 0 and the throwable, then the user sees a
        // generic toast.
        helper.logApiError(call, 0,
                throwable, null, true);
        dismissProgressDialog();
        Toast.makeText(this,
                getResString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Keys by description, so for duplicate descriptions the later photo wins and the earlier one
     * is appended as a leftover in mergePhotos.
     */
    private Map<String, PhotoDetailsEntity> mapByDescription(
            List<PhotoDetailsEntity> photos) {
        Map<String, PhotoDetailsEntity> map = new HashMap<>();

        if (!AppUtils.isEmpty(photos)) {
            for (PhotoDetailsEntity pde : photos) {
                map.put(pde.getDescription(), pde);
            }
        }

        return map;
    }

    /**
     * The event code is passed as the second id, and the request name must match the one checked
     * in onResponse.
     */
    private void fetchPickUpDetails(String jobId, String eventCode) {
        callApi(apiService.getPickUpDetails(session.getAccessToken(),
                jobId, eventCode), requestCallback,
                "get_pick_up_details");
    }
}
