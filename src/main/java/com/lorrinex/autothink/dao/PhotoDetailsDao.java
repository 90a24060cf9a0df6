package com.lorrinex.autothink.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.lorrinex.autothink.entity.PhotoDetailsEntity;

import java.util.List;

/**
 * Room DAO for PHOTOS_DETAILS; photos are looked up by job id, event name and picture type.
 */
@Dao
public interface PhotoDetailsDao {
    @Query("select * from photos_details where job_id=:jobId and event_name=:eventName")
    List<PhotoDetailsEntity> getPhotos(String jobId, String eventName);

    /**
     * Single-row form of getPhotoList; if several rows match, only one is returned, and none gives
     * null.
     */
    @Query("select * from photos_details where job_id=:jobId and event_name=:eventName and pic_type=:picType")
    PhotoDetailsEntity getPhoto(String jobId, String eventName, String picType);

    /**
     * Counts the rows whose description is not the given value ("is not" is null-aware).
     */
    @Query("select count(*) from photos_details where job_id=:jobId and event_name=:eventName and pic_type=:picType and photo_description is not :description")
    int countPhotos(String jobId, String eventName, String picType, String description);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PhotoDetailsEntity photoDetailsEntity);

    @Query("DELETE FROM photos_details WHERE job_id=:jobId")
    void deletePhotosByJob(String jobId);

    @Query("DELETE FROM photos_details WHERE id in(:idsList)")
    void deletePhotosByIds(List<String> idsList);

    /**
     * Fetches the photos of one picture type for the job and event.
     */
    @Query("select * from photos_details where job_id=:jobId and event_name=:eventName and pic_type=:picType")
    List<PhotoDetailsEntity> getPhotoList(String jobId, String eventName, String picType);

    /**
     * Despite its name this deletes one photo by its row id.
     */
    @Query("DELETE FROM photos_details WHERE id=:eventId")
    void deletePhotosByEvent(String eventId);
}
