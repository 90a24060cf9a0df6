package com.lorrinex.autothink.dao;

import com.lorrinex.autothink.entity.FilesUploadInfo;

import java.util.List;

/**
 * Storage for pending file uploads, keyed by job key and photo name.
 */
public interface FilesUploadDao {

    void insert(FilesUploadInfo data);

    List<FilesUploadInfo> getAll();

    void deleteByName(String photoName);

    void deleteByKeys(String jobKey, String photoName);

    void updateStatus(String jobKey, String photoName, int uploadStatus);

    void updateProgress(String jobKey, String filename, String photoKey, int uploadStatus);

    /**
     * Replaces an offline key with a job key.
     */
    void updateKeys(String jobKey, String offlineKey);

    /**
     * Returns uploads that have not yet completed.
     */
    List<FilesUploadInfo> getPending();

    List<FilesUploadInfo> getByKeys(String jobKey, String filename);

    void clear();
}
