package com.velsavia.ucx;

/**
 * Where ad requests go. The system property velsavia.adserver replaces the default server.
 */
public class UcxConfig {

    public static final String AD_BASE_URL = System.getProperty("velsavia.adserver", "https://ad.velsavia.example/");
}
