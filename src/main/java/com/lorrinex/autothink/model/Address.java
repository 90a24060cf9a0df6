package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A postal address with its map position, as the server sends it for pickup, drop, service-center,
 * home and office addresses. It is Serializable because Job, User and JobRequestResult carry it
 * and travel in Intent extras. The two text lines are shown joined (AppUtils.formatAddress), and
 * the coordinates place markers and start navigation.
 */
public class Address implements Serializable {
    @SerializedName("address_line1")
    private String address_line1;

    @SerializedName("address_line2")
    private String address_line2;

    /**
     * GeoJSON order, as strings: index 0 is the longitude and index 1 the latitude, for example
     * ["-73.98", "40.75"]. Null when the key is absent.
     */
    @SerializedName("coordinates")
    private List<String> coordinates;

    public String getAddress_line1() {
        return address_line1;
    }

    public String getAddress_line2() {
        return address_line2;
    }

    public List<String> getCoordinates() {
        return coordinates;
    }
}
