/*
 * Shows a settings screen loaded from an XML resource, keeps the dependent switches enabled only
 * while their parent push switch is on, and sends the switch values to a backend over HTTP
 * whenever the screen pauses. onCreate reads stored values to set the first enabled states and
 * wires the click handlers: copying the identifier with a tap counter, clearing geolocation
 * grants, and opening the policy page. onResume registers the fragment as a listener on the
 * default SharedPreferences and onPause unregisters it, so enabled states follow switch changes
 * only while the screen is visible. The upload thread reads the same preference keys that the
 * switches write.
 */
package com.pelnotix.screencapture;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class settingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    //region 定義區
    private static final String logTag = "portal";
    /**
     * Never assigned in the shown code; onCreate uses a final local of the same name, which the
     * click listener can capture.
     */
    private Preference georesetPreference;
    private Preference gymPreference;
    private Preference uuidPreference;
    private EditTextPreference guidTextPreference;
    private SwitchPreference pushGymPreference;
    private SwitchPreference pushPokesPreference;
    private SwitchPreference fiveStarPreference;
    private SwitchPreference vipGymPreference;
    private SwitchPreference pokesSwitchPreference;
    private SwitchPreference raidSwitchPreference;
    private SwitchPreference iv100Preference;
    private EditTextPreference clickTimesPreference;
    private Preference privacyPolicyPreference;
    private Preference versionPreference;
    private Preference ratingPreference;
    private ScreenCaptureApplication appInstance;
    /**
     * Holds the plain value from FileUtil.getGUID, shown as the summary and copied to the
     * clipboard on tap; the upload sends the value from getGUID_en instead.
     */
    private String guid = "";
    private String logFlag = "";
    /**
     * Counts taps on the identifier row for this fragment instance only, starting at 0, so unlike
     * clickTimes it resets when the screen is recreated.
     */
    private int clickCount = 0;
    /**
     * Total taps on the identifier row, loaded from and written back to the
     * edittext_preference_clicktimes key so it survives restarts.
     */
    private int clickTimes = 0;
    /**
     * Domain the unlock cookie is read from and written to.
     */
    private String siteUrl = "https://portal.example/";
    /**
     * A system property can override the default; the handler name is appended directly, so the
     * value must end with a slash.
     */
    private String uploadBaseUrl = System.getProperty("screencapture.backend", "https://img.portal.example/");

    //endregion

    /**
     * 判斷Server是否在執行
     *
     * @param serviceClass 要判斷的Server
     * @return 是否執行中
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        // Compares fully qualified class names, so a service class with the same simple name in
        // another package does not match.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE puts no cap on how many running services are listed; the loop returns
        // on the first match.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void SaveSettingValues() {
        // The upload runs on its own thread because Android forbids network calls on the main
        // thread. Nothing waits for it, so onPause returns before the request ends, and the thread
        // keeps the application context: the fragment may be detached by then.
        final Context appContext = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fragment's own fields are not read here; each switch is read again from
                // storage, so the values sent are the ones stored when the thread runs.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
                boolean pushGym = pref.getBoolean("switch_preference_push_gym", false);
                // Each switch becomes Y or N, so these query values need no URL encoding, while b,
                // j and k are encoded because they carry arbitrary text.
                String pushGym_yn = "N";
                if (pushGym) pushGym_yn = "Y";
                boolean fiveStar = pref.getBoolean("switch_preference_5star", false);
                String fiveStar_yn = "N";
                if (fiveStar) fiveStar_yn = "Y";
                boolean vipGym = pref.getBoolean("switch_preference_vipgym", false);
                String vipGym_yn = "N";
                if (vipGym) vipGym_yn = "Y";
                boolean pushPokes = pref.getBoolean("switch_preference_push_pokes", false);
                String pushPokes_yn = "N";
                if (pushPokes) pushPokes_yn = "Y";
                boolean iv100 = pref.getBoolean("switch_preference_pokes_iv100", false);
                String iv100_yn = "N";
                if (iv100) iv100_yn = "Y";
                String strGuidEn = "";
                String strTw = "";
                String strUuidEn = "";
                // Stored as text by the tap handler; an empty string is sent when the key was
                // never written.
                String strClickTimes = pref.getString("edittext_preference_clicktimes", "");
                // A new client is built for every save; each timeout is 30 seconds, and BASIC
                // logging records only the request line and the response status, not headers or
                // bodies.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .addInterceptor(
                                new HttpLoggingInterceptor()
                                        .setLevel(HttpLoggingInterceptor.Level.BASIC))
                        .build();
                try {
                    // 取得裝置資訊
                    strGuidEn = FileUtil.getGUID_en(appContext);
                    // logFlag is set in onCreate from the application's ShowLog value; only Y
                    // turns logging on.
                    if (logFlag.equals("Y")) {
                        Log.w(logTag, "【settings取得getGUID】資料 getGUID：" + strGuidEn);
                    }
                    strUuidEn = FileUtil.getUniqueID_en(appContext);
                    // strTw is never changed from empty, and g always carries an encoded empty
                    // string, so c and g are sent as blank parameters.
                    String urlStr = uploadBaseUrl + "UuidSetting.ashx?a=YOUR_ACCESS_KEY&b=" + URLEncoder.encode(strUuidEn, "utf-8") + "&c=" + strTw + "&d=" + pushGym_yn + "&e=" + fiveStar_yn + "&f=" + vipGym_yn + "&g=" + URLEncoder.encode("", "utf-8") + "&h=" + pushPokes_yn + "&i=" + iv100_yn + "&j=" + URLEncoder.encode(strGuidEn, "utf-8") + "&k=" + URLEncoder.encode(strClickTimes, "utf-8");
                    Request request = new Request.Builder()
                            .url(urlStr)
                            .build();
                    // execute() blocks this thread until the reply or a timeout. The body is read
                    // only for logging, the response is then closed, and any failure ends in the
                    // catch with nothing retried.
                    Response response = client.newCall(request).execute();
                    if (response == null) {
                        if (logFlag == "Y") {
                            Log.w(logTag, "更新設定結果:失敗" + response.body().string());
                        }
                    } else {
                        if (logFlag == "Y") {
                            Log.w(logTag, "更新設定結果:" + response.body().string());
                        }
                    }
                    response.close();
                } catch (Exception exception) {
                    if (logFlag == "Y") {
                        Log.w(logTag, "取得token錯誤:" + exception.toString());
                    }
                }
            }
        }).start();
    }

    //region 生命週期
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Every later log line in this class is gated on this value.
        logFlag = ((ScreenCaptureApplication) getActivity().getApplicationContext()).ShowLog();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        pushGymPreference = (SwitchPreference) findPreference("switch_preference_push_gym");
        // A key that was never written counts as on here, so dependent switches start enabled on a
        // fresh install.
        boolean pushGym = pref.getBoolean("switch_preference_push_gym", true);
        fiveStarPreference = (SwitchPreference) findPreference("switch_preference_5star");
        vipGymPreference = (SwitchPreference) findPreference("switch_preference_vipgym");
        pushPokesPreference = (SwitchPreference) findPreference("switch_preference_push_pokes");
        boolean pushPokes = pref.getBoolean("switch_preference_push_pokes", true);
        iv100Preference = (SwitchPreference) findPreference("switch_preference_pokes_iv100");
        // This sets the same enabled state that onSharedPreferenceChanged keeps in step later;
        // without it the dependent switches would show the preference XML's state until the first
        // change.
        if (pushGym) {
            fiveStarPreference.setEnabled(true);
            vipGymPreference.setEnabled(true);
        } else {
            fiveStarPreference.setEnabled(false);
            vipGymPreference.setEnabled(false);
        }
        if (pushPokes) {
            iv100Preference.setEnabled(true);
        } else {
            iv100Preference.setEnabled(false);
        }
        // The stored text must parse as an int or this throws; a missing key gives 0.
        clickTimes = Integer.parseInt(pref.getString("edittext_preference_clicktimes", "0"));
        Log.w("portal_cookie", "設定myClick_Times：" + String.valueOf(clickTimes));

        uuidPreference = findPreference("edittext_preference_btn_uuid");
        guid = FileUtil.getGUID(getActivity().getApplicationContext());
        uuidPreference.setSummary(guid);
        uuidPreference.setDefaultValue(guid);
        // Each tap copies the identifier and adds one to both counters. Example: with 5 taps
        // stored, the third tap in this session shows (3-8) in the toast.
        uuidPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ClipboardManager clipMan = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipMan.setPrimaryClip(ClipData.newPlainText("label", guid));
                //儲存點擊次數
                clickTimes++;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                // commit writes synchronously, and the change callback receives this key, but no
                // case there matches it, so the write does nothing else.
                editor.putString("edittext_preference_clicktimes", String.valueOf(clickTimes)).commit();
                clickCount++;
                //連點10下解鎖
                if (clickCount > 9) {
                    // 第10、11下設定cookie
                    if (clickCount < 12) {
                        try {
                            if (logFlag.equals("Y")) {
                                Log.w("portal_cookie", "設定StringCookie_uts：" + "_uts=100; ");
                            }
                            CookieManager cookieManager = CookieManager.getInstance();
                            // Cookies are enabled first so that setCookie is stored; the reads
                            // before and after the write serve only the log.
                            cookieManager.setAcceptCookie(true);
                            cookieManager.acceptCookie();
                            String getCookie = cookieManager.getCookie(siteUrl);
                            if (logFlag.equals("Y")) {
                                Log.w("portal_cookie", "取得cookie：" + getCookie);
                            }
                            cookieManager.setCookie(siteUrl, "_uts=100; ");
                            // flush writes the cookie store to persistent storage so that the
                            // value survives the process ending.
                            cookieManager.flush();
                            getCookie = cookieManager.getCookie(siteUrl);
                            if (logFlag.equals("Y")) {
                                Log.w("portal_cookie", "設定後取得cookie：" + getCookie);
                            }
                        } catch (Exception ex) {
                            if (logFlag.equals("Y")) {
                                Log.w("portal_cookie", "設定解鎖失敗cookie：" + ex.getMessage());
                            }
                        }
                    }

                }
                // From the 12th tap on, the toast drops the counters and shows only the copy
                // message.
                if (clickCount < 12) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.settingsFragment_onPreferenceClick_copy) + "(" + String.valueOf(clickCount) + "-" + String.valueOf(clickTimes) + ")", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.settingsFragment_onPreferenceClick_copy, Toast.LENGTH_SHORT).show();

                }

                return true;
            }
        });

        versionPreference = findPreference("edittext_preference_ver");
        String version = "";
        PackageInfo packageInfo;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, version stays empty and the summary is blank.
            e.printStackTrace();
        }

        versionPreference.setSummary(version);
        versionPreference.setDefaultValue(version);
        appInstance = (ScreenCaptureApplication) getActivity().getApplication();
        // The application object outlives this fragment; onPause writes the same string again.
        appInstance.pendingMessage = "settingsFragment";
        final Preference georesetPreference = findPreference("button_preference_pokes_georeset");
        georesetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // revoke geolocation for all current and future origins
                GeolocationPermissions.getInstance().clearAll();
                georesetPreference.setSummary(R.string.settingsFragment_onPreferenceClick_return);
                // Finishing the activity runs this fragment's onPause, which uploads the current
                // settings.
                getActivity().finish();
                return true;
            }
        });
        //隱私權
        findPreference("button_preference_Privacy_Policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_VIEW with an https URI opens whatever app handles web links;
                // startActivity throws ActivityNotFoundException if no app can.
                Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
                privacyPolicyIntent.setData(Uri.parse("https://portal.example/policy.aspx"));
                startActivity(privacyPolicyIntent);
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        if (logFlag == "Y") {
            Log.d(logTag, "離settingsFragment... ");
        }
        //儲存
        SaveSettingValues();
        appInstance.pendingMessage = "settingsFragment";
        super.onPause();
        // Unregister the preference change listener
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        if (logFlag == "Y") {
            Log.d(logTag, "離開....要儲存... ");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Listen for preference changes
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (logFlag == "Y") {
            Log.d(logTag, "推播 onSharedPreferenceChanged ");
        }
        // Only the two push switches change other rows; the 5-star, VIP gym and IV100 cases only
        // log, and any other key falls through unhandled.
        switch (key) {

            case "switch_preference_push_pokes":

                // The key has just been written, so the false default applies only when the key
                // was removed.
                boolean pushPokes = sharedPreferences.getBoolean(key, false);
                if (pushPokes) {
                    iv100Preference.setEnabled(true);
                } else {
                    iv100Preference.setEnabled(false);
                }
                if (logFlag == "Y") {
                    Log.d(logTag, "推播寵物 onSharedPreferenceChanged: " + pushPokes);
                }
                break;
            case "switch_preference_push_gym":
                // Turning push gym off disables both of its dependent switches but keeps their
                // stored values, which the upload still sends.
                boolean pushGym = sharedPreferences.getBoolean(key, false);
                if (pushGym) {
                    fiveStarPreference.setEnabled(true);
                    vipGymPreference.setEnabled(true);
                } else {
                    fiveStarPreference.setEnabled(false);
                    vipGymPreference.setEnabled(false);
                }
                if (logFlag == "Y") {
                    Log.d(logTag, "推播頭目戰 onSharedPreferenceChanged: " + pushGym);
                }
                break;
            case "switch_preference_5star":
                boolean fiveStar = sharedPreferences.getBoolean(key, false);
                if (logFlag == "Y") {
                    Log.d(logTag, "通知5星頭目 onSharedPreferenceChanged: " + fiveStar);
                }
                break;
            case "switch_preference_vipgym":
                boolean vipGym = sharedPreferences.getBoolean(key, false);
                if (logFlag == "Y") {
                    Log.d(logTag, "通知超夢道館有頭目 onSharedPreferenceChanged: " + vipGym);
                }
                break;
            case "switch_preference_pokes_iv100":
                boolean iv100Pokes = sharedPreferences.getBoolean(key, false);
                if (logFlag == "Y") {
                    Log.d(logTag, "通知IV100寵物 onSharedPreferenceChanged: " + iv100Pokes);
                }
                break;
        }
    }

    //endregion
}
