package com.elvovia.ad.internal.base_url;

// Where the ad server is: the base URL of ad requests, beacons and scripts. The system property
// com.elvovia.ad.baseUrl replaces the placeholder host, e.g. with a server on this machine.
public class BaseUrlManager {

    public static final String PROPERTY = "com.elvovia.ad.baseUrl";
    public static final String DEFAULT_BASE_URL = "https://ad.adsdk.example";

    public String getBaseUrl() {
        return System.getProperty(PROPERTY, DEFAULT_BASE_URL);
    }
}
