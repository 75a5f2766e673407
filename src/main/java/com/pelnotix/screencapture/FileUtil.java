package com.pelnotix.screencapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device identifiers, and the encrypted ("_en") forms of them that are sent to the backend.
 */
public class FileUtil {

    private static final String GUID_KEY = "guid";
    // AES-128/CBC key and IV shared with the backend, which decrypts what the app sends.
    private static final String AES_KEY = "pelnotixScrnCap1";
    private static final String AES_IV = "pelnotixInitVec1";

    /**
     * An ID made from the build's hardware fields and the Android ID: the same on each start.
     */
    public static String getUniquePsuedoID(Context context) {
        String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + getAndroidID(context);
        return UUID.nameUUIDFromBytes(hardware.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * An ID made once for this install and kept in the default preferences.
     */
    public static String getGUID(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String guid = pref.getString(GUID_KEY, "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            pref.edit().putString(GUID_KEY, guid).commit();
        }
        return guid;
    }

    public static String getGUID_en(Context context) {
        return encrypt(getGUID(context));
    }

    public static String getUniqueID_en(Context context) {
        return encrypt(getUniquePsuedoID(context));
    }

    public static String getAndroidID_en(Context context) {
        return encrypt(getAndroidID(context));
    }

    public static String getMyToken_en(String token) {
        return encrypt(token);
    }

    private static String getAndroidID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    private static String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(AES_IV.getBytes(StandardCharsets.UTF_8)));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
