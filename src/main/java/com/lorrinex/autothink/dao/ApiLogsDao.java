/*
 * Declares the storage operations for captured API error log rows: adding one row, reading a
 * batch, and deleting rows by id.
 */
package com.lorrinex.autothink.dao;

import com.lorrinex.autothink.entity.APILogsEntity;

import java.util.List;

public interface ApiLogsDao {
    void insert(APILogsEntity data);

    List<APILogsEntity> getLogs();

    void deleteByIds(List<Integer> idList);
}
