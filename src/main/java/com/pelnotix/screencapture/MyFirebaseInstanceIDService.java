/*
 * Registers this device's Firebase messaging token with a backend whenever Firebase issues a new
 * one. onNewToken passes the token to sendRegistrationToServer, which builds the HTTP client,
 * stores it in a field and starts a thread that reaches save_token through saveTokenOnWorker.
 * save_token sends one GET request and only logs the outcome, and the client must be stored before
 * the thread starts because save_token reads it.
 */
package com.pelnotix.screencapture;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";
    /**
     * Refilled from ShowLog() before logging; since ShowLog returns "N", the "Y" checks below skip
     * the log calls.
     */
    private String showLogFlag = "";

    //寫到後台的網址
    private String uploadBaseUrl = System.getProperty("screencapture.backend", "https://img.service.example/");

     private OkHttpClient httpClient;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        showLogFlag = ((ScreenCaptureApplication) getApplicationContext()).ShowLog();
        if(showLogFlag=="Y")Log.d("tepkinfo", "刷新 token: " + token);

        sendRegistrationToServer(token);//<--可以這裡上傳token
    }

    /**
     * Persist token to the backend server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {

        // Each timeout is 30 seconds; retryOnConnectionFailure lets OkHttp retry a failed
        // connection, but other failures end in the catch in save_token.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30,TimeUnit.SECONDS)
                .writeTimeout(30,TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                .build();

        // execute() in save_token blocks, and Android does not allow network calls on the main
        // thread, so the request runs on its own thread and onNewToken returns without waiting.
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveTokenOnWorker(MyFirebaseInstanceIDService.this, token);
            }
        });
        saveThread.start();
    }


    private void save_token(String token){
        showLogFlag = ((ScreenCaptureApplication) getApplicationContext()).ShowLog();
        if(showLogFlag=="Y")Log.w("twpkinfo","取得token:"+token);
        try{
            // Registers the encrypted token and device ids with the backend
            String url =uploadBaseUrl+"RegToken.ashx?a=YOUR_API_SECRET&b="+ URLEncoder.encode(FileUtil.getMyToken_en(token), "utf-8")+"&c="+ URLEncoder.encode(FileUtil.getUniqueID_en(this), "utf-8")+ "&d=android&e=" + URLEncoder.encode(FileUtil.getAndroidID_en(this), "utf-8");

            Request req = new Request.Builder()
                    .url(url)
                    .build();

            // A synchronous call; any network or encoding error is caught below and only logged,
            // so a failed registration is not retried here.
            Response okResp = httpClient.newCall(req).execute();

            if (okResp == null) {
                if(showLogFlag=="Y")Log.w("twpkinfo","取得token結果:"+"失敗"+okResp.body().string());
            } else {
                if(showLogFlag=="Y")Log.w("twpkinfo","取得token結果:"+okResp.body().string());

            }
            // Closing releases the connection once the body has been read.
            okResp.close();
        }catch(Exception e){
            if(showLogFlag=="Y")Log.w("twpkinfo","取得token錯誤:"+e.toString());

        }

    }

    /**
     * Sends the token to the backend server on the calling thread.
     * @param ctx Android context to be used
     * @param token FCM token
     */
    static void saveTokenOnWorker(MyFirebaseInstanceIDService ctx, String token){
        ctx.save_token(token);
    }

}
