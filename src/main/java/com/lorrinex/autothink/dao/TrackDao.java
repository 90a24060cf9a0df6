/*
 * Declares the DISTANCE_TRACKER operations: inserting one location point, and reading, deleting or
 * changing the status of points by appointment, status or location id. TrackDaoImpl carries out
 * each of them.
 */
package com.lorrinex.autothink.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.lorrinex.autothink.entity.TrackEntity;

import java.util.List;

@Dao
public interface TrackDao {
    @Insert
    void insert(TrackEntity trackEntity);

    /**
     * Reads at most 50 points for one appointment and status; with no ORDER BY, the query does not
     * fix which 50.
     */
    @Query("Select * FROM DISTANCE_TRACKER WHERE COLOUMN_APPOINTMENT_ID =:loadOnlineJobs AND COLUMN_LOCATION_UPDATE_STATUS = :status LIMIT 50")
    List<TrackEntity> getByAppointmentAndStatus(String loadOnlineJobs, int status);

    @Query("DELETE FROM DISTANCE_TRACKER WHERE COLOUMN_APPOINTMENT_ID = :appointmentId AND COLUMN_LOCATION_UPDATE_STATUS = :status")
    void deleteByAppointmentAndStatus(String appointmentId, int status);

    @Query("DELETE FROM DISTANCE_TRACKER  WHERE COLOUMN_APPOINTMENT_ID  = :jobId")
    void deleteByAppointment(String jobId);

    @Query("DELETE FROM DISTANCE_TRACKER")
    void deleteAll();

    /**
     * Sets one status on every row whose location id is in the list.
     */
    @Query("UPDATE DISTANCE_TRACKER SET COLUMN_LOCATION_UPDATE_STATUS = :status WHERE COLUMN_LOC_ID IN(:locationsIds) ")
    void updateStatusByLocationIds(List<String> locationsIds, int status);
}
