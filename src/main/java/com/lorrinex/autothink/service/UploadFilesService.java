/*
 * Uploads the photos queued for a job and event to the server one at a time, as a foreground
 * service, then moves on to the next queued job until none remain. onStartCommand picks a job
 * through processNextJob, startJob loads its photo rows, and uploadNextPhoto and onResponse take
 * turns: each successful response deletes the file and the acknowledged rows, then asks for the
 * next photo. The fields jobId, eventCode, comments, photoDetails and uploadIndex hold the job in
 * progress, and resetState clears them between jobs. A 401 on an upload triggers a token refresh
 * and a retry of the same photo; other failures or a lost network stop the service and leave
 * unfinished rows in the database for a later start.
 */
package com.lorrinex.autothink.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorrinex.autothink.dao.FilesUploadDao;
import com.lorrinex.autothink.dao.PhotoDetailsDao;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.PhotoDetailsEntity;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.ApiService;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.RetrofitClients;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.model.FileInfo;
import com.lorrinex.autothink.model.PickUpupdateResponse;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.EventLogger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own ApiCallback: the TimedCallback built in onCreate reports each upload and refresh
 * result back to onResponse or onFailure, along with the endpoint label given to enqueueCall.
 */
public class UploadFilesService extends Service implements ApiCallback {

    private final String TAG = UploadFilesService.class.getName();

    private SessionManager userPrefs;
    private ApiService apiService;
    private TimedCallback apiCaller;
    /**
     * Set by enqueueCall and cleared at the top of onResponse; while it is set, onStartCommand
     * ignores new starts and onDestroy cancels it.
     */
    private Call currentCall;

    private String jobId, eventCode, comments;
    private EventLogger eventLogger;

    private FilesUploadDao filesUploadDao;
    private PhotoDetailsDao photoDetailsDao;
    /**
     * Id of the signature photo being sent. The signature part carries no guid, so onResponse
     * deletes this row itself when the server returns no ack ids. It is reset at the start of each
     * uploadPhoto.
     */
    private String pendingAckId;

    private List<PhotoDetailsEntity> photoDetails;
    /**
     * Index into photoDetails of the photo being uploaded. The value -1 means none yet:
     * uploadNextPhoto increments before reading, so the first upload uses index 0.
     */
    private int uploadIndex = -1;
    private final IBinder binder = new LocalBinder();
    /**
     * Endpoint label that got a 401, read after a successful token refresh; only "upload_photos"
     * is retried.
     */
    private String retryEndpoint;

