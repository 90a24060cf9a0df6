package com.lorrinex.autothink.network;

/**
 * Mutable static URL settings. RetrofitClients reads them when it builds a client.
 */
public class AppUrls {

    public static class StagingConfig {
        public static String clientId = "";
        public static String clientSecret = "";
    }

    /**
     * OAuth client id and secret of the chosen environment, sent with every token refresh.
     */
    public static class Credentials {
        public static String clientId = "";
        public static String clientSecret = "";
    }

    public static String apiBaseUrl = "";

    /**
     * Host the event-properties file is fetched from; a setting.
     */
    public static String eventPropertiesUrl = "https://storage.example/";

    /**
     * Host of the error-report webhook; a setting.
     */
    public static String reportUrl = "https://hooks.slack.com/";

    public static String storageBaseUrl = "https://storage.googleapis.com/";

}
