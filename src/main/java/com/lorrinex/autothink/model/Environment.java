package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One server environment the driver can sign in to, read from the bundled settings asset (and
 * from the environments endpoint). The API base URL is protocol followed directly by baseUrl,
 * for example "https://" + "api.example.com/". It is Serializable because the registration screen
 * hands the chosen one to the verification screen as the "dealer_ship" extra. The JSON keys are
 * the field names themselves, except "protoCall" for protocol.
 */
public class Environment implements Serializable {
    /**
     * Display name shown in the environment picker.
     */
    @SerializedName("name")
    private String name;

    /**
     * Short label of the environment, stored with the session.
     */
    @SerializedName("shortName")
    private String shortName;

    /**
     * Scheme part of the base URL, including "://".
     */
    @SerializedName("protoCall")
    private String protocol;

    /**
     * Host and path part of the base URL, ending with "/" as Retrofit requires.
     */
    @SerializedName("baseUrl")
    private String baseUrl;

    /**
     * OAuth client credentials sent with OTP verification and token refresh.
     */
    @SerializedName("clientId")
    private String clientId;

    @SerializedName("clientSecret")
    private String clientSecret;

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
