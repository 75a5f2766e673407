package com.pelnotix.screencapture;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host has no WebView provider behind GeolocationPermissions: this shadow stands in for it and
 * records clearAll().
 */
@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {

    static boolean cleared;

    @Implementation
    protected static GeolocationPermissions getInstance() {
        return ReflectionHelpers.callConstructor(GeolocationPermissions.class);
    }

    @Implementation
    protected void clearAll() {
        cleared = true;
    }
}
