package com.branelin.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.branelin.common.logging.Debug;

import java.io.File;
import java.io.IOException;

/**
 * Files for camera captures, and the paths behind image URIs.
 */
public class ImageHelper {
    private static final String TEMP_IMAGE_DIR = "branelin_images";

    private static File tempImageDir(Context context) {
        return new File(context.getCacheDir(), TEMP_IMAGE_DIR);
    }

    private static String authority(Context context) {
        return context.getPackageName() + ".branelin.fileprovider";
    }

    /**
     * Creates an empty file for the camera to write its picture to and returns its content URI,
     * which the camera app may write through. Null if the file cannot be created.
     */
    public static Uri createTempImageUri(Context context) {
        try {
            File dir = tempImageDir(context);
            dir.mkdirs();
            File file = File.createTempFile("IMG_", ".jpg", dir);
            return FileProvider.getUriForFile(context, authority(context), file);
        } catch (IOException e) {
            Debug.log("createTempImageUri: " + e);
            return null;
        }
    }

    /**
     * The file in the temp image folder that a URI from createTempImageUri stands for.
     */
    public static String findTempImagePath(Context context, Uri imageUri) {
        return new File(tempImageDir(context), imageUri.getLastPathSegment()).getPath();
    }

    /**
     * The file path of an image in the media store, or null if the store does not know it.
     */
    public static String findPublicImagePath(Context context, Uri imageUri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        try (Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (RuntimeException e) {
            Debug.log("findPublicImagePath: " + e);
        }
        return null;
    }
}
