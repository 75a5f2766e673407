package com.velsavia.ucx;

/**
 * Why an ad request ended without an ad.
 */
public enum UcxErrorCode {
    NO_FILL,
    SERVER_ERROR,
    CANCELLED,
    ADAPTER_CONFIGURATION_ERROR,
    UNSPECIFIED
}