    /**
     * Set in onDestroy so that a response arriving after destruction neither broadcasts nor starts
     * the next upload.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        eventLogger = new EventLogger(getApplicationContext());

        apiService = RetrofitClients.getUploadInstance().create(ApiService.class);
        apiCaller = new TimedCallback(this, eventLogger);
        userPrefs = SessionManager.getInstance(getApplicationContext());

        // Database Dependencies
        AppDataBase dataBase = AppDataBase.getInstance(getApplicationContext());
        filesUploadDao = dataBase.filesDao();
        photoDetailsDao = dataBase.photoDao();

        // Setup Foreground Service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The foreground notification and the sync_started broadcast are both issued only on
            // API 26 and above; on older versions the service runs as a plain started service and
            // nothing is broadcast here.
            startForeground(1001, AppUtils.buildForegroundNotification(this, "Photos are uploading to server"));
            Intent intent = new Intent("com.sync_started");
            getApplicationContext().sendBroadcast(intent);
        }
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a request is in flight leaves the running chain alone; it goes on to every
        // queued row once its job is done.
        if (currentCall != null) {
            return START_NOT_STICKY;
        }

        // Extras may be absent; with a null or empty jobId or eventCode, processNextJob falls back
        // to the first pending row instead of a specific job.
        jobId = intent.getStringExtra("key_pref_job_id");
        eventCode = intent.getStringExtra("key_pref_event_code");

        processNextJob();

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the uploads when the user removes the app's task; onDestroy then cancels the
        // request in flight, and unfinished rows stay queued.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the in-flight upload or refresh. Photo rows not yet acknowledged stay in the
        // database, so a later start resumes the job.
        if (currentCall != null && !currentCall.isCanceled())
            currentCall.cancel();

        destroyed = true;
        // com.sync_completed is sent on every destruction, whether the queue emptied, the network
        // was lost or a request failed.
        Intent intent = new Intent("com.sync_completed");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Returns the job's photo rows whose files still exist, and deletes from the database each row
     * with an empty path or a missing file. A file named signature.png, in any letter case, goes
     * to the front so it is uploaded first; e.g. stored rows [a.jpg, signature.png, b.jpg] give
     * [signature.png, a.jpg, b.jpg].
     */
    private List<PhotoDetailsEntity> getPendingPhotos() {
        List<PhotoDetailsEntity> photosList = new ArrayList<>();
        List<PhotoDetailsEntity> storedPhotos = photoDetailsDao.getPhotos(jobId, eventCode);

        // Add existing files in image list
        if (!AppUtils.isEmpty(storedPhotos))
            for (PhotoDetailsEntity photoDetails : storedPhotos) {
                if (!TextUtils.isEmpty(photoDetails.getPhotoPath())) {
                    File pendingPhoto = new File(photoDetails.getPhotoPath());
                    if (pendingPhoto.exists()) {
                        if (pendingPhoto.getName().equalsIgnoreCase("signature.png"))
                            photosList.add(0, photoDetails);
                        else
                            photosList.add(photoDetails);
                    } else {
                        photoDetailsDao.deletePhotoById(photoDetails.getId());
                    }
                } else {
                    photoDetailsDao.deletePhotoById(photoDetails.getId());
                }
            }
        return photosList;
    }

