/*
 * Holds the pagination object read from the meta block's pagination key.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

public class MetaData {
    @SerializedName("pagination")
    private Pagination pagination;
}
