/*
 * Each failure reason carries a readable message, which toString returns instead of the constant's
 * name.
 */
package com.branelin.mobileads;

/**
 * Why a BranelinView could not load an ad.
 */
public enum BranelinErrorCode {
    NO_FILL("No ads found."),
    SERVER_ERROR("The ad server answered with an error."),
    NETWORK_FAILURE("Unable to connect to the ad server.");

    private final String message;

    BranelinErrorCode(String message) {
        this.message = message;
    }

    /**
     * Joining a code into a log string therefore prints its message.
     */
    @Override
    public String toString() {
        return message;
    }
}
