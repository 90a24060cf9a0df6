/*
 * Lists photos that are still pending upload, grouped by job and event in a three-column grid,
 * lets the user select photos of one job to share or copy to the public Pictures folder, and
 * starts the upload service. onCreate builds the screen through setupViews,
 * which starts LoadFilesTask; the task rebuilds the shared files list from the database and the
 * files directory, and updateList binds that list to a new GalleryAdapter. Selection state is
 * stored on the FileInfo items themselves. A long press enables selection for one job and opens an
 * action mode, and closing that mode clears the selection. Sync broadcasts remove uploaded photos
 * from the same list.
 */
package com.lorrinex.autothink.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.adapter.GalleryAdapter;
import com.lorrinex.autothink.dao.FilesUploadDao;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.listener.RecyclerTouchListener;
import com.lorrinex.autothink.model.FileInfo;
import com.lorrinex.autothink.service.UploadFilesService;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {

    public static final String TAG = GalleryActivity.class.getName();
    private RecyclerView recyclerView;
    private TextView emptyView;
    private GalleryAdapter adapter;
    /**
     * Holds header rows (item type 1, a job/event folder) followed by their photo rows (type 2) in
     * display order; grid positions index straight into this list, so it must stay in step with
     * the adapter.
     */
    private List<FileInfo> files;
    private BroadcastReceiver syncReceiver;
    private ActionModeCallback actionModeCallback;
    private ActionMode actionMode;
    private FilesUploadDao filesUploadDao;
    /**
     * True from the long press that opens the action mode until the mode ends; taps toggle checks
     * only while it is set.
     */
    private boolean selectionMode;
    /**
     * The checked photos of a download that waits for the storage permission; closing the action
     * mode clears the checks before the answer arrives.
     */
    private List<FileInfo> pendingExport;

    /**
     * Clears both the selection-enabled and checked flags on every item; called when the action
     * mode closes so that the grid returns to plain browsing.
     */
    private void clearSelection() {
        if (!AppUtils.isEmpty(files)) {
            for (FileInfo item : files) {
                item.setEnableSelection(false);
                item.setChecked(false);
            }
        }
    }

    /**
     * Collects the checked items that are real files, so header rows, whose file is a directory,
     * are never shared or exported even if they are marked.
     */
    private List<FileInfo> getCheckedFiles() {
        List<FileInfo> checkedFiles = new ArrayList<>();
        for (FileInfo item : files) {
            if (item.isChecked() && item.getFile() != null && !item.getFile().isDirectory()) {
                checkedFiles.add(item);
            }
        }
        return checkedFiles;
    }

    /**
     * Builds the toolbar, connection banner and grid, wires the tap handling, and then starts
     * loading; the DAO must be assigned before LoadFilesTask runs, because its background work
     * reads it.
     */
    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        setupToolbar(findViewById(R.id.toolbar), getResString(R.string.offline_photos));
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();
        emptyView = findViewById(R.id.tv_no_data);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        int spanCount = 3;
        final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // A header spans all three columns, so each job/event group starts on its own row,
                // while a photo fills one cell.
                if (adapter.isHeaderPosition(position)) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The adapter position is used directly as the list index, because headers live in
                // the same list as photos.
                FileInfo item = files.get(position);
                if (item != null && !adapter.isHeaderPosition(position)) {
                    // During selection, a tap on an item of a different job (selection not
                    // enabled) falls through and opens the preview instead of toggling a check.
                    if (selectionMode && item.isEnableSelection()) {
                        item.setChecked(!item.isChecked());
                        adapter.notifyDataSetChanged();
                        updateActionModeTitle(position);
                    } else {
                        File file = item.getFile();
                        // Header rows hold directories, so this check keeps taps on headers from
                        // opening a preview.
                        if (file != null && file.isFile()) {
                            Intent localIntent = new Intent(GalleryActivity.this, PhotoPreviewActivity.class);
                            localIntent.putExtra("path", file.getAbsolutePath());
                            // The preview is opened read-only, with both photo editing and
                            // signature editing switched off.
                            localIntent.putExtra("is_enable_edit", false);
                            localIntent.putExtra("is_signature_edit", false);
                            localIntent.putExtra("key_pref_event_code", item.getJobEvent());
                            localIntent.putExtra("key_pref_job_id", item.getJobId());
                            startActivity(localIntent);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (adapter.isHeaderPosition(position)) {
                } else {
                    // A new selection starts only when no job group is selectable yet, so a long
                    // press during an active selection is ignored.
                    if (!hasSelectedItems()) {
                        // Items are marked before the refresh and before the action mode opens, so
                        // the first title update already counts the pressed photo as 1.
                        selectJobItems(files.get(position).getJobId(), position);
                        adapter.notifyDataSetChanged();
                        startActionMode(position);
                        selectionMode = true;
                        updateActionModeTitle(position);
                    }
                }
            }
        }));
        actionModeCallback = new ActionModeCallback();
        filesUploadDao = AppDataBase.getInstance(this).filesDao();
        new LoadFilesTask().execute();
        registerJobReceiver();
    }

    /**
     * Reports whether any item has selection enabled, meaning a job group is in selection, not
     * whether anything is checked.
     */
    private boolean hasSelectedItems() {
        if (!AppUtils.isEmpty(files)) {
            for (FileInfo item : files) {
                if (item.isEnableSelection()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canWriteStorage() {
        // Below API 23 storage permission is granted at install, so writing is always allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AppUtils.hasStoragePermission(this) : true;
    }

    private void registerSyncReceiver() {
        syncReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch(action) {
                            // The start and completion actions only show a toast; the refresh
                            // action carries the uploaded FileInfo so that it can be removed from
                            // the grid.
                            case "com.sync_completed":
                                Toast.makeText(GalleryActivity.this, "Photos syncing is completed.", Toast.LENGTH_SHORT).show();
                                break;
                            case "com.sync_started":
                                Toast.makeText(GalleryActivity.this, "Photos syncing is started.", Toast.LENGTH_SHORT).show();
                                break;
                            case "com.refresh_photos":
                                FileInfo fileDetails = (FileInfo) intent.getSerializableExtra("sync_completed_file_details");
                                removeFileItem(fileDetails);
                                break;
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sync_started");
        filter.addAction("com.sync_completed");
        filter.addAction("com.refresh_photos");
        // Registered in onCreate and unregistered in onDestroy, so updates arrive for the whole
        // life of the activity, including while it is in the background.
        registerReceiver(syncReceiver, filter);
    }

    /**
     * A null or empty list shows the empty text; otherwise a new adapter is created on each call
     * and replaces the previous one.
     */
    private void updateList() {
        if (AppUtils.isEmpty(files)) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter = new GalleryAdapter(files, this, screenWidth);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setupViews();
        registerSyncReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_first, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_sync) {
            if (AppUtils.isNetworkAvailable(GalleryActivity.this)) {
                startUploadService(null, null);
            } else {
                Toast.makeText(GalleryActivity.this, getResString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 matches the code used by requestStoragePermission when it asks for write access.
        if (requestCode == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ExportFilesTask(pendingExport).execute();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showSettingsDialog(getResources().getString(R.string.enable_permission_settings_msg));
            }
        }
    }

    private void requestStoragePermission() {
        // Shows the rationale when the system asks for one; otherwise it requests
        // WRITE_EXTERNAL_STORAGE with request code 2, which is handled in
        // onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showGalleryPermissionRationale(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
        }
    }

    @Override
    void onNewJobAllocated() {
    }

    /**
     * After a photo is removed, this drops the header row of its job and event when that header is
     * the only matching row left. The count starts at -1, so one match leaves it at 0, and index
     * keeps the last match. Example: with only the header left, the count is 0 and the header is
     * removed; with the header and one photo, the count is 1 and both stay.
     */
    private void removeJobEntry(String jobId, String jobEvent) {
        int matchCount = -1;
        int index = -1;
        if (!AppUtils.isEmpty(files) && jobId != null && jobEvent != null) {
            for (FileInfo file : files) {
                if (file.getJobId().equals(jobId) && jobEvent.equals(file.getJobEvent())) {
                    index = files.indexOf(file);
                    if (matchCount > 1) {
                        break;
                    }
                    matchCount++;
                }
            }
        }
        if (matchCount < 1 && index != -1 && index < files.size()) {
            // only one row is left for this job and event, so remove it
            files.remove(index);
        }
    }

    /**
     * With both ids it picks only the upload records for that job and event; otherwise it picks
     * all records. The menu passes nulls. The service starts only when it is not already running
     * and records exist.
     */
    private void startUploadService(String jobId, String jobEvent) {
        List<FilesUploadInfo> data;
        if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(jobEvent)) {
            data = database.filesDao().getByKeys(jobId, jobEvent);
        } else {
            data = database.filesDao().getFirstPending();
        }
        final boolean isServiceRunning = AppUtils.isServiceRunning(UploadFilesService.class, this);
        if (!isServiceRunning) {
            if (AppUtils.isEmpty(data)) {
                Toast.makeText(this, "No photos are available to sync.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, UploadFilesService.class);
                intent.putExtra("key_pref_job_id", jobId);
                intent.putExtra("key_pref_event_code", jobEvent);
                // From Android O a service started while the app may be in the background must be
                // started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, "Already uploading is in progress.", Toast.LENGTH_SHORT).show();
        }
    }

    public class LoadFilesTask extends AsyncTask<Void, Void, List<FileInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<FileInfo> doInBackground(Void... voids) {
            // The list is built in a local on the background thread, so taps and sync broadcasts
            // keep the old list until onPostExecute assigns this one and binds it.
            List<FileInfo> files = new ArrayList<>();
            List<FilesUploadInfo> list = filesUploadDao.getPending();
            if (!AppUtils.isEmpty(list)) {
                String jobId = null;
                String eventCode = null;
                for (FilesUploadInfo info : list) {
                    jobId = info.getJobId();
                    eventCode = info.getEventStatus();
                    String customerName = info.getCustomerName();
                    // Photos are read from filesDir/jobId/eventCode; a record whose folder is
                    // missing or empty adds no rows. Each pending record adds its own group, so
                    // two records with the same job and event list the folder twice.
                    File root = new File(getFilesDir() + "/" + jobId + "/" + eventCode);
                    if (root.exists() && root.isDirectory() && root.listFiles().length > 0) {
                        FileInfo header = new FileInfo();
                        header.setJobEvent(eventCode);
                        header.setJobId(jobId);
                        header.setFile(root);
                        header.setLastModified(root.lastModified());
                        header.setCustomerName(customerName);
                        // ITEM_HEADER marks the folder's header row, which the adapter uses to give it
                        // the full grid width.
                        header.setItemType(FileInfo.ITEM_HEADER);
                        files.add(header);
                        for (File jobFile : root.listFiles()) {
                            // Only names ending in ".png" or ".jpg" are listed, and the match is
                            // case-sensitive.
                            if (jobFile.exists() && (jobFile.getName().endsWith(".png") || jobFile.getName().endsWith(".jpg"))) {
                                FileInfo item = new FileInfo();
                                item.setJobEvent(eventCode);
                                item.setJobId(jobId);
                                item.setFile(jobFile);
                                // Each photo takes its folder's modification time, not its own
                                // file's.
                                item.setLastModified(root.lastModified());
                                item.setItemType(FileInfo.ITEM_CHILD);
                                item.setCustomerName(customerName);
                                files.add(item);
                            }
                        }
                    }
                }
            }
            return files;
        }

        @Override
        protected void onPostExecute(List<FileInfo> list) {
            super.onPostExecute(list);
            files = list;
            updateList();
        }
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        if (!TextUtils.isEmpty(deletedJobId) && !TextUtils.isEmpty(runningJobId)) {
            if (runningJobId.equals(deletedJobId)) {
                this.finish();
            }
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_gallery, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means nothing is rebuilt when invalidate is called after the title
            // changes.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            int itemId = item.getItemId();
            if (itemId == R.id.action_share) {
                // The checked files are read before mode.finish, because finishing the mode runs
                // onDestroyActionMode, which clears every check.
                shareFiles(getCheckedFiles());
                selectionMode = false;
                mode.finish();
                handled = true;
            } else if (itemId == R.id.action_download) {
                // When permission is missing the checked files are kept for the export after the
                // grant, the request is made and the mode still closes straight away.
                if (canWriteStorage()) {
                    new ExportFilesTask(getCheckedFiles()).execute();
                } else {
                    pendingExport = getCheckedFiles();
                    requestStoragePermission();
                }
                selectionMode = false;
                mode.finish();
                handled = true;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            clearSelection();
            adapter.notifyDataSetChanged();
            selectionMode = false;
        }
    }

    private void startActionMode(int position) {
        // The guard keeps a second action mode from being started while one is open.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
    }

    public void updateActionModeTitle(int position) {
        if (actionMode != null && adapter != null) {
            // The count comes from the adapter; reaching zero finishes the mode, which then clears
            // selection through onDestroyActionMode.
            int selectedItemsCount = adapter.countSelected();
            if (selectedItemsCount == 0) {
                actionMode.finish();
                actionMode = null;
            } else {
                actionMode.setTitle(String.valueOf(selectedItemsCount));
                actionMode.invalidate();
            }
        }
    }

    private void selectJobItems(String jobId, int currentPosition) {
        if (!AppUtils.isEmpty(files)) {
            for (FileInfo item : files) {
                // Every row of the same job id becomes selectable, including headers and groups of
                // other events of that job; only the pressed row is checked.
                item.setEnableSelection(item.getJobId().equals(jobId));
                if (currentPosition == files.indexOf(item)) {
                    item.setChecked(true);
                }
            }
        }
    }

    private void removeFileItem(FileInfo fileInfo) {
        if (!AppUtils.isEmpty(files) && fileInfo != null) {
            for (FileInfo item : files) {
                // The broadcast FileInfo is a deserialized copy, so the match relies on
                // FileInfo.equals rather than on identity.
                if (item.equals(fileInfo)) {
                    files.remove(item);
                    removeJobEntry(fileInfo.getJobId(), fileInfo.getJobEvent());
                    adapter.notifyDataSetChanged();
                    updateActionModeTitle(0);
                    // Returning right after the removal ends the for-each loop before it can
                    // advance over the list it just changed.
                    return;
                }
            }
        }
    }

    /**
     * Copies the given photos to Pictures/<app name>/<jobId>/<eventCode> in public storage behind
     * a spinner that cannot be cancelled.
     */
    public class ExportFilesTask extends AsyncTask<Void, Integer, List<FileInfo>> {

        private ProgressDialog progressDialog;

        /**
         * This is the task's own list of checked files and hides the activity's files field inside
         * the task.
         */
        private List<FileInfo> files;
        /**
         * Set when a copy fails, so the closing toast does not claim success.
         */
        private boolean copyFailed;

        public ExportFilesTask(List<FileInfo> files) {
            this.files = files;
            progressDialog = new ProgressDialog(GalleryActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Exporting files.");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressDialog.isShowing() && !GalleryActivity.this.isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected List<FileInfo> doInBackground(Void... params) {
            if (!AppUtils.isEmpty(files)) {
                for (FileInfo item : files) {
                    File file = item.getFile();
                    if (file != null && file.isFile()) {
                        File exportFile = getExportFile(item.getJobId(), item.getJobEvent(), file.getName());
                        // A file that has already been exported is not overwritten, so exporting
                        // the same photos again copies nothing.
                        if (!exportFile.exists()) {
                            try {
                                copyFile(file, exportFile);
                                notifyMediaScanner(Uri.fromFile(exportFile));
                            } catch (IOException e) {
                                e.printStackTrace();
                                copyFailed = true;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FileInfo> result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing() && !GalleryActivity.this.isFinishing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(GalleryActivity.this, copyFailed ? "Some photos could not be copied." : "Copied successfully.", Toast.LENGTH_SHORT).show();
        }

        /**
         * Streams the file in 1 KB chunks until read signals end of file; the nested finally
         * blocks close the output and then the input even when a read or write fails.
         */
        public void copyFile(File sourceFile, File destinationFile) throws IOException {
            InputStream fi = new FileInputStream(sourceFile);
            try {
                OutputStream fo = new FileOutputStream(destinationFile);
                try {
                    byte[] buf = new byte[1024];
                    int read;
                    while ((read = fi.read(buf)) > 0) {
                        fo.write(buf, 0, read);
                    }
                } finally {
                    fo.close();
                }
            } finally {
                fi.close();
            }
        }

        private File getExportFile(String jobId, String eventCode, String fileName) {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File myDir = new File(root + "/" + getResString(R.string.app_name) + "/" + jobId + "/" + eventCode);
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            return new File(myDir, fileName);
        }

        public void notifyMediaScanner(Uri localUri) {
            try {
                // From KitKat only the single copied file is scanned; older versions ask for the
                // whole external storage to be rescanned. Any exception is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(localUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            } catch (Exception e) {
            }
        }
    }

    public void shareFiles(List<FileInfo> files) {
        if (AppUtils.isEmpty(files)) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            // One file is sent as a single stream URI and two or more as a URI list, each made
            // through the app's FileProvider authority.
            intent.setAction(files.size() <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            if (files.size() <= 1) {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(GalleryActivity.this, "com.lorrinex.autothink.fileprovider", files.get(0).getFile()));
            } else {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (FileInfo item : files) {
                    uris.add(FileProvider.getUriForFile(GalleryActivity.this, "com.lorrinex.autothink.fileprovider", item.getFile()));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            // The text uses the first file's job and event; selection is limited to one job, but
            // the photos may come from different events of it.
            String jobIdLine = "job_id:" + files.get(0).getJobId();
            String jobEventLine = "\njob_event:" + files.get(0).getJobEvent();
            intent.putExtra(Intent.EXTRA_SUBJECT, getResString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, jobIdLine + jobEventLine);
            startActivity(Intent.createChooser(intent, "Share File(s)"));
        } catch (Exception e) {
        }
    }
}
