/*
 * Lets a signed-in user view and edit their first and last name, change the profile photo from the
 * camera or the gallery, clear a default preference, open the offline photo gallery, and send
 * stored API error logs to the server. On creation it loads the profile from the server when
 * online, or otherwise from the user cached in the session. Every server call goes through
 * callApi with the shared requestHandler and a string tag, and onResponse and onFailure branch on
 * that tag. A 401 stores the failing tag, refreshes the token and replays the matching call. Photo
 * results return through onActivityResult, which compresses, shows, caches and uploads the image.
 */
package com.lorrinex.autothink.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.lorrinex.autothink.App;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.dao.ApiLogsDao;
import com.lorrinex.autothink.entity.APILogsEntity;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.model.Image;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.model.User;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity for Updating user profile details
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, ApiCallback {

    private EditText firstNameInput;
    private EditText lastNameInput;
    private Button cancelButton;
    private Button saveButton;
    private User currentUser;
    /**
     * One callback shared by every request on this screen, built in initViews with this activity
     * as the ApiCallback, so it must exist before loadUserProfile makes its first call.
     */
    private TimedCallback requestHandler;
    /**
     * The last image passed to setProfileImage, kept so that an upload rejected with 401 can be
     * sent again after the token refresh.
     */
    private Uri tempImageUri;
    private ImageView userImageView;
    /**
     * Absolute path of the temp file the camera writes into, set by createImageFile and read back
     * in onActivityResult for request code 4.
     */
    private String photoPath;
    private Uri photoUri;
    private ImageView editImageView;

    private TextView emailView;
    private TextView phoneView;
    private Toolbar toolbar;

    private TextView employeeIdView;
    private TextView appDetailsView;

    /**
     * Both menu items stay null until onCreateOptionsMenu runs; the visibility of fromCameraItem
     * also serves as the edit-mode flag checked by onBackPressed.
     */
    private MenuItem fromCameraItem;
    private MenuItem fromCameraRollItem;
    /**
     * Snapshot of the logs sent by sendErrorReports; on success only these ids are deleted, so
     * logs written after the send are kept.
     */
    private List<APILogsEntity> apiLogs;
    private ApiLogsDao apiLogDao;

    /**
     * Tag of the request that got a 401, read after a successful token refresh to decide which
     * call to replay.
     */
    private String lastRequestTag;

    /**
     * Open the camera to capture a profile photo
     */
    void openCamera() {
        // The camera is started only if some installed activity can handle the capture intent;
        // otherwise the tap does nothing.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // If creating the file throws, photoFile stays null, the camera is not launched
                // and a toast says so.
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {

                // The camera app runs in another process, so it gets a content URI from the
                // FileProvider instead of a raw path; the authority string must match the provider
                // the app declares.
                photoUri = FileProvider.getUriForFile(this,
                        "com.lorrinex.autothink.fileprovider",
                        photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Request code 4 marks a camera result in onActivityResult.
                startActivityForResult(i, 4);
            }
        }
    }

    /**
     * This method will create photo file
     *
     * @return photo file
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // The file goes into app-private internal storage; createTempFile inserts a unique part
        // between the prefix and suffix, so each capture gets a new file.
        File storageDir = getFilesDir();
        File photoFile = File.createTempFile("profileImage", ".jpg", storageDir);
        // Saved for onActivityResult, which only receives the result code and not the file.
        photoPath = photoFile.getAbsolutePath();
        return photoFile;
    }

    /**
     * Fetch user profile from webservice
     */
    private void fetchUserProfile() {
        String auth = session.getAccessToken();
        // The "user_profile" tag makes onResponse save and show the returned user, and it is also
        // the tag the token-refresh path uses to call this method again.
        callApi(apiService.getCurrentUser(auth), requestHandler, "user_profile");
    }

    /**
     * Map the form data to associated model object
     *
     * @return User
     */
    private User buildUserFromForm() {

        // Builds a fresh User from the form; the address and image are not editable here, so they
        // are carried over from currentUser when it is known.
        User user = new User();
        user.setFirstName(firstNameInput.getText().toString().trim());
        user.setLastName(lastNameInput.getText().toString().trim());
        user.setEmail(emailView.getText().toString().trim());
        user.setPhonenumber(phoneView.getText().toString().trim());

        if (currentUser != null) {
            user.setAddress(currentUser.getAddress());
            if (currentUser.getImageDetails() != null) {
                user.setImageDetails(currentUser.getImageDetails());
            }
        }
        return user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Views and requestHandler must exist before loadUserProfile, which may start a request or
        // fill the form right away.
        initViews();
        loadUserProfile();
    }

    /**
     * Initialise views
     */
    private void initViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar,getResources().getString(R.string.profile));
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();
        TextView tvPersonalInfo = findViewById(R.id.personal_info);
        tvPersonalInfo.setTextColor(AppColors.primaryColor);
        TextView tvSettings = findViewById(R.id.settings);
        tvSettings.setTextColor(AppColors.primaryColor);
        userImageView = findViewById(R.id.user_image);
        editImageView = findViewById(R.id.iv_edit_user_image);

        Drawable wrappedDrawable = getResources().getDrawable(R.drawable.bg_pin);
        AppColors.tintDrawable(wrappedDrawable, AppColors.primaryColor);
        editImageView.setBackground(wrappedDrawable);
        editImageView.setOnClickListener(this);

        firstNameInput = findViewById(R.id.first_name);
        lastNameInput = findViewById(R.id.last_name);
        this.emailView = findViewById(R.id.user_email);
        this.phoneView = findViewById(R.id.user_phone_number);

        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        findViewById(R.id.rl_clear_defaults).setOnClickListener(this);
        findViewById(R.id.rl_offline_photos).setOnClickListener(this);
        findViewById(R.id.rl_update_errors).setOnClickListener(this);

        employeeIdView = findViewById(R.id.tv_employee_id);
        appDetailsView = findViewById(R.id.tv_app_details);
        String server = ((App) getApplicationContext()).getEnvironmentName();
        // Gives a line like "label   staging 2.3.1(45)": account label, three spaces, environment
        // name, version name and the version code in brackets; %d requires the version code to be
        // an integral type.
        String appDetails = String.format("%s   %s %s(%d)", session.getServiceProviderName(), server, AppUtils.getVersionName(), AppUtils.getVersionCode());
        appDetailsView.setText(appDetails);

        saveButton = findViewById(R.id.save_profile_details_btn);
        saveButton.setBackgroundColor(AppColors.primaryColor);
        saveButton.setOnClickListener(this);

        // DAO for the stored API error logs, used by sendErrorReports and by the
        // "update_api_errors" success branch.
        apiLogDao = AppDataBase.getInstance(this).apiLogsDao();

        requestHandler = new TimedCallback(this, helper);
    }

    /**
     * Get selected image from gallery
     */
    private void pickImageFromGallery() {
        // Picks from the shared external images collection; request code 1 marks the gallery
        // result in onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(photoPickerIntent, 1);
        }
    }

    /**
     * Load user details from preference or webservice
     */
    private void loadUserProfile() {

        // Online, the profile comes from the server and fills the form in onResponse; offline, the
        // cached user is shown, and if none is cached the form stays empty.
        if (AppUtils.isNetworkAvailable(this)) {
            fetchUserProfile();
        } else {
            currentUser = session.getCurrentUser();
            if (currentUser != null) {
                populateViews(currentUser);
            }
        }
    }

    /**
     * This method will send offline error reports to server
     */
    private void sendErrorReports() {
        // Reads every stored log into the apiLogs field, so the same list later gives the ids to
        // delete after the server accepts it.
        apiLogs = apiLogDao.getLogs();
        if (!AppUtils.isEmpty(apiLogs)) {
            JsonArray errJsonArray = APILogsEntity.toJsonArray(apiLogs);
            final JsonObject errReport = new JsonObject();
            // The server receives the logs as an array under the single key "error_report_data".
            errReport.add("error_report_data", errJsonArray);
            callApi(apiService.sendErrorReport(session.getAccessToken(), errReport), requestHandler, "update_api_errors");
        } else {
            Toast.makeText(this, "There are no error logs available to send.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return true if first name is filled otherwise return false
     */
    private boolean isFirstNameFilled() {
        String firstName = firstNameInput.getText().toString();

        // Only the first name is required; whitespace alone counts as empty, so "  " trims to ""
        // and gives false.
        return firstName != null && !firstName.trim().isEmpty();
    }

    /**
     * Populate user profile in view UI
     *
     * @param user model data
     */
    private void populateViews(User user) {
        if (user == null) {
            return;
        }
        // The display name joins both parts with a space: "Ana" and "Li" give "Ana Li", "Ana" with
        // no last name gives "Ana", and no first name with "Li" gives " Li".
        StringBuilder userName = new StringBuilder();
        if (!TextUtils.isEmpty(user.getFirstName())) {
            userName.append(user.getFirstName());
        }
        if (!TextUtils.isEmpty(user.getLastName())) {
            userName.append(" " + user.getLastName());
        }
        // Stored before the form is filled, so the saved name reflects the loaded user and not
        // later edits in the form.
        session.setUserName(userName.toString());

        String empId = user.getEmployeeId();
        // The employee id row is hidden when the user has none, instead of showing an empty field.
        if (TextUtils.isEmpty(empId)) {
            employeeIdView.setVisibility(View.GONE);
        } else {
            employeeIdView.setVisibility(View.VISIBLE);
            employeeIdView.setText(empId);
        }
        firstNameInput.setText(user.getFirstName());
        lastNameInput.setText(user.getLastName());
        emailView.setText(user.getEmail());
        phoneView.setText(user.getPhonenumber());

        // Without image details the image view is left showing whatever it already had.
        if (user.getImageDetails() != null) {
            AppUtils.loadImage(this, user.getImageDetails().getUrl(), userImageView);
        }
    }

    /**
     * Pick an image from gallery, asking for storage permission when needed
     */
    void pickImageWithPermission() {
        // Runtime permissions exist only from API 23; below that the permission is granted at
        // install and the gallery opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppUtils.hasStoragePermission(this)) {
                pickImageFromGallery();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showGalleryPermissionRationale(this);
            } else {
                // Request code 2 is handled by the gallery branch of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            pickImageFromGallery();
        }
    }

    /**
     * Handle response from API's
     *
     * @param call
     * @param response
     * @param requestTag
     */
    @Override
    public void onResponse(Call call, Response response, String requestTag) {
        // The progress dialog is dismissed first, whatever the outcome.
        dismissProgressDialog();
        // Success branches on the tag; "user_profile" and "upload_user_image" are matched exactly,
        // the others ignoring case.
        if (response.isSuccessful() && requestTag != null) {
            if (requestTag.equalsIgnoreCase("update_user_profile")) {
                // The user returned by the server replaces both the in-memory and the cached user.
                currentUser = (User) response.body();
                session.setCurrentUser(currentUser);

                if (currentUser != null) {
                    session.setFcmToken(currentUser.getPushNotificationToken());
                }
                showMessageDialog(getResources().getString(R.string.user_details_updated_msg));
            } else if (requestTag.equals("user_profile")) {
                currentUser = (User) response.body();
                if (currentUser != null) {
                    session.setUserId(currentUser.getUserId());
                    session.setCurrentUser(currentUser);
                    populateViews(currentUser);
                    session.setFcmToken(currentUser.getPushNotificationToken());
                }
            } else if(requestTag.equals("upload_user_image")){
                currentUser = (User) response.body();
                session.setCurrentUser(currentUser);
                if (currentUser != null) {
                    session.setFcmToken(currentUser.getPushNotificationToken());
                }
                Toast.makeText(this, getResString(R.string.profile_photo_updated), Toast.LENGTH_SHORT).show();

            } else if (requestTag.equalsIgnoreCase("update_api_errors")) {
                // Ids come from the apiLogs snapshot taken by sendErrorReports; an empty list
                // skips the delete.
                List<Integer> apiLogIds = extractLogIds(apiLogs);
                if (!AppUtils.isEmpty(apiLogIds)) {
                    apiLogDao.deleteByIds(apiLogIds);
                }
                Toast.makeText(this, "Reported successfully.", Toast.LENGTH_SHORT).show();
            } else if (requestTag.equalsIgnoreCase("refresh_token")) {
                // After the new token is saved, the request named by lastRequestTag is made again.
                AppUtils.saveToken((TokenModel) response.body(), this);
                if (lastRequestTag.equals("user_profile")) {
                    fetchUserProfile();
                } else if (lastRequestTag.equals("update_user_profile")) {
                    // The update is rebuilt from the current form contents, so edits made while
                    // the token was refreshed are sent.
                    updateProfile(buildUserFromForm());
                } else if (lastRequestTag.equals("upload_user_image")) {
                    if(tempImageUri != null){
                        // The replayed upload uses tempImageUri, the last image chosen.
                        uploadUserImage(tempImageUri.toString(), session.getUserId());
                    }
                } else if (lastRequestTag.equals("update_api_errors")) {
                    sendErrorReports();
                }
            }
        } else {
            // A 401 on an ordinary request starts a token refresh; a 401 on the refresh itself
            // means the session cannot be renewed, so it is cleared and the user logged out.
            if (response.code() == 401) {
                if (requestTag.equalsIgnoreCase("refresh_token")) {
                    AppUtils.clearSession(this);
                    logout();
                } else {
                    lastRequestTag = requestTag;
                    refreshToken(this, requestHandler);
                }
            } else if (requestTag.equalsIgnoreCase("refresh_token") && response.code() == 400) {
                AppUtils.clearSession(this);
                logout();
            } else {
                try {
                    // OkHttp lets an error body be read only once, so the text is read into a
                    // string and used both for the message to the user and for the error log.
                    String error = response.errorBody().string();
                    showApiError(error, response.code());
                    helper.logApiError(call, response.code(), null, error, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Show or hide the picture source menu items
     *
     * @param isEditMode boolean
     */
    public void setEditMode(boolean isEditMode) {
        // The menu items can still be null before onCreateOptionsMenu, but the title is updated
        // either way.
        if ((fromCameraRollItem != null) && (null != fromCameraItem)) {
            fromCameraItem.setVisible(isEditMode);
            fromCameraRollItem.setVisible(isEditMode);
        }
        // In edit mode the title is cleared so the toolbar shows the two picture-source actions.
        toolbar.setTitle(isEditMode ? "" : getResources().getString(R.string.profile));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatching so the check below only runs when an EditText had focus
        // as the touch arrived.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            if (w == null) {
                return ret;
            }
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the focused view's parent coordinates: for a view
            // with screen x 100 and left 20, a touch at rawX 50 gives 50 + 20 - 100 = -30, left of
            // 20, so it is outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Lifting a finger outside the focused field hides the keyboard; the touch is still
            // dispatched normally and ret is returned unchanged.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                }

            }
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored here and only passed to super.
        if (resultCode == RESULT_OK) {
            Uri profileImageUri = null;
            try {
                if (requestCode == 4) {
                    // The camera wrote to photoPath; the compressed copy's path becomes a URI with
                    // no scheme, whose toString later gives back the plain path that
                    // uploadUserImage turns into a File.
                    profileImageUri = Uri.parse(compressImage(photoPath).getAbsolutePath());

                } else if (requestCode == 1) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {

                        // A gallery result is a content URI, so its file path is looked up in
                        // MediaStore before compressing.
                        File compressedFile = compressImage(getFilePathFromUri(selectedImage));
                        profileImageUri = Uri.parse(compressedFile.getAbsolutePath());
                    }
                }
                // If no URI was produced, setProfileImage does nothing, and the picture-source
                // items are hidden again either way.
                setProfileImage(profileImageUri);
                setEditMode(false);
            } catch (Exception e) {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A visible camera item means edit mode, so back leaves edit mode instead of closing the
        // screen.
        if ((fromCameraItem != null) && fromCameraItem.isVisible()) {
            setEditMode(false);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_profile_details_btn:
                // The keyboard is hidden before validating so a toast or dialog is not covered.
                hideKeyboard(firstNameInput);
                if (isFirstNameFilled()) {
                    // Offline saves are not queued; the user only gets a no-network dialog and the
                    // form keeps its edits.
                    if (AppUtils.isNetworkAvailable(this)) {
                        updateProfile(buildUserFromForm());
                    } else {
                        showMessageDialog(getResources().getString(R.string.no_network));
                    }
                } else {
                    Toast.makeText(this, getResString(R.string.first_name_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cancel_btn:
                hideKeyboard(firstNameInput);
                finish();
                break;
            case R.id.iv_edit_user_image:
                setEditMode(true);
                break;
            case R.id.rl_clear_defaults:
                // Passing null clears the stored default preference.
                session.setDefaultMaps(null);

                Toast.makeText(this, getResString(R.string.cleared_default_preference), Toast.LENGTH_SHORT).show();
                break;
            case R.id.rl_offline_photos:
                Intent offlineGallery = new Intent(ProfileActivity.this, GalleryActivity.class);
                startActivity(offlineGallery);
                break;
            case R.id.rl_update_errors:
                sendErrorReports();
                break;
        }

    }

    /**
     * Update use profile details via webservice
     *
     * @param user
     */
    private void updateProfile(User user) {
        // Only id, first name, last name and email are sent; phone and address are not part of the
        // update.
        Map<String, Object> params = toRequestParams(user);
        callApi(apiService.updateUser(session.getAccessToken(), session.getUserId(), params), requestHandler, "update_user_profile");
    }

    /**
     * Upload use image via webservice
     *
     * @param profileImagePath image path
     * @param userId
     */
    private void uploadUserImage(String profileImagePath, String userId) {
        if (profileImagePath == null) {
            return;
        }
        File file = null;
        try {
            file = new File(profileImagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The file is sent as a multipart part named "image", carrying its own file name and a
        // wildcard media type.
        RequestBody mFile = RequestBody.create(MediaType.parse("*/*"), file);
        MultipartBody.Part multipart = MultipartBody.Part.createFormData("image", file.getName(), mFile);


        // On success onResponse replaces the cached user with the one returned by the server and
        // shows a toast.
        callApi(apiService.uploadUserPhoto(session.getAccessToken(), userId, multipart), requestHandler, "upload_user_image");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_picture_source_menu, menu);
        // Kept in fields so setEditMode and onBackPressed can toggle and read their visibility.
        fromCameraItem = menu.findItem(R.id.fromCamera);
        fromCameraRollItem = menu.findItem(R.id.fromCameraRoll);
        // The menu starts outside edit mode, with both source items hidden.
        setEditMode(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fromCamera:
                // Without camera permission it is requested; the code-3 branch of
                // onRequestPermissionsResult opens the camera once it is granted.
                if (AppUtils.hasCameraPermission(this)) {
                    openCamera();
                } else {
                    requestCameraPermission(this);
                }
                return true;
            case R.id.fromCameraRoll:
                pickImageWithPermission();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 is the camera request and code 2 the storage request; an empty grantResults
        // array, as from an interrupted request, counts as a denial.
        if (requestCode == 3) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // When the system will no longer show a rationale, asking again would not show a
                // prompt, so a dialog points the user to settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    showSettingsDialog(getResources().getString(R.string.enable_permission_settings_msg));
                }
            }
        } else if (requestCode == 2) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showSettingsDialog(getResources().getString(R.string.enable_permission_settings_msg));
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String requestTag) {
        dismissProgressDialog();
        // Network failures and timeouts are logged with status 0 and the throwable instead of an
        // error body.
        helper.logApiError(call, 0, t, null, true);
        // The toast is skipped when the screen is finishing, and the application context is used
        // for it.
        if (!isFinishing()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Map the model object to API params
     *
     * @param user
     * @return Map<String, Object>
     */
    private Map<String, Object> toRequestParams(User user) {
        // A null user gives an empty map rather than null.
        Map<String, Object> params = new HashMap<>();
        if (user != null) {
            params.put("id", user.getUserId());
            params.put("first_name", user.getFirstName());
            params.put("last_name", user.getLastName());
            params.put("email", user.getEmail());
        }
        return params;
    }

    /**
     * Job events need no handling on this screen.
     */
    @Override
    void onNewJobAllocated() {

    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {

    }

    /**
     * Shows the chosen image at once, stores it on the cached user, or on a form-built user when
     * none is cached, and uploads it; a null URI does nothing.
     */
    public void setProfileImage(Uri profileImageUri) {
        Image image = new Image();

        if (profileImageUri != null) {
            // Remembered so the upload can be replayed after a token refresh.
            tempImageUri = profileImageUri;
            image.setUrl(profileImageUri.toString());
            User user = session.getCurrentUser();
            if (user != null) {
                user.setImageDetails(image);
            } else {
                user = buildUserFromForm();
                user.setImageDetails(image);
            }
            if (user != null) {
                session.setCurrentUser(user);
            }
            AppUtils.loadImage(this, profileImageUri.toString(), userImageView);
            uploadUserImage(profileImageUri.toString(), session.getUserId());
        }
    }

    private String getFilePathFromUri(Uri selectedImage) {

        // Reads the file path from the MediaStore DATA column of the first row for the picked
        // image.
        String[] filePath = {MediaStore.Images.Media.DATA};
        Cursor c = getApplicationContext().getContentResolver().query(selectedImage, filePath,
                null, null, null);
        c.moveToFirst();
        int columnIndex = c.getColumnIndex(filePath[0]);
        String imagePath = c.getString(columnIndex);
        c.close();
        return imagePath;
    }

    /**
     * Extract the ids of the given API logs
     *
     * @param apiLogs
     * @return List<Integer>
     */
    private List<Integer> extractLogIds(List<APILogsEntity> apiLogs) {
        // A null or empty log list yields an empty id list, which makes the caller skip the
        // delete.
        List<Integer> logIds = new ArrayList<>();

        if (!AppUtils.isEmpty(apiLogs)) {
            for (APILogsEntity log : apiLogs) {
                logIds.add(log.getId());
            }
        }
        return logIds;
    }
}
