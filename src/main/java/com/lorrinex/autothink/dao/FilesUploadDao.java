/*
 * Room interface over the FILES_DETAILS upload queue, where rows are addressed by the pair of job
 * id and event status. An upload status of 1000 marks a row as finished, and all three read
 * queries skip such rows. Callers can poll getFirstPending or getByKeys, update progress, then
 * mark the row or delete it.
 */
package com.lorrinex.autothink.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.lorrinex.autothink.entity.FilesUploadInfo;

import java.util.List;

@Dao
public interface FilesUploadDao {
    /**
     * Uses Room's default conflict strategy, so inserting a row that violates a unique key throws
     * rather than replacing.
     */
    @Insert
    void insert(FilesUploadInfo filesUploadInfo);

    /**
     * Removes every event's row for the job, unlike deleteByKeys, which removes only one event
     * status.
     */
    @Query("DELETE FROM FILES_DETAILS WHERE COLUMN_JOB_ID=:jobId")
    void deleteByJobId(String jobId);

    @Query("DELETE FROM FILES_DETAILS WHERE COLUMN_JOB_ID=:jobId and COLUMN_EVENT_STATUS=:evenStatus")
    void deleteByKeys(String jobId,String evenStatus);

    /**
     * Also overwrites the stored customer name, unlike updateStatus below, which changes only the
     * status.
     */
    @Query("UPDATE FILES_DETAILS SET FILES_UPLOAD_STATUS=:status, customer_name=:customer_name WHERE COLUMN_JOB_ID=:jobId AND COLUMN_EVENT_STATUS=:evenStatus")
    void updateProgress(String jobId,String evenStatus,String customer_name,int status);

    @Query("UPDATE FILES_DETAILS SET FILES_UPLOAD_STATUS=:status WHERE COLUMN_JOB_ID=:jobId AND COLUMN_EVENT_STATUS=:evenStatus")
    void updateStatus(String jobId, String evenStatus, int status);

    /**
     * Marks the job's upload row for the event as finished (status 1000) once its photos are sent,
     * so getFirstPending, getByKeys and getPending no longer hand it back.
     */
    @Query("UPDATE FILES_DETAILS SET FILES_UPLOAD_STATUS=1000 WHERE COLUMN_JOB_ID=:jobKey AND COLUMN_EVENT_STATUS=:offlineKey")
    void markUploaded(String jobKey, String offlineKey);

    @Query("Select * FROM FILES_DETAILS WHERE FILES_UPLOAD_STATUS != 1000")
    List<FilesUploadInfo> getPending();

    /**
     * Returns a list of at most one row. It is empty when that job and event pair is missing or
     * already finished.
     */
    @Query("Select * FROM FILES_DETAILS WHERE COLUMN_JOB_ID=:jobId AND COLUMN_EVENT_STATUS=:evenStatus AND FILES_UPLOAD_STATUS !=1000 LIMIT 1")
    List<FilesUploadInfo> getByKeys(String jobId,String evenStatus);


    @Query("DELETE FROM FILES_DETAILS WHERE COLUMN_JOB_ID=:jobId AND COLUMN_EVENT_STATUS=:evenStatus")
    void deleteByJobAndStatus(String jobId,String evenStatus);

    /**
     * Returns a list of at most one unfinished row in whatever order SQLite yields. It is empty
     * when nothing is pending.
     */
    @Query("Select * FROM FILES_DETAILS WHERE FILES_UPLOAD_STATUS != 1000 LIMIT 1")
    List<FilesUploadInfo> getFirstPending();

    @Query("DELETE FROM FILES_DETAILS")
    void clear();


}
