package com.lorrinex.autothink.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.PhotoDetailsEntity;
import com.lorrinex.autothink.util.AppColors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the customer's signature for a job event. The caller passes the event code
 * (key_pref_event_code) and job id (key_pref_job_id). The signature is drawn with a finger on a
 * white pad; Clear empties the pad and Save writes it as filesDir/<jobId>/<eventCode>/signature.png,
 * the folder and name the upload code expects for a signature, replacing any earlier one, and
 * queues it for upload (a signature row in PHOTOS_DETAILS, the event's FILES_DETAILS row). The
 * result is RESULT_OK with key_pref_signature_path (the file's absolute path) plus the event
 * code, the job id and photos_count (0: a signature is not a photo), so both the upload screen
 * and the home screen's signature-only step can go on. Back leaves with RESULT_CANCELED and
 * writes nothing.
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private static final String SIGNATURE_FILE_NAME = "signature.png";

    private SignaturePadView signaturePad;
    private String jobId, eventCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        initViews();
        registerJobReceiver();
    }

    private void initViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getResString(R.string.capture_signature_title));
        // Missing extras stay null and end up as "null" folder names, as the other screens
        // build the same path.
        Intent intent = getIntent();
        jobId = intent.getStringExtra("key_pref_job_id");
        eventCode = intent.getStringExtra("key_pref_event_code");

        FrameLayout padContainer = findViewById(R.id.fl_signature_pad);
        signaturePad = new SignaturePadView(this);
        padContainer.addView(signaturePad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button clearButton = findViewById(R.id.btn_clear_signature);
        clearButton.setOnClickListener(this);
        Button saveButton = findViewById(R.id.btn_save_signature);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_clear_signature) {
            signaturePad.clear();
        } else if (viewId == R.id.btn_save_signature) {
            saveSignature();
        }
    }

    /**
     * An empty pad is refused with a toast; a write error is reported and the screen stays open.
     */
    private void saveSignature() {
        if (signaturePad.isEmpty()) {
            Toast.makeText(this, getResString(R.string.capture_signature_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        File signatureDir = new File(getFilesDir() + "/" + jobId + "/" + eventCode);
        File signatureFile = new File(signatureDir, SIGNATURE_FILE_NAME);
        try {
            writeSignature(signatureDir, signatureFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getResString(R.string.capture_signature_save_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Queued for upload as the other capture screens queue theirs: one signature row and the
        // event's upload row (the upload-details screen, when it is the caller, replaces the latter).
        if (database.photoDao().getPhoto(jobId, eventCode, "signature") == null) {
            database.photoDao().insert(new PhotoDetailsEntity(jobId, eventCode, signatureFile.getAbsolutePath(), true, "", "signature"));
        }
        FilesUploadInfo upload = new FilesUploadInfo();
        upload.setJobId(jobId);
        upload.setEventStatus(eventCode);
        upload.setComments("");
        upload.setFilesUploadStatus(1000);
        database.filesDao().deleteByKeys(jobId, eventCode);
        database.filesDao().insert(upload);
        Intent data = new Intent();
        data.putExtra("key_pref_signature_path", signatureFile.getAbsolutePath());
        data.putExtra("key_pref_event_code", eventCode);
        data.putExtra("key_pref_job_id", jobId);
        data.putExtra("photos_count", 0);
        setResult(RESULT_OK, data);
        finish();
    }

    private void writeSignature(File signatureDir, File signatureFile) throws IOException {
        if (!signatureDir.isDirectory() && !signatureDir.mkdirs()) {
            throw new IOException("Cannot create " + signatureDir);
        }
        Bitmap bitmap = signaturePad.toBitmap();
        try (FileOutputStream out = new FileOutputStream(signatureFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot encode " + signatureFile);
            }
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Closes the screen when the deleted job is the running one, as the other job screens do.
     */
    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        if (!TextUtils.isEmpty(deletedJobId) && !TextUtils.isEmpty(runningJobId)
                && deletedJobId.equals(runningJobId)) {
            finish();
        }
    }

    @Override
    void onNewJobAllocated() {

    }

    /**
     * The drawing surface: each finger stroke becomes part of one path of straight lines between
     * touch points, drawn in black on white. toBitmap renders the pad at its current size for
     * saving.
     */
    static class SignaturePadView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        SignaturePadView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics()));
            setBackgroundColor(Color.WHITE);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        Bitmap toBitmap() {
            int width = Math.max(1, getWidth());
            int height = Math.max(1, getHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    empty = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    performClick();
                    break;
                default:
                    return true;
            }
            invalidate();
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