    /**
     * Copies the job's fields from the queue row and starts uploading its photos. A job with no
     * remaining photos is marked uploaded at once and the next queued job begins; a null row stops
     * the service.
     */
    private void startJob(FilesUploadInfo filesUploadInfo) {
        if (filesUploadInfo != null) {
            jobId = filesUploadInfo.getJobId();
            eventCode = filesUploadInfo.getEventStatus();
            comments = filesUploadInfo.getComments();
            photoDetails = getPendingPhotos();
            if (photoDetails != null && photoDetails.size() > 0) {
                uploadNextPhoto();
            } else {
                filesUploadDao.markUploaded(jobId, eventCode);
                resetState();
                processNextJob();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Advances uploadIndex and uploads that photo. Past the last photo, it marks the job uploaded,
     * deletes the job's directory, clears state and moves to the next queued job. It is called
     * from startJob, from onResponse after each success, and from uploadPhoto when a file has gone
     * missing.
     */
    private void uploadNextPhoto() {
        uploadIndex++;
        if (photoDetails != null && uploadIndex < photoDetails.size()) {
            PhotoDetailsEntity photoDetails = this.photoDetails.get(uploadIndex);
            File nextPhoto = new File(photoDetails.getPhotoPath());
            // Here a signature is any file name containing "signature", which is wider than the
            // exact signature.png match that put it first in getPendingPhotos.
            boolean isSignature = nextPhoto.getName().contains("signature");
            uploadPhoto(photoDetails.getId(), nextPhoto, isSignature);
            // The queue row's status is set to 1001 once the signature upload has been enqueued,
            // before its response arrives.
            if (isSignature)
                filesUploadDao.updateStatus(jobId, eventCode, 1001);
        } else {
            // Marked sync completed in database
            filesUploadDao.markUploaded(jobId, eventCode);
            deleteJobFiles();
            resetState();
            processNextJob();
        }
    }

    /**
     * Clearing jobId and eventCode makes processNextJob query the first pending row instead of the
     * job just finished; uploadIndex returns to -1 for the next job's first photo.
     */
    private void resetState() {
        jobId = null;
        eventCode = null;
        uploadIndex = -1;
        photoDetails = null;
        comments = null;
    }

    /**
     * With both keys set, this fetches that job's row; otherwise it fetches the first pending row.
     * An empty result stops the service, which ends the chain.
     */
    private void processNextJob() {
        List<FilesUploadInfo> images;
        if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(eventCode))
            images = filesUploadDao.getByKeys(jobId, eventCode);
        else
            images = filesUploadDao.getFirstPending();

        if (images != null && images.size() > 0)
            startJob(images.get(0));
        else
            stopSelf();
    }

    /**
     * Builds a multipart form with the photo file and enqueues the pickup update for the current
     * job. The signature goes in a "signature" part and is remembered in pendingAckId; any other
     * photo goes in "pictures[][picture]" with its id as "pictures[][guid]". A missing file is
     * skipped in favour of the next photo, but only while the service still reports itself
     * running.
     */
    private void uploadPhoto(String pictureId, File photo, boolean isSignature) {
        pendingAckId = null;
        if (photo != null && photo.exists()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart(isSignature ? "signature" : "pictures[][picture]", photo.getName(), RequestBody.create(photo, MediaType.parse("multipart/form-data")));

            if (isSignature)
                pendingAckId = pictureId;
            else
                builder.addFormDataPart("pictures[][guid]", pictureId);

            // Null comments are sent as an empty string, and the field keeps that value for the
            // job's remaining photos.
            if (comments == null)
                comments = "";

            MultipartBody multipartBody = builder.build();
            // The API receives CMPKUP in place of SSDELY, while eventCode itself is unchanged, so
            // database lookups and the job directory still use SSDELY.
            String eventToApi = eventCode.equals("SSDELY") ? "CMPKUP" : eventCode;
            Call<PickUpupdateResponse> call = apiService.updatePickUpDetails(userPrefs.getAccessToken(), jobId, eventToApi, comments, multipartBody);
            eventLogger.logPickUp(jobId, eventToApi, photo.getName(), photo.getAbsolutePath());
            enqueueCall(call, "upload_photos");

        } else if (AppUtils.isServiceRunning(UploadFilesService.class, this)) {
            uploadNextPhoto();
        }
    }

    /**
     * Records the call as currentCall and hands it to TimedCallback under its endpoint label,
     * which onResponse uses to tell uploads from token refreshes. Without a network, the service
     * stops instead and the job stays queued.
     */
    private void enqueueCall(Call request, String endpoint) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            currentCall = request;
            apiCaller.enqueue(request, endpoint);
        } else {
            stopSelf();
        }
    }

    /**
     * Removes the files one level deep under filesDir/jobId/eventCode and then the directory
     * itself; e.g. job 42 with event SSDELY clears filesDir/42/SSDELY.
     */
    private void deleteJobFiles() {
        File filesDirectory = getFilesDir();
        File dirDelete = new File(filesDirectory + "/" + jobId + "/" + eventCode);
        if (dirDelete.exists()) {
            for (File file: dirDelete.listFiles()) {
                if (file.exists()) {
                    file.delete();
                }
            }

            dirDelete.delete();
        }
    }

