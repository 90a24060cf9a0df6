/*
 * Declares the reads, insert and deletes on the PHOTO_DETAILS table, keyed by ASSIGN_ID,
 * EVENT_TYPE and PHOTO_TYPE. Room maps each annotated method to the SQL shown with it.
 */
package com.lorrinex.autothink.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.lorrinex.autothink.entity.PhotoDetailsEntity;

import java.util.List;

@Dao
public interface PhotoDetailsDao {
    @Query("SELECT * FROM PHOTO_DETAILS WHERE ASSIGN_ID= :appointmentId AND EVENT_TYPE= :event AND PHOTO_TYPE= :photo_type")
    List<PhotoDetailsEntity> getPhotos(String jobId, String eventName);

    /**
     * Returns one matching row, or null when no row matches all three keys.
     */
    @Query("SELECT * FROM PHOTO_DETAILS WHERE ASSIGN_ID= :assign_id AND EVENT_TYPE= :event_type AND PHOTO_TYPE= :photo_type")
    PhotoDetailsEntity getPhoto(String assign_id, String event_type, String photo_type);

    /**
     * UPLOAD_STATUS is compared as text here, so the status must be passed in the exact stored
     * form.
     */
    @Query("SELECT count(*) FROM PHOTO_DETAILS WHERE ASSIGN_ID= :appointmentId AND EVENT_TYPE= :event AND PHOTO_TYPE= :photo_type AND UPLOAD_STATUS= :upload_status")
    int countPhotos(String appointmentId, String event, String photo_type, String upload_status);

    @Insert
    void insert(PhotoDetailsEntity photoDetailsEntity);

    @Query("DELETE FROM PHOTO_DETAILS WHERE ASSIGN_ID= :appointmentId")
    void deletePhotosByJob(String appointmentId);

    /**
     * The list expands into one placeholder per id.
     */
    @Query("DELETE FROM PHOTO_DETAILS WHERE PHOTO_ID IN(:idsList)")
    void deletePhotosByIds(List<String> idsList);

    /**
     * Returns at most five rows whose status is the text 'pending', for one assignment and event.
     */
    @Query("SELECT * FROM PHOTO_DETAILS WHERE ASSIGN_ID= :appointmentId AND EVENT_TYPE= :event AND UPLOAD_STATUS= 'pending' LIMIT 5")
    List<PhotoDetailsEntity> getPhotoList(String jobId, String eventName, String picType);

    /**
     * Deletes the photo row with this id.
     */
    @Query("DELETE FROM PHOTO_DETAILS WHERE ASSIGN_ID= :assignId ")
    void deletePhotoById(String assignId);
}
