/*
 * Holds app-wide state: a static application context set in onCreate, a capture bitmap and a
 * unique ID behind getters and setters, and public capture fields that other code reads and writes
 * directly.
 */
package com.pelnotix.screencapture;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.multidex.MultiDex;

public class ScreenCaptureApplication extends Application {
    private String mUniqueID;
    private Bitmap mScreenCaptureBitmap;
    /**
     * Null until onCreate runs, so getAppContext returns null before then.
     */
    private static Context appContext;
    public boolean captureInProgress = false;
    public String pendingMessage = "";

    public String ShowLog(){
        return "N";
    }

    /**
     * Return the application context to be accessed across the app where ever needed
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called in attachBaseContext, which runs before onCreate, so the extra dex files are
        // available by the time onCreate runs.
        MultiDex.install(this);
    }


    public Bitmap getmScreenCaptureBitmap() {
        return mScreenCaptureBitmap;
    }

    public String getmUniqueID() {
        return mUniqueID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public void setmScreenCaptureBitmap(Bitmap mScreenCaptureBitmap) {
        this.mScreenCaptureBitmap = mScreenCaptureBitmap;
    }

    /**
     * mUniqueID stays null until this is called; getmUniqueID does not set it.
     */
    public void setmUniqueID() {

        mUniqueID = FileUtil.getUniquePsuedoID(this.getApplicationContext());
    }

}
