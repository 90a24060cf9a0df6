package com.lorrinex.autothink.network;

/**
 * Mutable static URL settings. RetrofitClients reads them when it builds a client.
 */
public class AppUrls {

    public static class StagingConfig {
        public static String stagingUrl = "";
        public static String stagingKey = "";
    }

    public static String defaultValue = "";

    public static String storageBaseUrl = "https://storage.googleapis.com/";

}