    @Override
    public void onResponse(Call call, Response response, String endpoint) {
        // Cleared first, so that once this call has finished a new onStartCommand is no longer
        // ignored.
        currentCall = null;
        if (response.isSuccessful()) {

            if (endpoint.equals("upload_photos")) {

                // uploadIndex has not moved since the request was sent, so it still points at the
                // photo just uploaded.
                if (photoDetails != null && uploadIndex < photoDetails.size()) {

                    PhotoDetailsEntity pendingPhoto = photoDetails.get(uploadIndex);
                    File deletedPhoto = new File(pendingPhoto.getPhotoPath());

                    // Delete Uploaded Photo File
                    if (deletedPhoto.exists()) {
                        deletedPhoto.delete();
                    }

                    PickUpupdateResponse pickUpResponse = (PickUpupdateResponse) response.body();
                    // When the server lists acknowledged ids, those rows are removed; otherwise
                    // only the signature's row is. Without ack ids, a non-signature row stays
                    // while its file is already deleted, and the next getPendingPhotos drops that
                    // row because the file is missing.
                    if (pickUpResponse != null && pickUpResponse.getAckIds() != null) {
                        photoDetailsDao.deletePhotosByIds(pickUpResponse.getAckIds());
                    } else if (!TextUtils.isEmpty(pendingAckId)) {
                        List<String> ackIds = new ArrayList<>();
                        ackIds.add(pendingAckId);
                        photoDetailsDao.deletePhotosByIds(ackIds);
                        pendingAckId = null;
                    }

                    // The refresh_photos broadcast carries a FileInfo with the job, the event and
                    // the deleted file. The chain continues only if the service is neither
                    // destroyed nor reported stopped.
                    if (!destroyed && AppUtils.isServiceRunning(UploadFilesService.class, this)) {
                        FileInfo upload = new FileInfo();
                        upload.setJobId(jobId);
                        upload.setJobEvent(eventCode);
                        upload.setFile(deletedPhoto);

                        Intent intent = new Intent("com.refresh_photos");
                        intent.putExtra("sync_completed_file_details", upload);
                        getApplicationContext().sendBroadcast(intent);

                        uploadNextPhoto();
                    }
                }
            } else if (endpoint.equalsIgnoreCase("refresh_token")) {
                // Once the new token is saved, the photo at the unchanged uploadIndex is sent
                // again, so the upload that got the 401 is retried with the new token.
                AppUtils.saveToken((TokenModel) response.body(), this);
                if (retryEndpoint.equals("upload_photos")) {
                    PhotoDetailsEntity pendingPhoto = photoDetails.get(uploadIndex);
                    File nextPhoto = new File(pendingPhoto.getPhotoPath());
                    boolean isSignature = nextPhoto.getName().contains("signature");
                    uploadPhoto(pendingPhoto.getId(), nextPhoto, isSignature);
                }
            }
        } else {
            // Status 422 stops the service without logging the error body.
            if (response.code() == 422) {
                stopSelf();
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 on the refresh itself clears the session, stops the service and calls
                // redirectToLogin. A 401 on an upload stores the endpoint and refreshes the token,
                // and the retry happens in the refresh_token success branch above.
                if (endpoint.equalsIgnoreCase("refresh_token")) {
                    AppUtils.clearSession(this);
                    stopSelf();
                    AppUtils.redirectToLogin(getApplicationContext());
                } else {
                    retryEndpoint = endpoint;
                    refreshToken();
                }
            } else {
                // A 400 on the refresh also clears the session. Every error other than 401 and 422
                // stops the service and passes the error body to EventLogger with isThrowable
                // false, so that body text is what gets classified and stored.
                if (endpoint.equalsIgnoreCase("refresh_token") && response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    AppUtils.clearSession(this);
                    AppUtils.redirectToLogin(getApplicationContext());
                }
                try {
                    stopSelf();
                    String errMsg = response.errorBody().string();
                    eventLogger.logApiError(call, response.code(), null, errMsg, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String endpoint) {
        // Any transport failure stops the service, and the current photo and its row stay queued.
        stopSelf();
    }

    /**
     * Requests a new token with the stored refresh token and the refresh_token grant type; the
     * result arrives in onResponse under the "refresh_token" label.
     */
    private void refreshToken() {
        Call<TokenModel> call = apiService.refreshToken(AppUrls.Credentials.clientId, AppUrls.Credentials.clientSecret, userPrefs.getRefreshToken(), "refresh_token");
        enqueueCall(call, "refresh_token");
    }
}
