package com.lorrinex.autothink.model;

import java.io.Serializable;

/**
 * Paging block of a job list ("meta" > "pagination"). The app asks for one fixed page size and
 * never reads the paging values, so no field is mapped; Gson skips the block's keys.
 */
public class Pagination implements Serializable {
}
