package com.pelnotix.screencapture;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * The one service that Firebase resolves for MESSAGING_EVENT: it registers new tokens (inherited
 * from MyFirebaseInstanceIDService) and turns FCM messages that carry a notification payload into a
 * system notification that opens MainActivity.
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private static final String TAG = "MyFirebaseMsgService";
    private String showLogFlag = "";
    private static int notificationCount;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if(showLogFlag=="Y")Log.w("twpkinfo","onMessageReceived: " + remoteMessage.getFrom());

        // Stays null when the data payload is empty. sendNotification then uses empty lat, lng and
        // page.
        Map<String, String> params = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            if(showLogFlag=="Y")Log.i("twpkinfo", "" + remoteMessage.getData());
            params = remoteMessage.getData();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            if(showLogFlag=="Y")Log.i("twpkinfo", "" + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(),params);
        }
    }

    @Override
    public void onCreate() {
        showLogFlag = ((ScreenCaptureApplication) getApplicationContext()).ShowLog();
        super.onCreate();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody,String messageTitle,Map<String, String> params) {

        String jsonLat="";
        String jsonLng="";
        String jsonPage = "";
        if(params !=null) {
            // optString returns an empty string for a missing key.
            JSONObject object = new JSONObject(params);
            jsonLat = object.optString("lat");
            jsonLng = object.optString("lng");
            jsonPage = object.optString("page");
            if(showLogFlag=="Y")Log.w("twpkinfo",object.toString());
        }

        if(showLogFlag=="Y")Log.w("twpkinfo","傳送 sendNotification 定位點:"+jsonLat+","+jsonLng+","+messageTitle+","+messageBody);

        Intent intent = new Intent(this, MainActivity.class);
        // Needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extras = new Bundle();
        extras.putString("comefrom", "Notification");
        extras.putString("lat", jsonLat);
        extras.putString("lng", jsonLng);
        extras.putString("page", jsonPage);
        intent.putExtras(extras);

        // The last (up to) three characters of lat and lng. For example, lat "25.033964" and lng
        // "121.564472" give "964" + "472", which is 964472. When they are not all digits, such as
        // "5.5", the id is 0.
        String strLatLog = "";
        if(jsonLat!="") strLatLog = strLatLog + jsonLat.substring(Math.max(0,jsonLat.length()-3),jsonLat.length());//latlng資料太長了,只要後三碼當vlue就好
        if(jsonLng!="") strLatLog =  strLatLog + jsonLng.substring(Math.max(0,jsonLng.length()-3),jsonLng.length());//latlng資料太長了,只要後三碼當vlue就好
        int iLatLog = 0;
        try {
            if(strLatLog!="") iLatLog = Integer.parseInt(strLatLog);
        } catch (NumberFormatException e) {
            iLatLog = 0;
        }
        // That number is both the request code and the notification id. Different points get
        // separate PendingIntents and notifications, but points with the same last digits replace
        // each other; FLAG_UPDATE_CURRENT gives the kept PendingIntent this message's extras.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, iLatLog /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = "gym";
        CharSequence channelName = getResources().getString(R.string.MyFirebaseMessagingService_sendNotification_channelName_gym);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Only page "ipoke" uses the "pokes" channel. Everything else goes to "gym", and both are
        // high importance.
        if(jsonPage.equals("ipoke")) {
            channelId = "pokes";
            channelName = getResources().getString(R.string.MyFirebaseMessagingService_sendNotification_channelName_poke);
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(this.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // Re-creating an existing channel id does not change its importance once the channel
        // exists.
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setColor(getResources().getColor(R.color.colorRed))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.twpkinfo))
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // Posting with an existing id replaces that notification.
        notificationManager.notify(iLatLog, notificationBuilder.build());
    }
}
